/*
 * Mapped record for a property, with Lombok accessors and a toString over every field; the fields
 * are protected so subclasses can read them directly.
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
public class AamPropBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;

    protected Integer objectid;

    protected Integer objecttype;

    protected Integer stats;

    protected Integer enable;

    protected Integer mute;

    /**
     * A boxed Boolean, so unlike the Integer flags beside it, it can hold null as well as true or
     * false.
     */
    protected Boolean muteenable;

    protected Integer mcast;

    protected Integer mcastport;

    protected Integer mcastttl;

    protected Integer crypt;

    protected Integer audioprofileid;

    protected Integer textenable;

    protected Long textprofileid;

    protected Long displayprofileid;
}
