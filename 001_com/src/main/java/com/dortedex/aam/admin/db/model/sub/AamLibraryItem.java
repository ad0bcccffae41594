/*
 * Maps one library entry to its columns and reaches its library through this row's libraryid;
 * setResultTypeEnum stores an AppEResultType as its code.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.netspeaker.common.gen.enums.AppEResultType;
import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_library_item: a file of a library (path relative to the library's root) or a URL.
 * The engine fills in the tags and the duration (in milliseconds) and reports the outcome in
 * result_type (an AppEResultType code) and result_id.
 */
@Getter
@Setter
@ToString
public class AamLibraryItem {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer libraryid;

    protected String path;

    /**
     * A primitive, so a new item starts as a file (false), and the field can never hold null.
     */
    protected boolean url;

    protected String title;

    protected String artist;

    protected String album;

    protected Integer duration;

    protected Integer result_type;

    protected Integer result_id;

    @Assoc(fkHere = "libraryid")
    private AamLibrary aamLibrary;

    /**
     * Takes the enum's code, so a null argument throws NullPointerException; callers must always
     * pass a value.
     */
    public void setResultTypeEnum(AppEResultType resultType) {
        result_type = resultType.getCode();
    }
}
