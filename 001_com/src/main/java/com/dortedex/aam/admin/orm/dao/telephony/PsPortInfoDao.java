/*
 * Declares saving, lookup by virtaddr, and deletion by id for PsPortInfo records.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.PsPortInfo;

import java.util.Optional;

public interface PsPortInfoDao {
    void save(PsPortInfo psPortInfo);

    Optional<PsPortInfo> loadByVirtaddr(int virtaddr);

    void delete(Integer id);

}
