/*
 * Loads and saves AamDevSink rows through a mapper Relation. Gain and volume conversion is
 * delegated to database functions called through a NamedParameterJdbcTemplate, so the conversion
 * rules live in the database, not in Java.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class SinkDaoImpl implements SinkDao {

    @Autowired
    private DSConf dsConf;

    @Autowired
    private NamedParameterJdbcTemplate jdbc;

    Relation<AamDevSink> relation = new Relation<>(AamDevSink.class).withNonInsertableNulls();

    @Override
    public AamDevSink getSink(Integer sinkId) {
        return relation.loadOneById(dsConf, sinkId);
    }

    @Override
    public void save(AamDevSink sink) {
        relation.save(dsConf, sink);
    }

    @Override
    public int gainToVolume(int gain) {
        // Each conversion costs one database round trip. The Integer result is unboxed to int, so
        // a SQL NULL result throws NullPointerException.
        return jdbc.queryForObject("select nnf_aam_volume_from_gain(:gain)", Map.of(
                "gain", gain
        ), Integer.class);
    }

    @Override
    public int volumeToGain(int volume) {
        return jdbc.queryForObject("select nnf_aam_volume_to_gain(:volume)", Map.of(
                "volume", volume
        ), Integer.class);
    }

}
