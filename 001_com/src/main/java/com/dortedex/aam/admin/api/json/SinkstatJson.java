/*
 * Reports live playback statistics for one sink on an AAM node: the playing source, gain and mute,
 * output buffer latency, packet and buffer counters, corrections, average delay, the last update
 * time and the stream type. Every field is boxed, so any of them may be null.
 */
package com.dortedex.aam.admin.api.json;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamStreamType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Getter
@Setter
@FieldNameConstants
public class SinkstatJson extends DirtyFieldJson {

    @Schema(example = "123", description = "ID of sink")
    private Integer sinkid;

    @Schema(example = "123", description = "ID of corresponding AAM node")
    private Integer nodeid;

    @Schema(example = "432", description = "Id of the actually playing source")
    private Integer sourceid;

    @Schema(example = "-5", description = "Actual gain (volume) without output gain (sink calibration volume)")
    private Integer gain;

    @Schema(example = "true", description = "Mute flag")
    private Boolean mute;

    /**
     * Per the schema, meaningful only when streamType is MCAST; for the other stream types the
     * value carries no valid address.
     */
    @Schema(example = "10.20.30.40", description = "IP address of the device. Only valid for MULTICAST stream type.")
    private String ipaddr;

    @Schema(example = "5", description = "Size of the output buffer (in ms)")
    private Integer latency;

    @Schema(example = "0", description = "Number of received packets")
    private Integer rx;

    @Schema(example = "2", description = "Number of lost packets")
    private Integer lost;

    @Schema(example = "3", description = "Number of resynchronized packets")
    private Integer resync;

    @Schema(example = "5", description = "Number of buffer overruns")
    private Integer overrun;

    @Schema(example = "2", description = "Number of buffer underruns")
    private Integer underrun;

    @Schema(example = "1", description = "Number of corrections per second")
    private Integer correction;

    /**
     * Averaged over the last minute, as the schema describes, while rx, lost, resync, overrun and
     * underrun are plain counts.
     */
    @Schema(example = "15", description = "Average delay of the packets in the last minute")
    private Integer avrdelay;

    /**
     * A Date, which Jackson writes by default as epoch milliseconds, matching the example, unless
     * the mapper is set otherwise.
     */
    @Schema(example = "1648642136546", description = "Time of the last update of this sink statistics")
    private Date updatetime;

    @Schema(example = "MCAST", description = "streamType, possible values: UNKNOWN, MONITOR, MCAST, UCAST")
    private NetspkEAamStreamType streamType;

}
