/*
 * Plain holder of one upgrade record: the version string and the time it was installed, as a
 * LocalDateTime with no zone.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of db_itf_upgrade_history: an application version installed at a time.
 */
@Getter
@Setter
@ToString
public class DbItfUpgradeHistory {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected String appversion;

    protected LocalDateTime timestamp;
}
