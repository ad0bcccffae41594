/*
 * Reads and clears net source entries through one Relation aliased mnse over the shared DSConf,
 * selecting rows by their sourceid column.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaNetSourceEntry;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class MediaNetSourceEntryDaoImpl implements MediaNetSourceEntryDao {

    private final DSConf dsConf;

    private final Relation<MediaNetSourceEntry> relation = new Relation<>(MediaNetSourceEntry.class).withAlias("mnse");

    public MediaNetSourceEntryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<MediaNetSourceEntry> loadBySourceId(Integer sourceId) {
        // Oldest first holds only as far as ids grow with recording time, because the query orders
        // by id and not by any time column.
        return relation.selectMany(dsConf, "where mnse.sourceid = :sourceid order by mnse.id", Map.of("sourceid", sourceId));
    }

    @Override
    public void deleteAllWithSourceId(Integer sourceId) {
        relation.deleteManyByFields(dsConf, Map.of("sourceid", sourceId));
    }
}
