/*
 * Holds a playlist source's repeat and shuffle settings together with its items, which sit in rows
 * whose playlistid holds this id.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_playlist: the settings of a PLAYLIST source (aam_dev_source.propid points here).
 * repeatcount -1 repeats for ever. The items stay an empty list when a query does not join them.
 */
@Getter
@Setter
@ToString
public class AamPlaylist {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer repeatcount;

    /**
     * Primitive, so it defaults to false and cannot be null.
     */
    protected boolean shuffle;

    @Assoc(fkThere = "playlistid")
    private List<AamPlaylistItem> items = new ArrayList<>();
}
