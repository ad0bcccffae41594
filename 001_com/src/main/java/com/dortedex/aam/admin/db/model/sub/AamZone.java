/*
 * Entity subclass for a zone that carries its associated property record, its lists of bindings
 * and sinks, and enum views of the stored type and subtype codes. The type and subtype getters
 * decode through a generic converter built on each call. The setters write the enum's code
 * straight into the base fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamZoneBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneSubtype;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.Assoc;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class AamZone extends AamZoneBase {

    @Assoc(fkThere = "objectid")
    private AamProp aamProp;

    /**
     * Initialised to an empty list, so a zone made with the no-argument constructor starts with no
     * null collections, and the same holds for the sink list below.
     */
    @Assoc(fkThere = "zoneid")
    private List<AamZoneBind> zoneBinds = new ArrayList<>();

    @Assoc(fkThere = "zoneid")
    private List<AamZoneSink> zoneSinks = new ArrayList<>();

    public NetspkEAamZoneType getTypeEnum() {
        EnumConverterBase<NetspkEAamZoneType> enumConverterBase = new EnumConverterBase<>(NetspkEAamZoneType.class);
        return enumConverterBase.convertToEntityAttribute(this.type);
    }

    public void setTypeEnum(NetspkEAamZoneType typeEnum) {
        this.type = typeEnum.getCode();

    }
    public NetspkEAamZoneSubtype getSubTypeEnum() {
        EnumConverterBase<NetspkEAamZoneSubtype> enumConverterBase = new EnumConverterBase<>(NetspkEAamZoneSubtype.class);
        return enumConverterBase.convertToEntityAttribute(this.subtype);
    }

    public void setSubTypeEnum(NetspkEAamZoneSubtype typeEnum) {
        this.subtype = typeEnum.getCode();
    }
}
