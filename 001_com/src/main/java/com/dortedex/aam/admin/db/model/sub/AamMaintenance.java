/*
 * Plain column holder with no logic: every value, including the command and state codes, is a raw
 * Integer, and Lombok generates the accessors.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_maintenance: a command for the engine. command is a NetspkEAamCommand code, state a
 * NetspkEAamCommandState code; int1 to int3 are the command's arguments (int1 is the sink id of a
 * test tone); the engine writes the result into resultType and resultId. With remove set the
 * engine deletes the row when the command is done.
 */
@Getter
@Setter
@ToString
public class AamMaintenance {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer command;

    protected Integer state;

    protected Integer int1;

    protected Integer int2;

    protected Integer int3;

    /**
     * A Boolean wrapper, so besides true and false it can also be null.
     */
    protected Boolean remove;

    protected Integer resultType;

    protected Integer resultId;
}
