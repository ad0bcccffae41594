/*
 * Plain holder of a station's name and class code and of the ids it links to: its user, its port,
 * its SIP terminal and its properties.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of cct_stations: a telephony station of a user (userid), on a port (ownerPortid) and, for a
 * SIP client, bound to its sip_stack_users row (ownerTerminalid). stationclass is a CcESc code.
 */
@Getter
@Setter
@ToString
public class CctStations {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    protected Integer stationclass;

    protected Integer userid;

    protected Integer ownerPortid;

    /**
     * An Integer, so it can be null where the station has no sip_stack_users row.
     */
    protected Integer ownerTerminalid;

    protected String contactPinfo;

    protected Integer propertiesid;
}
