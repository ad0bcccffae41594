/*
 * Stores playlists and their items with three Relations: relation for the playlist row,
 * relationItem for item rows, and relationWithItems to read a playlist with its items and library
 * files in one query. save writes the playlist before its items so each item can take the playlist
 * id. delete runs the other way round.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamPlaylistDaoImpl implements AamPlaylistDao {

    private final DSConf dsConf;

    private final Relation<AamPlaylist> relation = new Relation<>(AamPlaylist.class).withAlias("apl")
            .withNonInsertableNulls();

    private final Relation<AamPlaylist> relationWithItems = new Relation<>(AamPlaylist.class).withAlias("apl")
            .withJoins(new ToMany<>(AamPlaylistItem.class).withAlias("apli")
                    .withJoins(new ToOnePrim<>(AamLibraryItem.class).withAlias("ali")));

    /**
     * Unaliased; used only to save items and to delete them by playlistid.
     */
    private final Relation<AamPlaylistItem> relationItem = new Relation<>(AamPlaylistItem.class).withNonInsertableNulls();

    public AamPlaylistDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamPlaylist aamPlaylist) {
        relation.save(dsConf, aamPlaylist);
        // A null item list skips the items altogether, and an empty list saves none. Neither case
        // removes items already stored.
        if (aamPlaylist.getItems() != null) {
            // The playlist is saved first, so a new playlist has its id for the items.
            for (AamPlaylistItem item : aamPlaylist.getItems()) {
                item.setPlaylistid(aamPlaylist.getId());
                relationItem.save(dsConf, item);
            }
        }
    }

    @Override
    public void saveShallow(AamPlaylist aamPlaylist) {
        relation.save(dsConf, aamPlaylist);
    }

    @Override
    public AamPlaylist getPlaylist(Integer id) {
        // The left joins still give rows for a playlist without items, or for an item whose file
        // has no library row. Items follow sequence order, with id breaking ties.
        return relationWithItems.selectOne(dsConf,
                "left join aam_playlist_item apli on apli.playlistid = apl.id " +
                        "left join aam_library_item ali on ali.id = apli.fileid " +
                        "where apl.id = :id order by apli.sequence, apli.id",
                Map.of("id", id));
    }

    @Override
    public void delete(Integer id) {
        // The items refer to the playlist, so they go first.
        relationItem.deleteManyByFields(dsConf, Map.of("playlistid", id));
        relation.deleteOneById(dsConf, id);
    }
}
