/*
 * Data access contract for source input rows: insert, partial update and lookup by id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;

/**
 * Input settings of INPUT sources; the source's propid holds the input's id.
 */
public interface AamDevSourceInputDao {
    /**
     * Inserts the input; its generated id is set on the object.
     */
    void save(AamDevSourceInput aamDevSourceInput);

    /**
     * Writes the fields that are set and keeps the stored value of every null field.
     */
    void update(AamDevSourceInput aamDevSourceInput);

    /**
     * Looks the input up by its own id, which is the value an INPUT source keeps in propid.
     */
    AamDevSourceInput getAamDevSourceInput(Integer id);
}
