/*
 * Bean of the aam_rtp_source columns with Lombok accessors. The same row shape serves both
 * receiving sources and destinations.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_rtp_source: the settings of an RTP source or RTP destination (receiving port,
 * multicast group, origin check, activity detector, SRTP crypto suite and master key).
 */
@Getter
@Setter
@ToString
public class AamRtpSourceBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer port;

    /**
     * Paired with usemcastgroup, which says whether this address is used.
     */
    protected String mcastgroup;

    protected Boolean usemcastgroup;

    /**
     * Paired with originaddr and originport, the address and port the check compares against.
     */
    protected Boolean checkorigin;

    protected String originaddr;

    protected Integer originport;

    /**
     * Paired with holduptime; the units are not defined in this class.
     */
    protected Integer dropouttime;

    protected Integer holduptime;

    /**
     * Activity detector on.
     */
    protected Boolean ad;

    protected Boolean encryption;

    protected Integer cryptosuite;

    /**
     * Kept out of the generated toString, so printing or logging the object does not show the SRTP
     * master key.
     */
    @ToString.Exclude
    protected byte[] masterkey;
}
