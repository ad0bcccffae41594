package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;

/**
 * Address containers (sets of address or port ranges) owned by props.
 */
public interface NetAddrContainerDao {
    /**
     * The owner's container of this owner type with its ranges. Throws NoRecordException when the
     * owner has none.
     */
    NetAddrContainer getNetAddrContainer(int ownerType, Integer ownerId);
}
