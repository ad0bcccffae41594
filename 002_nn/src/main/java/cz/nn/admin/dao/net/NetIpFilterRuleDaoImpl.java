/*
 * Implements rule access by mixing the Relation mapper, used for reads and deletes, with raw SQL
 * through NamedParameterJdbcTemplate, used for creation and lock state. Creation calls a database
 * function with the active instance's id as the node id and reads back the returned id. Lock and
 * unlock write the special timestamp literals 'infinity' and '-infinity' into expirytime.
 */
package cz.nn.admin.dao.net;

import cz.nn.admin.dao.dbitf.DbItfInstancesDao;
import cz.nn.admin.model.sub.NetIpFilterChain;
import cz.nn.admin.model.sub.NetIpFilterRule;
import cz.nn.common.enums.NetEIpFilterAppType;
import cz.nn.common.enums.NetEIpFilterPolicy;
import cz.nn.common.enums.NetEIpFilterType;
import cz.nn.common.enums.NetEIpProtocol;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOnePrim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class NetIpFilterRuleDaoImpl implements NetIpFilterRuleDao {
    /**
     * The alias nifr must match the alias written into the SQL of getAll.
     */
    Relation<NetIpFilterRule> relation = new Relation<>(NetIpFilterRule.class).withNonInsertableNulls().withAlias("nifr");
    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;
    private final DbItfInstancesDao instancesDao;

    @Override
    public List<NetIpFilterRule> getAll() {
        // The left join keeps rules whose chainid has no matching chain. The where clause drops
        // every rule with a null source address, so null-address rules that findRuleBy can return
        // never appear here.
        return relation.withJoins(new ToOnePrim(NetIpFilterChain.class).withAlias("nifc")).selectMany(dsConf, " left join net_ip_filter_chain nifc on nifc.id = nifr.chainid where nifr.srcipaddr is not null");
    }

    @Override
    public Integer createRule(NetEIpFilterAppType appType, NetEIpFilterPolicy filterPolicy, NetEIpProtocol protocol, String ipAddr, Integer port, boolean temporary) {
        // The literals 32, 0, null and 0 are the same for every rule; only the named parameters
        // vary per call.
        String dbProcedure = "select nnf_NET_INSERT_IP_FILTER_RULE(:nodeid, :filterType, :appType, :temporary, :filterPolicy, :protocol, :ipAddr, 32, 0, null, 0, :port)";
        Map<String, Object> params = new HashMap<>();
        params.put("filterType", NetEIpFilterType.INCOMING.getCode());
        params.put("appType", appType.getCode());
        params.put("temporary", temporary);
        params.put("filterPolicy", filterPolicy.getCode());
        params.put("protocol", protocol.getCode());
        params.put("ipAddr", ipAddr);
        params.put("port", port);
        // Optional.get throws NoSuchElementException if no instance is active, so no rule is
        // created in that case.
        params.put("nodeid", instancesDao.getActiveInstance().get().getId());
        return jdbc.query(dbProcedure, params, (ResultSetExtractor<Integer>) this::getId);
    }

    /**
     * Keeps the value of the last row, which is normally the only one. Returns null when the
     * function yields no rows, and getInt turns a SQL NULL into 0.
     */
    private Integer getId(ResultSet rs) throws SQLException {
        Integer result = null;
        while (rs.next()) {
            result = rs.getInt("nnf_NET_INSERT_IP_FILTER_RULE");
        }
        return result;
    }

    @Override
    public void delete(int id) {
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public Optional<NetIpFilterRule> findRuleBy(String srcIpAddr, int srcIpPrefixLen, int dstPort) {
        Map<String, Object> params = new HashMap<>();
        params.put("srcIpPrefixLen", srcIpPrefixLen);
        params.put("dstPort", dstPort);
        String appendSql;
        // A null address needs "is null" because "= null" never matches in SQL; in that case the
        // srcIpAddr parameter is left out of the map.
        if (srcIpAddr == null) {
            appendSql = "where srcipaddr is null and srcipprefixlength = :srcIpPrefixLen and dstport = :dstPort";
        } else {
            params.put("srcIpAddr", srcIpAddr);
            appendSql = "where srcipaddr = :srcIpAddr and srcipprefixlength = :srcIpPrefixLen and dstport = :dstPort";
        }
        return relation.selectOneOpt(dsConf, appendSql, params);
    }

    @Override
    public Optional<NetIpFilterRule> findRuleById(Integer ruleId) {
        return relation.loadOneByIdOpt(dsConf, ruleId);
    }

    @Override
    public void lockRule(Integer ruleId) {
        // 'infinity' compares later than any timestamp, so the rule's expiry never passes. An
        // unknown id updates zero rows without an error.
        String updateSql = "update net_ip_filter_rule set expirytime='infinity' where id = :ruleId";
        jdbc.update(updateSql, Map.of("ruleId", ruleId));
    }

    @Override
    public void unLockRule(Integer ruleId) {
        // '-infinity' compares earlier than any timestamp, so after this update the expiry time
        // already lies in the past.
        String updateSql = "update net_ip_filter_rule set expirytime='-infinity' where id = :ruleId";
        jdbc.update(updateSql, Map.of("ruleId", ruleId));
    }

    @Override
    public void deleteByPorts(List<Integer> ports) {
        // Runs one delete per port. An empty list issues no statement, and a duplicate port just
        // repeats a delete.
        ports.forEach(port -> relation.deleteManyByFields(dsConf, Map.of("dstport", port)));
    }
}
