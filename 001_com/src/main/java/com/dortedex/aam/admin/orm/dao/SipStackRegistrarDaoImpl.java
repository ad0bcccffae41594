/*
 * Persists and queries SIP stack registrar rows through the mapper. Inserts and loads use a shared
 * Relation built withNonInsertableNulls, while update builds a fresh Relation
 * withNonUpdatableNulls on each call, so the two save paths handle null fields differently.
 * User-agent searches use case-insensitive substring matching on ua_name.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.common.spring.web.error.Validate;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class SipStackRegistrarDaoImpl implements SipStackRegistrarDao {

    private final DSConf dsConf;

    Relation<SipStackRegistrar> relation = new Relation<>(SipStackRegistrar.class).withNonInsertableNulls();

    public SipStackRegistrarDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public SipStackRegistrar save(SipStackRegistrar registrar) {
        relation.save(dsConf, registrar);
        // Returns the same object that was passed in, not a reloaded copy.
        return registrar;
    }

    @Override
    public void update(SipStackRegistrar registrar) {
        // Shadows the shared field so that this save uses the withNonUpdatableNulls setting
        // instead.
        Relation<SipStackRegistrar> relation = new Relation<>(SipStackRegistrar.class).withNonUpdatableNulls();
        relation.save(dsConf, registrar);
    }

    @Override
    public List<SipStackRegistrar> loadAll() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public SipStackRegistrar load(Integer id) {
        return relation.loadOneById(dsConf, id);
    }

    @Override
    public SipStackRegistrar loadByUserId(Integer userId) {
        // NeedOneUtil.getJustOne decides the result when zero or several rows share the userid.
        List<SipStackRegistrar> registrarList = relation.loadManyByFields(dsConf, Map.of(
                "userid", userId
        ));
        return NeedOneUtil.getJustOne(registrarList, SipStackRegistrar.class);
    }

    @Override
    public List<SipStackRegistrar> findByUserAgent(String uAgent) {
        // uAgent "phone" becomes "%phone%" and is matched with ilike, so any ua_name containing it
        // in any letter case matches. A null uAgent becomes the literal pattern "%null%".
        return relation.selectMany(dsConf, "where ua_name ilike :uAgent",
                Map.of("uAgent", "%" + uAgent + "%"));
    }

    @Override
    public List<SipStackRegistrar> findByUserAgentWithExcludes(String uAgent, List<Integer> excludeSipUserIds) {
        // Requires a non-empty exclude list before the query is built, since an empty NOT IN list
        // would not form valid SQL.
        Validate.notEmptyList(excludeSipUserIds, "excludeSipUserIds");

        uAgent = "%" + uAgent + "%";
        return relation.selectMany(dsConf,
                "where ua_name ilike :uAgent and userid NOT IN (:excludeSipUserIds) ",
                Map.of("uAgent", uAgent, "excludeSipUserIds", excludeSipUserIds)
        );
    }

    @Override
    public Optional<SipStackRegistrar> findById(Integer id) {
        // Optional-returning variant of load, for callers that must handle an id with no row.
        return relation.loadOneByIdOpt(dsConf, id);
    }

}
