/*
 * Bean of the aam_playlist_item columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_playlist_item: a library item (fileid) at a 1-based position of a playlist.
 */
@Getter
@Setter
@ToString
public class AamPlaylistItemBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Playlist the entry belongs to.
     */
    protected Integer playlistid;

    protected Integer fileid;

    /**
     * 1-based, e.g. the first entry has 1. This differs from the 0-based sequence of announcement
     * steps.
     */
    protected Integer sequence;
}
