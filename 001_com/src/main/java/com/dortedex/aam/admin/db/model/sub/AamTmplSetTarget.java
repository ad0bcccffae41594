package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamTmplSetTargetBase;

import lombok.ToString;

/**
 * <p>DB entita tabulky "AAM_TMPL_SET_TARGET"</p>
 *
 */
@ToString(callSuper = true)
public class AamTmplSetTarget extends AamTmplSetTargetBase
{

}
