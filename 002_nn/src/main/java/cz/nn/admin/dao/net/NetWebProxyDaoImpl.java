/*
 * Reads and saves the web server settings row through one mapper relation.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetWebProxy;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Web server settings read and written through the mapper.
 */
@Component
@RequiredArgsConstructor
public class NetWebProxyDaoImpl implements NetWebProxyDao {

    private final DSConf dsConf;

    private final Relation<NetWebProxy> relation = new Relation<>(NetWebProxy.class);

    @Override
    public NetWebProxy getOne() {
        // Ordering by id picks the lowest-id row when the table holds more than one; an empty
        // table throws NoSuchElementException from orElseThrow.
        return relation.selectMany(dsConf, "order by id").stream().findFirst().orElseThrow();
    }

    @Override
    public void update(NetWebProxy netWebProxy) {
        relation.save(dsConf, netWebProxy);
    }
}
