package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Class represent AAM audio sinks
 *
 */
@Getter
@Setter
@ToString
public class AamDevSinkBase {

    /**
     * Database identifier
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected UUID uuid;
    /**
     * \Owner device configuration id
     */
    protected Integer devid;
    /**
     * \name
     */
    protected String name;
    /**
     * \sent volume
     */
    protected Integer volume;
    /**
     * \Possible later definition of type
     */
    protected Integer type;
    /**
     * \ Configuration id of profile (inner table)
     */
    protected Integer propid;
    /**
     * \Mute flag
     */
    protected Boolean mute;
}
