/*
 * Implements remote server storage as direct calls on one mapper relation over
 * SipStackRemoteServers, using the shared data source configuration. Every operation works by
 * primary id, and saving a new record sets its generated id, so callers can read the id
 * afterwards.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.SipStackRemoteServers;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class SipStackRemoteServersDaoImpl implements SipStackRemoteServersDao {

    private final DSConf dsConf;

    private final Relation<SipStackRemoteServers> relation = new Relation<>(SipStackRemoteServers.class).withNonInsertableNulls();

    public SipStackRemoteServersDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public SipStackRemoteServers load(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void save(SipStackRemoteServers sipStackRemoteServers) {
        relation.save(dsConf, sipStackRemoteServers);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
