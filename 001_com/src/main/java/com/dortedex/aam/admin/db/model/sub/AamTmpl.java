/*
 * Template row with links to its site and category, plus lists of the sets and bindings that point
 * back to it through their tmplid. Its type column is exposed as NetspkEAamTmplType, read through
 * a generic EnumConverterBase built on each call.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplBase;

import cz.nn.common.persistence.enums.EnumConverterBase;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTmplType;
import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>DB entita tabulky "AAM_TMPL"</p>
 *
 */
@ToString(callSuper = true)
public class AamTmpl extends AamTmplBase
{
    @Assoc(fkHere = "siteid")
    @Getter
    @Setter
    private AamSite aamSite;

    @Assoc(fkHere = "categoryid")
    @Getter
    @Setter
    private AamCategory aamCategory;

    /**
     * Holds the AamTmplSet rows linked through their own tmplid (fkThere); aamTmplBinds below is
     * filled the same way.
     */
    @Assoc(fkThere = "tmplid")
    @Getter
    @Setter
    private List<AamTmplSet> aamTmplSets;

    @Assoc(fkThere = "tmplid")
    @Getter
    @Setter
    private List<AamTmplBind> aamTmplBinds;

    public NetspkEAamTmplType getTypeEnum()
    {
        EnumConverterBase<NetspkEAamTmplType> propCategoryTypeConverter = new EnumConverterBase<>(NetspkEAamTmplType.class);
        return propCategoryTypeConverter.convertToEntityAttribute(this.type);
    }

    public void setTypeEnum(NetspkEAamTmplType typeEnum)
    {
        // typeEnum must not be null, because getCode is called on it without a check.
        this.type = typeEnum.getCode();
    }
}
