/*
 * Row bean of aam_contact with Lombok accessors. It offers enum accessors that convert the raw
 * type code to and from NetspkEAamContactType.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamContactType;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_contact: a contact person shown to users; type is a NetspkEAamContactType code.
 */
@Getter
@Setter
@ToString
public class AamContact {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * Raw code behind getTypeEnum and setTypeEnum.
     */
    protected Integer type;

    protected String name;

    protected String email;

    protected String phonenumber;

    /**
     * Creates a fresh converter on each call and maps the stored code to its enum constant.
     */
    public NetspkEAamContactType getTypeEnum() {
        return new EnumConverterBase<>(NetspkEAamContactType.class).convertToEntityAttribute(type);
    }

    /**
     * Writes the enum's code. There is no null check, so a null argument throws a
     * NullPointerException.
     */
    public void setTypeEnum(NetspkEAamContactType typeEnum) {
        type = typeEnum.getCode();
    }
}
