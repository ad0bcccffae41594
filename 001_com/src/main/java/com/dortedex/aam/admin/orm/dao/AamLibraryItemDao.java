/*
 * Data access contract for library items. It covers single and joined lookups, lookups by library
 * and path, and filter queries. It also provides maps keyed by path or by file id, so callers can
 * check many items at once.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.util.ObjectFilter;

import java.util.List;
import java.util.Map;

/**
 * Items (files and URLs) of the audio libraries. An item's path is relative to its library's root.
 */
public interface AamLibraryItemDao {
    /**
     * Throws NoRecordException when no item has this id.
     */
    AamLibraryItem findById(Integer id);

    /**
     * Like findById, with the item's library loaded.
     */
    AamLibraryItem findItemWithLibraryById(Integer id);

    /**
     * Every item of every library, files and URLs alike.
     */
    List<AamLibraryItem> getAll();

    /**
     * Items of the library whose path equals one of the given paths exactly. An empty list gives
     * an empty result.
     */
    List<AamLibraryItem> findFilesByLibIdAndPaths(Integer libId, List<String> paths);

    /**
     * Items of the library whose path starts with directory. The directory is a LIKE prefix in
     * which a backslash escapes the next character, so a literal backslash is passed doubled.
     */
    List<AamLibraryItem> findFilesByLibIdAndDirectory(Integer libId, String directory);

    /**
     * Items matching the filter's where string (alias "ali"), in the filter's order.
     */
    List<AamLibraryItem> findByFilter(ObjectFilter filter);

    /**
     * Path to id of every file item (URL items excluded) of the library; the map may be changed by the caller.
     */
    Map<String, Integer> getLibFilesMap(Integer libId);

    /**
     * For each of the files that is in some playlist, the ids of those playlists.
     */
    Map<Integer, List<Integer>> getPlayListIdsByFileIds(List<Integer> fileIds);

    void save(AamLibraryItem aamLibraryItem);

    void delete(Integer id);
}
