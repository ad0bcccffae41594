/*
 * Adds to the base item row the library item it plays, reached through the row's fileid; Lombok's
 * toString also prints the base fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPgAnnItemBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_pg_ann_item with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamPgAnnItem extends AamPgAnnItemBase {

    @Assoc(fkHere = "fileid")
    private AamLibraryItem aamLibraryItem;
}
