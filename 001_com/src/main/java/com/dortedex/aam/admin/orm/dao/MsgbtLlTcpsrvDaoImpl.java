/*
 * Delegates both DAO calls to one mapper Relation for MsgbtLlTcpsrv, run against the injected data
 * source configuration.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import org.springframework.stereotype.Component;

@Component
public class MsgbtLlTcpsrvDaoImpl implements MsgbtLlTcpsrvDao {

    private final DSConf dsConf;

    /**
     * One Relation with no alias or joins is enough, since only id-based load and save are used.
     */
    private final Relation<MsgbtLlTcpsrv> relation = new Relation<>(MsgbtLlTcpsrv.class);

    public MsgbtLlTcpsrvDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public MsgbtLlTcpsrv getById(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public void save(MsgbtLlTcpsrv msgbtLlTcpsrv) {
        relation.save(dsConf, msgbtLlTcpsrv);
    }
}
