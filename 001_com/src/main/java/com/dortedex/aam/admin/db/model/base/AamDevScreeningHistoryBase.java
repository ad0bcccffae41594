package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*
 * This is base class for screening history record.
 */
@Getter
@Setter
@ToString
public class AamDevScreeningHistoryBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Assigned nodeid, identifier of distributor instance
     */
    @Id(type = IdType.PASSED)
    protected Integer nodeid;
    /**
     * \Type of screened object (config, stream)
     */
    protected Integer objecttype;
    /**
     * Object identifier (configuration id)
     */
    protected Integer objectid;
    /**
     * \Duration of screening (determine start and stop)
     */
    protected Integer duration;
    /**
     * \Current status of screening
     */
    protected Integer status;
    /**
     * \Different type of results (e.g. fail, timeout....)
     */
    protected Integer result_type;
    /**
     * \Id of devices (e.g. failed device id, multicast id)
     */
    protected Integer result_id;
    /**
     * \time when screening result is confirmed
     */
    protected LocalDateTime time;
    /**
     * \if multicast, ip address of multicast group
     */
    protected String mcastgroup;
    /**
     * UDP port for multicast corresponding multicastgroup
     */
    protected Integer mcastport;
    /**
     * \Screened devices
     */
    protected Integer devices;
    /**
     * \Failed devices
     */
    protected Integer faildevices;
}
