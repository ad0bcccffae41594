/*
 * Row bean of aam_dev_source_input. It keeps type and mode as raw integer codes and offers enum
 * getters and null-tolerant setters for NetspkEAamInputType and NetspkEAamInputMode. Reading
 * always goes through a fresh EnumConverterBase. Writing stores the enum's code, or null when the
 * enum is null, so a setting can be cleared by passing null.
 */
package com.dortedex.aam.admin.db.model.sub;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputMode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamInputType;
import cz.nn.nnmapper.Id;
import cz.nn.nnmapper.IdType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_dev_source_input: the settings of an INPUT source (aam_dev_source.propid points
 * here): input type (a NetspkEAamInputType code), gain, microphone power, mode (a
 * NetspkEAamInputMode code), echo canceller and whether it bridges to the outputs.
 */
@Getter
@Setter
@ToString
public class AamDevSourceInput {

    /**
     * Value referenced by aam_dev_source.propid of the owning INPUT source.
     */
    @Id(type = IdType.IDENTITY)
    protected Integer id;

    protected Integer type;

    protected Integer gain;

    /**
     * Boolean, like echocanceler and bridge, so it can be null besides true or false.
     */
    protected Boolean micpower;

    protected Integer mode;

    protected Boolean echocanceler;

    protected Boolean bridge;

    /**
     * Creates a converter on each call and maps the stored type code to its enum constant.
     */
    public NetspkEAamInputType getTypeEnum() {
        return new EnumConverterBase<>(NetspkEAamInputType.class).convertToEntityAttribute(type);
    }

    /**
     * Null is accepted and clears the column; any other value stores its code.
     */
    public void setTypeEnum(NetspkEAamInputType typeEnum) {
        type = typeEnum == null ? null : typeEnum.getCode();
    }

    /**
     * Same conversion as getTypeEnum, applied to the mode code.
     */
    public NetspkEAamInputMode getModeEnum() {
        return new EnumConverterBase<>(NetspkEAamInputMode.class).convertToEntityAttribute(mode);
    }

    /**
     * Null clears mode; otherwise the enum's code is stored.
     */
    public void setModeEnum(NetspkEAamInputMode modeEnum) {
        mode = modeEnum == null ? null : modeEnum.getCode();
    }
}
