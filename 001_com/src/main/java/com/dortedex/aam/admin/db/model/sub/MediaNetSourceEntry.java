/*
 * Plain holder of one found stream: the net source it belongs to, by sourceid, and its bitrate.
 * MediaNetSource loads its entries through sourceid.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of media_net_source_entry: a stream that the engine found for a net source, with its
 * bitrate.
 */
@Getter
@Setter
@ToString
public class MediaNetSourceEntry {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer sourceid;

    protected Integer bitrate;
}
