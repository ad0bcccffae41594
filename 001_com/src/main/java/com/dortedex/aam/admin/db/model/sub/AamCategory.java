/*
 * Row bean of aam_category with Lombok accessors. It stores the category type as a raw integer
 * code and offers enum accessors that convert between that code and NetspkEAamSourceCategory.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_category: a source category of a site (music, announcement, paging...). type is a
 * NetspkEAamSourceCategory code; priority orders the categories.
 */
@Getter
@Setter
@ToString
public class AamCategory {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer siteid;

    protected String name;

    protected Integer type;

    /**
     * Orders the categories of a site.
     */
    protected Integer priority;

    /**
     * Builds a new EnumConverterBase on every call and maps the stored code to the matching enum
     * constant.
     */
    public NetspkEAamSourceCategory getTypeEnum() {
        return new EnumConverterBase<>(NetspkEAamSourceCategory.class).convertToEntityAttribute(type);
    }

    /**
     * Stores the enum's code. There is no null check, so passing null throws a
     * NullPointerException, unlike the null-tolerant setters of AamDevSourceInput.
     */
    public void setTypeEnum(NetspkEAamSourceCategory typeEnum) {
        type = typeEnum.getCode();
    }
}
