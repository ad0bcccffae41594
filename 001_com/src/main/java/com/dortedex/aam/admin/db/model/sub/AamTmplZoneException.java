/*
 * Zone exception for a template, linking the zone, the template and the exception group through
 * its zoneid, templateid and exceptiongroupid columns.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplZoneExceptionBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;

/**
 * DB entita tabulky "AAM_TMPL_ZONE_EXCEPTION"
 *
 */
public class AamTmplZoneException extends AamTmplZoneExceptionBase
{
    /**
     * Protected, so subclasses can set the associations directly.
     */
    @Assoc(fkHere = "zoneid")
    @Getter
    @Setter
    protected AamZone zone;
    @Assoc(fkHere = "templateid")
    @Getter
    @Setter
    protected AamTmpl template;
    @Assoc(fkHere = "exceptiongroupid")
    @Getter
    @Setter
    protected DbItfExceptionGroup exceptionGroup;

}
