/*
 * Loads all address types on first use into an unmodifiable list held in a volatile field. Both
 * lookups filter that list with a predicate and throw when nothing matches. invalidateCache clears
 * the field, so the next loadAll queries again.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Caches all address types on first use. As a Spring component it is one instance, so the cache
 * is shared by all callers.
 */
@Component
@RequiredArgsConstructor
public class NetInterfaceAddrTypeDaoImpl implements NetInterfaceAddrTypeDao {

    private final DSConf dsConf;

    private final Relation<NetInterfaceAddrType> relation = new Relation<>(NetInterfaceAddrType.class);

    /**
     * Null means not loaded yet; volatile lets a list written by one thread become visible to the
     * others without locking.
     */
    private volatile List<NetInterfaceAddrType> cache;

    @Override
    public NetInterfaceAddrType getNetInterfaceAddrType(NetEInterfaceAddrType type) {
        // Matches on the enum's code. If several rows share a code, the one with the lowest id
        // wins because the cached list is ordered by id.
        return findOne(addrType -> Objects.equals(addrType.getType(), type.getCode()), type);
    }

    @Override
    public NetInterfaceAddrType getNetInterfaceAddrType(String name) {
        return findOne(addrType -> Objects.equals(addrType.getName(), name), name);
    }

    @Override
    public List<NetInterfaceAddrType> loadAll() {
        // The field is read once into a local, so a concurrent invalidateCache cannot make this
        // call return null. Two threads may both load, and the last write wins.
        List<NetInterfaceAddrType> addrTypes = cache;
        if (addrTypes == null) {
            // List.copyOf makes the shared cache unmodifiable, so callers cannot change it; it
            // also rejects null elements.
            addrTypes = List.copyOf(relation.selectMany(dsConf, "order by id"));
            cache = addrTypes;
        }
        return addrTypes;
    }

    @Override
    public void invalidateCache() {
        cache = null;
    }

    private NetInterfaceAddrType findOne(Predicate<NetInterfaceAddrType> matches, Object key) {
        return loadAll().stream()
                .filter(matches)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("No network address type " + key));
    }
}
