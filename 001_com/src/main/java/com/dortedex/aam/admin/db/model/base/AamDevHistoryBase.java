/*
 * Mapped device history row with Lombok accessors; the IDENTITY id tells the mapper that the
 * database generates the key.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AamDevHistoryBase {
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer devid;
    protected Integer type;
    protected Integer status;

    /**
     * LocalDateTime carries no time zone.
     */
    protected LocalDateTime time;
}
