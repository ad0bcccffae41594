/*
 * Reads and writes SIP stack user rows through the mapper. Simple operations use a shared Relation
 * on the injected DSConf. The join queries build their own aliased Relation, whose ToOne joins
 * must line up with the left joins written in raw SQL. Security users are matched by owner type
 * SIP_STACK_USER and owner id. Registrar rows count only when validto is after a fixed early
 * cutoff and their balancer is listed in db_itf_active_instances.
 */
package com.dortedex.aam.admin.orm.dao.telephony;

import com.dortedex.aam.admin.db.model.sub.CctStations;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.netspeaker.common.gen.enums.SipStackEUserType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOne;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class SipStackUsersDaoImpl implements SipStackUsersDao {
    private final DSConf dsConf;

    Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class)
            .withNonInsertableNulls();

    public SipStackUsersDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(SipStackUsers sipStackUsers) {
        relation.save(dsConf, sipStackUsers);
    }

    @Override
    public SipStackUsers load(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public SipStackUsers loadWithSecUser(Integer id) {
        // A local Relation aliased ssu with a ToOne join aliased su, so the joined sec_users
        // columns map onto each result. Both aliases must match the SQL below.
        Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class)
                .withAlias("ssu")
                .withJoins(new ToOne<>(SecUsers.class)
                        .withAlias("su"));
        // The query has no WHERE clause, so every SIP user is loaded with its security user and
        // the id is matched in memory. Returns null when no row has that id.
        return relation.selectMany(dsConf, "left join sec_users su on (su.owner_type=:ownerType " +
                "and su.owner_id=ssu.id) ",
                Map.of("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode())).
                stream().filter(ssu -> Objects.equals(ssu.getId(), id)).findFirst().orElse(null);
    }

    @Override
    public List<SipStackUsers> loadByVirtaddr(Integer sipPortId) {
        return relation.loadManyByFields(dsConf, Map.of("port", sipPortId));
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }


    @Override
    public List<SipStackUsers> loadWithStations(Integer virtaddr) {
        // Three ToOne joins aliased su, ccs and ssr, each paired by alias with a left join in the
        // SQL. The left joins keep users that lack a security user, a station or a live
        // registration.
        Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class)
                .withAlias("ssu")
                .withJoins(new ToOne<>(SecUsers.class)
                                .withAlias("su"),
                        new ToOne<>(CctStations.class)
                                .withAlias("ccs"),
                        new ToOne<>(SipStackRegistrar.class)
                                .withAlias("ssr"));

        // A registrar row joins only when validto is past the fixed cutoff and its balancerid
        // appears in db_itf_active_instances. Otherwise that part stays empty. Rows are filtered
        // on ssu.port even though the parameter is named virtaddr.
        List<SipStackUsers> list = relation.
                selectMany(dsConf, "left join sec_users su on (su.owner_type=:ownerType " +
                        "and su.owner_id=ssu.id) left join cct_stations ccs on ccs.owner_terminalid=ssu.id" +
                        " left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000'" +
                        " and ssr.balancerid in (select id from db_itf_active_instances)) where ssu.port=:port",
                        Map.of("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode(), "port", virtaddr));

        return list;
    }

    @Override
    public SipStackUsers loadWithStationsById(Integer terminalId) {
        Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class)
                .withAlias("ssu")
                .withJoins(
                        new ToOne<>(SecUsers.class)
                                .withAlias("su"),
                        new ToOne<>(CctStations.class)
                                .withAlias("ccs"),
                        new ToOne<>(SipStackRegistrar.class)
                                .withAlias("ssr"));

        // Same joins and registrar conditions as loadWithStations, but restricted to one user by
        // ssu.id.
        List<SipStackUsers> list = relation.
                selectMany(dsConf, "left join sec_users su on (su.owner_type=:ownerType " +
                                "and su.owner_id=ssu.id) left join cct_stations ccs on ccs.owner_terminalid=ssu.id" +
                                " left join sip_stack_registrar ssr on (ssr.userid=ssu.id" +
                                " and ssr.validto > '1601-01-01 00:00:00.000000'" +
                                " and ssr.balancerid in (select id from db_itf_active_instances)) where ssu.id=:id",
                        Map.of("ownerType", SecEUserOwnerType.SIP_STACK_USER.getCode(), "id", terminalId));
        // The SQL can yield several rows for one user when several stations or registrar rows
        // match. NeedOneUtil.getJustOne reduces the list to the single user returned.
        return NeedOneUtil.getJustOne(list, SipStackUsers.class);
    }

    @Override
    public List<SipStackUsers> loadClients() {
        Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class);

        // Returns users whose type column equals the AOR code. A fresh unaliased Relation is used,
        // so the column name stays unqualified.
        return relation.selectMany(dsConf, "where type = :type", Map.of("type", SipStackEUserType.AOR.getCode()));
    }

    @Override
    public boolean checkUserinfoExists(String userinfo) {
        // The SQL is concatenated only from constants, and the userinfo value is bound as the
        // named parameter.
        String sql = "select count(1) from " + "sip_stack_users" + " where " + "userinfo" + " = :" + "userinfo";
        Map<String, Object> params = Map.of("userinfo", userinfo);

        // Any count above zero, including duplicates, gives true; only a count of zero gives
        // false.
        return RsCommand.selectOneScalar(dsConf, Long.class, sql, params) != 0;
    }

    @Override
    public List<SipStackUsers> listByIds(Set<Integer> ids) {
        // The whole set is bound to the IN list, and no ORDER BY is given, so result order is not
        // fixed here.
        return relation.selectMany(dsConf, " where id in (:ids)", Map.of("ids", ids));
    }
    @Override
    public Optional<SipStackUsers> findById(Integer id) {
        Relation<SipStackUsers> relation = new Relation<>(SipStackUsers.class);
        // Unlike load, this returns an Optional built from a WHERE on id, using a fresh unaliased
        // Relation instead of the shared one.
        return relation.selectOneOpt(dsConf, " where id = :id", Map.of("id", id));
    }

}
