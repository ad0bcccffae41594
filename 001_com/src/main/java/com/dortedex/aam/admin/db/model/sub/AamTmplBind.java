/*
 * Binding row that ties a template to a scheduler through objectid and exposes its objecttype code
 * as NetspkEAamTmplBindType.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplBindBase;
import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplBindType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>DB entita tabulky "AAM_TMPL_BIND"</p>
 *
 */
@ToString(callSuper = true)
public class AamTmplBind extends AamTmplBindBase
{
    /**
     * objectid resolves to a DbItfSchedulers row here, whereas AamProp uses its objectid to reach
     * a zone.
     */
    @Assoc(fkHere = "objectid")
    @Getter
    @Setter
    private DbItfSchedulers scheduler;

    @Assoc(fkHere = "tmplid")
    @Getter
    @Setter
    private AamTmpl aamTmpl;

    /**
     * JsonIgnore keeps this derived enum out of Jackson output, so JSON does not carry the enum
     * form alongside the stored code.
     */
    @JsonIgnore
    public NetspkEAamTmplBindType getObjectTypeEnum()
    {
        EnumConverterBase<NetspkEAamTmplBindType> propCategoryTypeConverter = new EnumConverterBase<>(NetspkEAamTmplBindType.class);
        return propCategoryTypeConverter.convertToEntityAttribute(this.objecttype);
    }
    
    /**
     * Ignored for JSON input as well. objectTypeEnum must not be null.
     */
    @JsonIgnore
    public void setObjectTypeEnum(NetspkEAamTmplBindType objectTypeEnum)
    {
        this.objecttype = objectTypeEnum.getCode();
    }

}
