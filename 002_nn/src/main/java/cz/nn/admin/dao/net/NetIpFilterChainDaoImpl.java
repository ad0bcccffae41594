/*
 * Implements chain access in two ways. Saving and listing go through the Relation mapper on
 * dsConf. The lifetime and global setters instead build named parameters and call a database
 * function through NamedParameterJdbcTemplate. Both setters share callProcedure, which adds the
 * active instance's id as the node id.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.model.sub.NetIpFilterChain;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterType;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NetIpFilterChainDaoImpl implements NetIpFilterChainDao {
    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;
    private final DbItfInstancesDao instancesDao;
    /**
     * Package-private mapper for the chain type, used by updateChain and getChainsByType.
     */
    Relation<NetIpFilterChain> relation = new Relation<>(NetIpFilterChain.class);

    @Override
    public void updateChain(NetIpFilterChain chain) {
        relation.save(dsConf, chain);
    }

    @Override
    public List<NetIpFilterChain> getChainsByType(NetEIpFilterAppType appType) {
        // The enum's code, not the enum itself, is bound to :appType.
        return relation.selectMany(dsConf, "where apptype = :appType", Map.of("appType", appType.getCode()));
    }

    @Override
    public void setChainLifeTime(NetEIpFilterAppType appType, Integer lifeTime, NetEIpProtocol protocol, Integer port) {
        Map<String, Object> params = new HashMap<>();
        // Both setters pass the INCOMING filter type; only the lifetime source differs between
        // them.
        params.put("filterType", NetEIpFilterType.INCOMING.getCode());
        params.put("appType", appType.getCode());
        params.put("lifeTime", lifeTime);
        params.put("protocol", protocol.getCode());
        params.put("port", port);
        callProcedure(params);
    }

    @Override
    public void setGlobal(NetEIpFilterAppType appType, NetEIpProtocol protocol, Integer port) {
        Map<String, Object> params = new HashMap<>();
        params.put("filterType", NetEIpFilterType.INCOMING.getCode());
        params.put("appType", appType.getCode());
        // Unlike setChainLifeTime, this always passes the fixed lifetime 180, whatever the caller
        // wants.
        params.put("lifeTime", 180);
        params.put("protocol", protocol.getCode());
        params.put("port", port);
        callProcedure(params);
    }

    private void callProcedure(Map<String, Object> params) {
        String dbProcedure = "select nnf_NET_GET_IP_FILTER_CHAIN(:nodeid, :filterType, :appType, :lifeTime, :protocol, :port)";
        // Writes nodeid into the map built by the caller, so that map must be mutable.
        // Optional.get throws NoSuchElementException when no instance is active, before the query
        // runs.
        params.put("nodeid", instancesDao.getActiveInstance().get().getId());
        // the procedure result is not needed, rows are ignored
        jdbc.query(dbProcedure, params, (RowCallbackHandler) rs -> {
        });
    }

}
