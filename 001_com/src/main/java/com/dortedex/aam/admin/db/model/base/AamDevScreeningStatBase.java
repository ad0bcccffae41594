package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base class for device screening statistics record.
 *
 */
@Getter
@Setter
@ToString
public class AamDevScreeningStatBase {

    /**
     * \Device id - screening device is always one
     */
    @Id(type = IdType.IDENTITY)
    protected Integer devid;
    /**
     * \Current status of screening
     */
    protected Integer status;
    /**
     * \Different type of results (e.g. fail, timeout....)
     */
    protected Integer result_type;
    /**
     * \Result id (e.g. in case when multicast, this corresponds to threadid)
     */
    protected Integer result_id;
    /**
     * \if multicast, ip address of multicast group
     */
    protected String mcastgroup;
    /**
     * UDP port for multicast corresponding multicastgroup
     */
    protected Integer mcastport;
    /**
     * \flag of multicast
     */
    protected Boolean mcast;
    /**
     * \Process information
     */
    protected Integer process;
    /**
     * \Process information
     */
    protected Integer lost;
    /**
     * \Process information
     */
    protected Integer resync;
    /**
     * \Process information
     */
    protected Integer error;
    /**
     * \Process information
     */
    protected Integer delay;
    /**
     * \Process information
     */
    protected Integer upcounter;
}
