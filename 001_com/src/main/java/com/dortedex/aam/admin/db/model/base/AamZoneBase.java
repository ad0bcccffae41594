/*
 * Holds an integer-keyed zone record that also carries a UUID; Lombok supplies a no-argument
 * constructor and accessors, but no toString.
 */
package com.dortedex.aam.admin.db.model.base;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneSubtype;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor @Getter @Setter
public class AamZoneBase {

    @Id(type=IdType.IDENTITY)
    protected Integer id;
    protected UUID uuid;
    protected Integer siteid;
    protected Integer type;

    /**
     * Defaults to the UNKNOWN code, so a freshly built bean has a subtype instead of null.
     */
    protected Integer subtype = NetspkEAamZoneSubtype.UNKNOWN.getCode();
    protected String name;
    protected Integer apipriority;
    protected String clientid;
    protected String description;
}
