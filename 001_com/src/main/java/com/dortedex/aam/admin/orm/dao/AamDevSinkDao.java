/*
 * Declares the persistence calls for device sinks. They cover inserting a sink with column
 * defaults, loading a sink alone or with its device, property and source data, saving or updating
 * one, listing by device, and asking the database for the default device id and for the zones of a
 * sink.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSink;

import java.util.List;
import java.util.Optional;

public interface AamDevSinkDao {
    Integer createDevSinkWithDefaults(Integer deviceId, Integer outputGain);

    AamDevSink getAamDevSink(Integer sinkId);

    AamDevSink getAamDevSinkWithDev(Integer sinkId);

    Optional<AamDevSink> getAamDevSinkWithSource(Integer sinkId);

    AamDevSink updateAamDevSink(AamDevSink aamDevSink);

    List<AamDevSink> listByDevId(Integer devId);

    /**
     * Returns a single sink for a device, unlike listByDevId, which returns all of them.
     */
    AamDevSink getByDevId(Integer devId);

    AamDevSink saveAamDevSink(AamDevSink aamDevSink);

    Integer getDefaultDevId();

    List<Integer> getZonesBySink(Integer sinkId);

    List<AamDevSink> getAll();

    Optional<AamDevSink> getByIdOptional(Integer streamid);
}
