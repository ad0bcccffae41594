/*
 * Adds to the aam_group columns the sec_groups row that holds the group's roles, loaded through
 * secgroupid.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamGroupBase;

import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Row of aam_group with its associations.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class AamGroup extends AamGroupBase {

    /**
     * fkHere: loaded through the secgroupid inherited from AamGroupBase.
     */
    @Assoc(fkHere = "secgroupid")
    private SecGroups secGroup;
}
