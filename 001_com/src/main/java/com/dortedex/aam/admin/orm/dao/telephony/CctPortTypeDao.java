/*
 * Port type persistence: look up a type by name and save one.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPortTypes;

import java.util.Optional;

/**
 * Call control port types, known by name.
 */
public interface CctPortTypeDao {
    /**
     * Empty when no port type has this name; the oldest one if several have.
     */
    Optional<CctPortTypes> findByName(String name);

    void save(CctPortTypes cctPortTypes);
}
