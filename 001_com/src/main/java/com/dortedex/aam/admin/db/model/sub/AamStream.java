package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamStreamBase;

/**
 * <p>DB entita tabulky "AAM_STREAM"</p>
 *
 */
public class AamStream extends AamStreamBase
{

}
