/*
 * Row bean of aam_dev_accessory_stat. It holds the raw state code and converts it to
 * NetspkEAamAccessoryState through a getter.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryState;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_dev_accessory_stat: the state of an accessory as the engine reports it.
 */
@Getter
@Setter
@ToString
public class AamDevAccessoryStat {

    @Id(type = IdType.IDENTITY)
    protected Integer id;

    /**
     * The accessory this state belongs to; AamDevAccessory.stat is loaded by this column.
     */
    protected Integer accessoryid;

    protected Integer state;

    /**
     * Creates a converter on each call and maps the stored code to its enum constant. There is no
     * setter for the enum.
     */
    public NetspkEAamAccessoryState getStateEnum() {
        return new EnumConverterBase<>(NetspkEAamAccessoryState.class).convertToEntityAttribute(state);
    }
}
