/*
 * Screening history row that adds nothing to its generated base except a toString that includes
 * the base's fields.
 */
package com.dortedex.aam.admin.db.model.sub;

import com.dortedex.aam.admin.db.model.base.AamDevScreeningHistoryBase;

import lombok.ToString;

@ToString(callSuper = true)
public class AamDevScreeningHistory extends AamDevScreeningHistoryBase {

}
