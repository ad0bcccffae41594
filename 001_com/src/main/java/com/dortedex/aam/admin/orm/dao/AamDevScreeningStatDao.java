/*
 * Declares a call that loads every device screening statistic.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevScreeningStat;

import java.util.List;

public interface AamDevScreeningStatDao {
    List<AamDevScreeningStat> getAll();
}
