/*
 * Mapped device-display record; Lombok generates getters and setters for all fields.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamDevDisplayBase {

    @Id(type = IdType.IDENTITY)
    protected Long id;

    protected Long devid;
    protected Long endpointid;
    protected Long profileid;

    /**
     * This is a primitive, so it reads false when unset and is never null, unlike the boxed
     * fields.
     */
    protected boolean profileuse;

    protected String name;
}
