/*
 * Extends the base site row with its prop, found through the prop row's objectid, and lets callers
 * set the type from an enum.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamSiteBase;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSiteType;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_site with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamSite extends AamSiteBase {

    /**
     * The site's prop (aam_prop with objecttype SITE and objectid = this id).
     */
    @Assoc(fkThere = "objectid")
    private AamProp aamProp;

    /**
     * Stores the enum's code, so a null argument throws NullPointerException.
     */
    public void setTypeEnum(NetspkEAamSiteType typeEnum) {
        type = typeEnum.getCode();
    }
}
