/*
 * Finds at most one AamStream by stream id and type through a plain Relation with no alias or
 * joins.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamStream;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamStreamDaoImpl implements AamStreamDao{
    private final DSConf dsConf;
    /**
     * Not final, so the Lombok-generated constructor takes only dsConf and this field keeps its
     * initializer.
     */
    Relation<AamStream> relation = new Relation<>(AamStream.class);

    @Override
    public Optional<AamStream> getByStreamidAndStreamtype(int streamid, int streamtype) {
        return relation.selectOneOpt(dsConf, " where streamid=:streamid and streamtype=:streamtype", Map.of(
                "streamid", streamid,
                "streamtype", streamtype
        ));
    }


}
