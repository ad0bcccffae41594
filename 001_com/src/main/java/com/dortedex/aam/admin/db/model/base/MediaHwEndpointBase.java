/*
 * Bean of the media_hw_endpoint columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_hw_endpoint: an audio hardware endpoint (sound card input or output) of a
 * server instance (nodeid).
 */
@Getter
@Setter
@ToString
public class MediaHwEndpointBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Server instance that owns the sound card.
     */
    protected Integer nodeid;

    protected String name;
}
