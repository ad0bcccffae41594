/*
 * Bean of the aam_library columns with Lombok accessors. AamLibrary adds the item list and the
 * enum view of category.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_library: an audio library, a folder on disk (rootpath) whose files are the
 * library items. category is a NetspkEAamSourceCategory code; with syncdel set, items whose file
 * is gone are deleted rather than marked as missing.
 */
@Getter
@Setter
@ToString
public class AamLibraryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Site the library belongs to.
     */
    protected Integer siteid;

    protected String name;

    /**
     * Raw code; AamLibrary.getCategoryEnum converts it to NetspkEAamSourceCategory.
     */
    protected Integer category;

    protected String rootpath;

    /**
     * Boolean, so it may be null as well as true or false.
     */
    protected Boolean syncdel;
}
