/*
 * Template set row that holds its list of sources and the scheduler rows linked to it.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplSetBase;

import cz.nn.nnmapper.Assoc;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * <p>DB entita tabulky "AAM_TMPL_SET"</p>
 *
 */
@ToString(callSuper = true)
public class AamTmplSet extends AamTmplSetBase
{
    @Assoc(fkThere = "tmplsetid")
    @Getter
    @Setter
    private List<AamTmplSetSource> aamTmplSetSources;

    /**
     * Schedulers are matched on extid=id, given as fkThere: their extid against this set's id.
     */
    @Assoc(fkThere = "extid=id")
    @Getter
    @Setter
    private List<DbItfSchedulers> dbItfSchedulers;
}
