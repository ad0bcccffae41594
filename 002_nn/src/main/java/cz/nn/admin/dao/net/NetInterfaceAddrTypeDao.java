/*
 * Declares lookups of address types by enum or by name, served from a list that is loaded once.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.common.enums.NetEInterfaceAddrType;

import java.util.List;

/**
 * Address types. They change only with the installation, so they are cached until
 * invalidateCache.
 */
public interface NetInterfaceAddrTypeDao {

    /**
     * Throws IllegalStateException when no address type has this type.
     */
    NetInterfaceAddrType getNetInterfaceAddrType(NetEInterfaceAddrType type);

    /**
     * Throws IllegalStateException when no address type has this name.
     */
    NetInterfaceAddrType getNetInterfaceAddrType(String name);

    /**
     * Every address type ordered by id, taken from the cache and loaded on the first call or after
     * invalidateCache.
     */
    List<NetInterfaceAddrType> loadAll();

    /**
     * Drops the cached list so that the next lookup reloads it from the database.
     */
    void invalidateCache();
}
