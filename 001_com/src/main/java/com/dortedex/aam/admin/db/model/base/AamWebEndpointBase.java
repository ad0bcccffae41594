/*
 * Holds an integer-keyed record of integer audio property codes and a holduptime value; each field
 * is boxed, so it stays null until set. Lombok generates the accessors and toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString
public class AamWebEndpointBase {

    @Id(type=IdType.IDENTITY)
    protected Integer id;
    protected Integer audiopropCodec;
    protected Integer audiopropBitrate;
    protected Integer audiopropSamplerate;
    protected Integer audiopropSampleformat;
    protected Integer audiopropChannellayout;
    protected Integer holduptime;
}
