/*
 * Implements the session queue contract on one Relation aliased asq over the shared DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamSessionQueueDaoImpl implements AamSessionQueueDao {

    private final DSConf dsConf;

    private final Relation<AamSessionQueue> relation = new Relation<>(AamSessionQueue.class).withAlias("asq");

    public AamSessionQueueDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamSessionQueue getDefaultQueue() {
        // The subquery finds the smallest id in aam_session_queue, so with queues 3, 7 and 9 the
        // queue with id 3 is returned; the outer where clause names the asq alias.
        return relation.selectOne(dsConf, "where asq.id = (select min(id) from aam_session_queue)", Map.of());
    }

    @Override
    public void save(AamSessionQueue aamSessionQueue) {
        relation.save(dsConf, aamSessionQueue);
    }
}
