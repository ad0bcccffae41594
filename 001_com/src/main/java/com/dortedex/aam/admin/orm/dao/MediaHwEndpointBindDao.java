/*
 * Contract for hardware endpoint binds: save a bind, remove one or all binds of a source, list a
 * source's binds, or list a hardware endpoint's binds of one bind type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.MediaHwEndpointBind;

import cz.nn.netspeaker.common.gen.enums.MediaEHwEndpointBindType;

import java.util.List;

/**
 * Binds between hardware endpoints and sources.
 */
public interface MediaHwEndpointBindDao {
    void save(MediaHwEndpointBind mediaHwEndpointBind);

    void removeBind(Integer sourceId, Integer mediaHwId);

    List<MediaHwEndpointBind> getBinds(Integer sourceId);

    void removeBinds(Integer sourceId);

    List<MediaHwEndpointBind> getBindsForHwAndType(Integer hwId, MediaEHwEndpointBindType objectType);
}
