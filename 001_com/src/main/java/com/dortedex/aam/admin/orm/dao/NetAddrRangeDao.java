/*
 * Persistence for address ranges: look up the first range of a type, save a range, and delete one
 * together with the heap rows that depend on it.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrRange;

import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;

/**
 * Address and port ranges (a base and a size) of address containers.
 */
public interface NetAddrRangeDao {
    /**
     * The range of this type with the lowest id. Throws NoRecordException when there is none.
     */
    NetAddrRange loadByType(NetEAddrRangeType type);

    void save(NetAddrRange netAddrRange);

    /**
     * Deletes the range together with its allocation heap rows.
     */
    void delete(Integer id);
}
