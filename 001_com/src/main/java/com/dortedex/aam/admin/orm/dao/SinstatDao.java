package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.orm.dao.SinstatDaoImpl.OpApiStats;

import java.util.List;

/**
 * Play state of sinks (aam_dev_sink_stat) as the operational API reports it.
 */
public interface SinstatDao {
    /**
     * One entry per sink of the zone: the source the sink plays now (null when idle), the prop
     * (zone or site) that source was started on and its priority there.
     */
    List<OpApiStats> getOpApiStats(Integer zoneId);
}
