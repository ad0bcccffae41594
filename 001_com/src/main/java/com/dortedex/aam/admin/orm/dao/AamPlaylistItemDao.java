/*
 * Declares data access for playlist items: reads that include the library file, add, save, delete
 * by id or by object, and a lookup from a library file to the playlists that use it.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;

import java.util.List;

/**
 * Items of playlists, each pointing at a library file.
 */
public interface AamPlaylistItemDao {
    /**
     * Items of the playlist, each with its library item, in sequence order.
     */
    List<AamPlaylistItem> getPlaylistItems(Integer playlistId);

    /**
     * The item with its library item. Throws NoRecordException when no item has this id.
     */
    AamPlaylistItem getItem(Integer id);

    /**
     * Saves the item into the playlist and returns it with its id set.
     */
    AamPlaylistItem addItem(Integer playlistId, AamPlaylistItem aamPlaylistItem);

    /**
     * Unlike addItem, does not set the playlist id.
     */
    void saveItem(AamPlaylistItem aamPlaylistItem);

    /**
     * Deletes the item with this id; an id that no item has deletes nothing.
     */
    void deleteItem(Integer id);

    /**
     * Deletes by the item's id.
     */
    void deleteItem(AamPlaylistItem aamPlaylistItem);

    /**
     * Ids of the playlists that play this library file.
     */
    List<Integer> getPlaylistIdsByFileId(Integer fileId);
}
