/*
 * Implements playlist item access with two Relations. relation keeps nulls out of inserts and
 * serves writes and deletes. relationWithLibraryItem serves reads, which pair LIBRARY_JOIN with
 * its join mapping. getPlaylistIdsByFileId bypasses both and reads raw rows through RsCommand.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamPlaylistItemDaoImpl implements AamPlaylistItemDao {

    /**
     * A left join, so items whose fileid is null or missing from the library still come back. The
     * alias ali must match relationWithLibraryItem.
     */
    private static final String LIBRARY_JOIN = "left join aam_library_item ali on ali.id = apli.fileid ";

    private final DSConf dsConf;

    private final Relation<AamPlaylistItem> relation = new Relation<>(AamPlaylistItem.class).withAlias("apli")
            .withNonInsertableNulls();

    private final Relation<AamPlaylistItem> relationWithLibraryItem = new Relation<>(AamPlaylistItem.class).withAlias("apli")
            .withJoins(new ToOnePrim<>(AamLibraryItem.class).withAlias("ali"));

    public AamPlaylistItemDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamPlaylistItem> getPlaylistItems(Integer playlistId) {
        return relationWithLibraryItem.selectMany(dsConf,
                LIBRARY_JOIN + "where apli.playlistid = :playlistid order by apli.sequence, apli.id",
                Map.of("playlistid", playlistId));
    }

    @Override
    public AamPlaylistItem getItem(Integer id) {
        return relationWithLibraryItem.selectOne(dsConf, LIBRARY_JOIN + "where apli.id = :id", Map.of("id", id));
    }

    @Override
    public AamPlaylistItem addItem(Integer playlistId, AamPlaylistItem aamPlaylistItem) {
        // The playlist id passed in overrides any id already set on the item. The same object is
        // returned, now with its id.
        aamPlaylistItem.setPlaylistid(playlistId);
        relation.save(dsConf, aamPlaylistItem);
        return aamPlaylistItem;
    }

    @Override
    public void saveItem(AamPlaylistItem aamPlaylistItem) {
        relation.save(dsConf, aamPlaylistItem);
    }

    /**
     * Deletes by the id field, which matches at most one row, so an absent id deletes nothing.
     */
    @Override
    public void deleteItem(Integer id) {
        // Deleting the playlist may have removed the item already; that is not an error here.
        relation.deleteManyByFields(dsConf, Map.of("id", id));
    }

    @Override
    public void deleteItem(AamPlaylistItem aamPlaylistItem) {
        // Delegates, so both overloads share the same delete by id.
        deleteItem(aamPlaylistItem.getId());
    }

    @Override
    public List<Integer> getPlaylistIdsByFileId(Integer fileId) {
        // distinct with order by lists each playlist once, in ascending order. For example, a file
        // used twice in playlist 7 and once in playlist 3 yields [3, 7].
        return RsCommand.selectMultipleVectors(dsConf,
                        "select distinct playlistid from aam_playlist_item where fileid = :fileid order by playlistid",
                        Map.of("fileid", fileId)).stream()
                .map(row -> ((Number) row.get("playlistid")).intValue())
                .toList();
    }
}
