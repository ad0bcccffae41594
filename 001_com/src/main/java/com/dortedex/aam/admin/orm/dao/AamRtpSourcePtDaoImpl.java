/*
 * Implements the payload-type contract by passing each call to one nnmapper Relation over the
 * shared DSConf. The relation's alias arsp is the one the select's where clause names.
 * Source-scoped reads and deletes both match rows on the sourceid column.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamRtpSourcePt;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamRtpSourcePtDaoImpl implements AamRtpSourcePtDao {

    private final DSConf dsConf;

    private final Relation<AamRtpSourcePt> relation = new Relation<>(AamRtpSourcePt.class).withAlias("arsp")
            .withNonInsertableNulls();

    public AamRtpSourcePtDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void saveAamRtpSourcePt(AamRtpSourcePt aamRtpSourcePt) {
        relation.save(dsConf, aamRtpSourcePt);
    }

    @Override
    public AamRtpSourcePt loadAamRtpSourcePt(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public List<AamRtpSourcePt> loadAamRtpSourcePts(Integer rtpSourceId) {
        // Ordered by id, so repeated reads list a source's payload types in the same order.
        return relation.selectMany(dsConf, "where arsp.sourceid = :sourceid order by arsp.id", Map.of("sourceid", rtpSourceId));
    }

    @Override
    public void deleteAamRtpSourcePt(Integer id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public void deleteAllByRtpSourceId(Integer rtpSourceId) {
        // Matches rows on the sourceid field, the same column loadAamRtpSourcePts filters on, so
        // this removes exactly the rows that read returns.
        relation.deleteManyByFields(dsConf, Map.of("sourceid", rtpSourceId));
    }
}
