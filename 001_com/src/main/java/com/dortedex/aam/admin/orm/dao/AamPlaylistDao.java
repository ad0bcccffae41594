package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamPlaylist;

/**
 * Playlists of PLAYLIST sources; the source's propid holds the playlist id.
 */
public interface AamPlaylistDao {
    /**
     * Saves the playlist and then each of its items (when the item list is set), bound to it.
     */
    void save(AamPlaylist aamPlaylist);

    /**
     * Saves the playlist row only; its items are left as they are.
     */
    void saveShallow(AamPlaylist aamPlaylist);

    /**
     * The playlist with its items (each with its library item) in sequence order. Throws
     * NoRecordException when no playlist has this id.
     */
    AamPlaylist getPlaylist(Integer id);

    /**
     * Deletes the playlist together with its items.
     */
    void delete(Integer id);
}
