/*
 * Extends the base RTP source row with the payload types it accepts, loaded from rows whose
 * sourceid holds this id, and with the sink that uses it as an RTP destination.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamRtpSourceBase;

import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_rtp_source with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamRtpSource extends AamRtpSourceBase {

    @Assoc(fkThere = "sourceid")
    private List<AamRtpSourcePt> payloadTypes;

    /**
     * The sink of an RTP destination (aam_dev_sink.propid = this id).
     */
    @Assoc(fkThere = "propid")
    private AamDevSink aamDevSink;
}
