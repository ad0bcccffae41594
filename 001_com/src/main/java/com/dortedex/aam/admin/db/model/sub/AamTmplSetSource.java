/*
 * Source entry of a template set, linked through its sourceid to an AamDevSource; toString
 * includes the base class fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplSetSourceBase;

import cz.nn.nnmapper.Assoc;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>DB entita tabulky "AAM_TMPL_SET_SOURCE"</p>
 *
 */
@ToString(callSuper = true)
public class AamTmplSetSource extends AamTmplSetSourceBase
{
    @Assoc(fkHere = "sourceid")
    @Getter
    @Setter
    private AamDevSource aamDevSource;
}
