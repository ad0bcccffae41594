/*
 * Mapped columns of one session history entry: node, source with its type and name, property,
 * owner, status, result target and time; Lombok supplies the constructor and accessors.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class AamSessionHistoryBase {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer nodeid;

    protected Integer sourceid;

    protected Integer sourcetype;

    protected String sourcename;

    protected Integer propid;

    protected Integer ownertype;

    protected Integer ownerid;

    protected Integer status;

    protected Integer resultType;

    protected Integer resultId;

    /**
     * LocalDateTime carries no time zone or offset.
     */
    protected LocalDateTime time;
}
