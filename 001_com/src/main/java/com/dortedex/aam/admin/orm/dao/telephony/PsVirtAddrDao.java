/*
 * Declares storage for virtual address records, looked up either by primary id or by virtaddr
 * value.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import cz.nn.admin.model.sub.PsVirtAddr;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Storage for virtual addresses, reachable by id, by virtaddr, or by name within a stack.
 */
public interface PsVirtAddrDao {
    void save(PsVirtAddr psVirtAddr);

    /**
     * Lookup by port type name within one protocol stack.
     */
    Optional<PsVirtAddr> findByNameAndStack(String portTypeName, int psPortProtocolStackId);

    void deleteByVirtaddr(Integer virtaddr);

    PsVirtAddr loadPsVirt(Integer id);

    /**
     * Despite the parameter name, the implementation matches this against the virtaddr column, not
     * the primary key.
     */
    Optional<PsVirtAddr> findByVirt(Integer id);

    List<PsVirtAddr> listByVirts(Set<Integer> ids);
}
