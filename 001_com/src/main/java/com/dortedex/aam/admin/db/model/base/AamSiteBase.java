/*
 * Mapped record of a site, with Lombok accessors and a toString over all its fields.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamSiteBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String name;

    protected UUID uuid;

    protected Integer type;

    /**
     * A boxed Boolean, so it may be null as well as true or false.
     */
    protected Boolean enable3rdapi;

    protected String instanceid;

    protected String organizationid;

}
