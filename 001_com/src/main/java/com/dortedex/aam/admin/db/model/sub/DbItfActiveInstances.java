/*
 * Plain holder of an instance id and the LocalDateTime of its last activity; LocalDateTime carries
 * no zone, so readers must agree on which clock wrote it.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_active_instances: a server instance (db_itf_instances id) that is running, with
 * the time it was last seen active.
 */
@Getter
@Setter
@ToString
public class DbItfActiveInstances {

    @Id(type = IdType.PASSED)
    protected Integer id;

    protected LocalDateTime lastactivity;
}
