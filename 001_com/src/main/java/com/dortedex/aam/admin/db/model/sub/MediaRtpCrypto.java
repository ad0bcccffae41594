/*
 * Plain holder of one offered crypto suite, tied to its virtual port by virtaddr, with the suite
 * kept as a raw code.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_rtp_crypto: an SRTP crypto suite (an SdpECryptoSuite code) offered on a virtual
 * port, with its priority.
 */
@Getter
@Setter
@ToString
public class MediaRtpCrypto {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer virtaddr;

    protected Integer priority;

    protected Integer suite;
}
