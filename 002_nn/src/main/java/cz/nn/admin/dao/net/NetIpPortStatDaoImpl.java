/*
 * Returns every port statistics row through one mapper relation, without a filter.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.model.sub.NetIpPortStat;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Port statistics read through the mapper.
 */
@Component
@RequiredArgsConstructor
public class NetIpPortStatDaoImpl implements NetIpPortStatDao {

    private final DSConf dsConf;

    private final Relation<NetIpPortStat> relation = new Relation<>(NetIpPortStat.class);

    @Override
    public List<NetIpPortStat> getIpPortStats() {
        // loadManyAll is given no SQL, so this code sets no order; callers that need a stable
        // order must sort the result.
        return relation.loadManyAll(dsConf);
    }
}
