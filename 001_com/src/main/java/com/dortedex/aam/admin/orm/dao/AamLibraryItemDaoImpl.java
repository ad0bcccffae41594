/*
 * Implements the library item DAO with a Relation under alias ali for plain rows and a joined one
 * that also loads the library. Raw RsCommand queries return lightweight maps. Methods that take a
 * list return early on an empty list before any query, because their SQL uses in (...) lists.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamLibraryItemDaoImpl implements AamLibraryItemDao {

    private final DSConf dsConf;

    /**
     * The alias "ali" is the one the filters of LibraryServiceImpl are written for.
     */
    private final Relation<AamLibraryItem> relation = new Relation<>(AamLibraryItem.class).withAlias("ali")
            .withNonInsertableNulls();

    /**
     * The ToOnePrim join is filled through the explicit join on aam_library written in
     * findItemWithLibraryById.
     */
    private final Relation<AamLibraryItem> relationWithLibrary = new Relation<>(AamLibraryItem.class).withAlias("ali")
            .withJoins(new ToOnePrim<>(AamLibrary.class).withAlias("al"));

    public AamLibraryItemDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamLibraryItem findById(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public AamLibraryItem findItemWithLibraryById(Integer id) {
        return relationWithLibrary.selectOne(dsConf, "join aam_library al on al.id = ali.libraryid where ali.id = :id",
                Map.of("id", id));
    }

    @Override
    public List<AamLibraryItem> getAll() {
        return relation.selectMany(dsConf, "order by ali.id");
    }

    @Override
    public List<AamLibraryItem> findFilesByLibIdAndPaths(Integer libId, List<String> paths) {
        // An empty paths list would expand to an empty in list, so the method returns before
        // querying.
        if (paths.isEmpty()) {
            return new ArrayList<>();
        }
        return relation.selectMany(dsConf, "where ali.libraryid = :libid and ali.path in (:paths) order by ali.id",
                Map.of("libid", libId, "paths", paths));
    }

    @Override
    public List<AamLibraryItem> findFilesByLibIdAndDirectory(Integer libId, String directory) {
        // A prefix ending in an unpaired backslash would escape the appended '%' and match only
        // a literal '%'; the backslash is meant as the path separator, so it is escaped too.
        int trailing = directory.length() - directory.replaceAll("\\\\+$", "").length();
        String prefix = trailing % 2 == 1 ? directory + "\\" : directory;
        return relation.selectMany(dsConf, "where ali.libraryid = :libid and ali.path like :prefix order by ali.id",
                Map.of("libid", libId, "prefix", prefix + "%"));
    }

    @Override
    public List<AamLibraryItem> findByFilter(ObjectFilter filter) {
        // The filter supplies the where and sort text and the parameter map for them, and its
        // where string must use alias ali.
        return relation.selectMany(dsConf, new SimpleQuery(filter.getWhereString() + filter.getSortString(),
                filter.getPagebleParameterMap()));
    }

    @Override
    public Map<String, Integer> getLibFilesMap(Integer libId) {
        // "url is not true" also keeps rows whose url is null, which "url = false" would drop.
        List<LinkedHashMap<String, Object>> rows = RsCommand.selectMultipleVectors(dsConf,
                "select id, path from aam_library_item where libraryid = :libid and url is not true",
                Map.of("libid", libId));
        Map<String, Integer> result = new HashMap<>();
        for (Map<String, Object> row : rows) {
            // Ids are read as Number and narrowed, so both int and bigint columns work. A
            // duplicate path keeps the id of whichever row comes last.
            result.put((String) row.get("path"), ((Number) row.get("id")).intValue());
        }
        return result;
    }

    @Override
    public Map<Integer, List<Integer>> getPlayListIdsByFileIds(List<Integer> fileIds) {
        Map<Integer, List<Integer>> result = new HashMap<>();
        if (fileIds.isEmpty()) {
            return result;
        }
        // distinct removes repeat entries of a file within one playlist, so each playlist id
        // appears once per file, in ascending order.
        List<LinkedHashMap<String, Object>> rows = RsCommand.selectMultipleVectors(dsConf,
                "select distinct fileid, playlistid from aam_playlist_item where fileid in (:fileids) order by fileid, playlistid",
                Map.of("fileids", fileIds));
        for (Map<String, Object> row : rows) {
            // Files that are in no playlist get no key at all.
            result.computeIfAbsent(((Number) row.get("fileid")).intValue(), k -> new ArrayList<>())
                    .add(((Number) row.get("playlistid")).intValue());
        }
        return result;
    }

    @Override
    public void save(AamLibraryItem aamLibraryItem) {
        relation.save(dsConf, aamLibraryItem);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
