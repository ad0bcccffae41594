/*
 * Extends the base playlist item row with the library item it refers to, joined on the row's
 * fileid; toString also prints the base fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamPlaylistItemBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_playlist_item with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamPlaylistItem extends AamPlaylistItemBase {

    @Assoc(fkHere = "fileid")
    private AamLibraryItem aamLibraryItem;
}
