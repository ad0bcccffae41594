/*
 * Row bean of aam_dev_sink_stat. Through sourceid it also loads the aam_dev_source the sink is
 * streaming.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Assoc;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_dev_sink_stat: what a sink currently plays, as the engine reports it. sourceid is
 * the aam_dev_source being streamed, null when the sink is idle.
 */
@Getter
@Setter
@ToString
public class AamDevSinkStat {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * The sink this state describes.
     */
    protected Integer sinkid;

    protected Integer sourceid;

    /**
     * Together with port, the address the stream is received from.
     */
    protected String ipaddr;

    protected Integer port;

    protected Integer volume;

    /**
     * fkHere: loaded through this row's sourceid.
     */
    @Assoc(fkHere = "sourceid")
    private AamDevSource aamDevSource;
}
