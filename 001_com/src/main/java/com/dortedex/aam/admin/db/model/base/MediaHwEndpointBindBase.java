/*
 * Bean of the media_hw_endpoint_bind columns with Lombok accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of media_hw_endpoint_bind: binds a hardware endpoint (endpointid, on server instance
 * nodeid) to an object (objecttype a MediaEHwEndpointBindType code, objectid e.g. a source). The
 * id is taken from media_hw_endpoint_bind_id_seq before the row is saved.
 */
@Getter
@Setter
@ToString
public class MediaHwEndpointBindBase {

    /**
     * PASSED: the caller supplies the sequence value; the database does not generate it.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer endpointid;

    /**
     * Stored on the binding alongside endpointid.
     */
    protected Integer nodeid;

    protected Integer objecttype;

    /**
     * What this id points to depends on objecttype.
     */
    protected Integer objectid;
}
