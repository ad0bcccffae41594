/*
 * Mapped record of a scheduled event that points at an object by its type and id; Lombok supplies
 * the accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class AamSchedEventBase {

    /**
     * Uses IdType.PASSED, unlike the IDENTITY keys of the other models here.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer objecttype;

    protected Integer objectid;

    protected Integer mode;

    protected Integer queueid;

    protected Integer lifetime;

    protected Integer step;

    protected Integer textenable;

    protected Long textprofileid;

    protected Long textsourceid;
}
