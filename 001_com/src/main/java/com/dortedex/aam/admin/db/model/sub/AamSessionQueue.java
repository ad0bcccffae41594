/*
 * Plain holder of a session queue's site, name and lifetime.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_session_queue: a queue for scheduled sessions of a site; lifetime is how long (in
 * seconds) a queued session waits.
 */
@Getter
@Setter
@ToString
public class AamSessionQueue {

    /**
     * Marked PASSED, unlike the IDENTITY keys of most rows here.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;

    protected Integer siteid;

    protected String name;

    protected Integer lifetime;
}
