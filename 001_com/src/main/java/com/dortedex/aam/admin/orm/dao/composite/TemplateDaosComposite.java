/*
 * Bundles four DAOs, for schedulers, colours, colour maps and templates, with a nested
 * TemplateSetDaosComposite in one immutable holder; Lombok generates a constructor taking all five
 * in field order, plus getters.
 */
package com.dortedex.aam.admin.orm.dao.composite;

import com.dortedex.aam.admin.orm.dao.AamColourDao;
import com.dortedex.aam.admin.orm.dao.AamColourMapDao;
import com.dortedex.aam.admin.orm.dao.AamTmplDao;
import com.dortedex.aam.admin.orm.dao.DbItfSchedulersDao;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class TemplateDaosComposite {
    private final DbItfSchedulersDao dbItfSchedulersDao;
    private final AamColourDao aamColourDao;
    private final AamColourMapDao aamColourMapDao;
    private final AamTmplDao aamTmplDao;
    private final TemplateSetDaosComposite templateSetDaosComposite;
}
