/*
 * Plain bean for a temporary record tied to a node, site, object and owner with a creation time;
 * Lombok generates accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class AamTemporaryBase {
    /**
     * Fields are protected so subclasses can read them directly.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer nodeid;
    protected Integer siteid;
    protected Integer objecttype;
    protected Integer objectid;
    protected Integer ownerid;
    protected LocalDateTime created;
}
