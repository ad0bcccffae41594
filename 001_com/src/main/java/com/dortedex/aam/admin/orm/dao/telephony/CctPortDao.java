/*
 * Call control port persistence: load by id, save, and delete by id.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctPorts;

import java.util.Optional;

/**
 * Call control ports; a port shares its id with its virtual address.
 */
public interface CctPortDao {
    /**
     * Empty when no port has this id.
     */
    Optional<CctPorts> loadById(int id);

    void saveCctPort(CctPorts cctPorts);

    void delete(int id);
}
