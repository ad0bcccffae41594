/*
 * Mapped record of a light profile tied to a site, with Lombok generating accessors for its
 * protected fields.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamLightProfileBase {

    @Id(type = IdType.IDENTITY)
    protected Long id;

    protected Long siteid;

    protected String name;

    protected String description;

    protected Integer type;

    protected Integer pattern;

    protected Long colours;

    protected Integer intensity;

    protected Integer strobespeed;

    /**
     * A primitive, so it defaults to false and is never null, unlike the boxed fields.
     */
    protected boolean audiosync;

    protected Integer duration;
}
