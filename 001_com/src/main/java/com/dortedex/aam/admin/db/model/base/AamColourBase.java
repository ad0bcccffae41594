/*
 * Plain bean of the aam_colour columns. Lombok generates its getters, setters and toString, and
 * the nnmapper mapper reads and writes it.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Columns of aam_colour: a colour (0xRRGGBB) that schedulers and events can be shown in.
 */
@Getter
@Setter
@ToString
public class AamColourBase {

    /**
     * PASSED, not IDENTITY, so the id comes from the caller rather than from the database.
     */
    @Id(type = IdType.PASSED)
    protected Integer id;

    /**
     * Packed as red*65536 + green*256 + blue, e.g. 0xFF8000 = 255*65536 + 128*256 = 16744448.
     */
    protected Integer rgb;
}
