/*
 * Queries router numbers through a Relation aliased crn, and the numeric maximum through a scalar
 * SQL query. Lookups that may match several rows are ordered by id and keep the first.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class CctRouterNumberDaoImpl implements CctRouterNumberDao {

    private final DSConf dsConf;

    private final Relation<CctRoutersNumber> relation = new Relation<>(CctRoutersNumber.class).withAlias("crn");

    public CctRouterNumberDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Integer findTopPhoneNumber() {
        // Only numbers of at most 9 digits are read, so the value fits an int.
        return RsCommand.selectOneScalar(dsConf, Integer.class,
                "select max(cast(prefixnum as integer)) from cct_routers_number where prefixnum ~ '^[0-9]{1,9}$'", Map.of());
    }

    @Override
    public CctRoutersNumber findByPhoneNumber(String phoneNumber) {
        return relation.selectMany(dsConf, "where crn.prefixnum = :prefixnum order by crn.id", Map.of("prefixnum", phoneNumber))
                .stream().findFirst().orElse(null);
    }

    @Override
    public CctRoutersNumber findByUserId(Integer userId) {
        // Map.of rejects a null user id with NullPointerException.
        return relation.selectMany(dsConf, "where crn.dest_id = :destId and crn.dest_type = :destType order by crn.id",
                Map.of("destId", userId, "destType", CcEDestType.USER.getCode())).stream().findFirst().orElse(null);
    }

    @Override
    public List<String> findAllNumbers() {
        // Ordering is by text, so 10 comes before 9.
        return relation.selectMany(dsConf, "order by crn.prefixnum").stream().map(CctRoutersNumber::getPrefixnum).toList();
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
