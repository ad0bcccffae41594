/*
 * Plain holder of a virtual port's UDP range as two Integer bounds, udpfrom and udpto, tied to the
 * port by virtaddr.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_rtp_interface: the UDP port range for RTP of a virtual port.
 */
@Getter
@Setter
@ToString
public class MediaRtpInterface {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer virtaddr;

    protected Integer udpfrom;

    protected Integer udpto;
}
