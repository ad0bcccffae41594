/*
 * Mapped display profile record with Lombok getters, setters and toString; the mapper treats the
 * IDENTITY id as database-generated.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/*
 * Base class for display profile record.
 */
@ToString
@Getter
@Setter
public class AamDisplayProfileBase {

    @Id(type = IdType.IDENTITY)
    protected Long id;

    /**
     * Every setting below is a boxed type, so any of them can be null when it was never set.
     */
    protected Boolean enable;
    protected Boolean detect;
    protected Integer standbytime;
    protected Boolean date;
    protected Boolean hours24;
    protected Boolean secs;
    protected Integer language;
    protected Integer fontcolour;
    protected Integer backcolour;
    protected Boolean brightadapt;
    protected Integer brightmin;
    protected Integer brightmax;
    protected Integer brightlevel;
}
