/*
 * Persists role assignments with one Relation aliased srm, the alias that the role query's
 * fragment refers to.
 */
package com.dortedex.aam.admin.orm.dao;

import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SecRoleMapsDaoImpl implements SecRoleMapsDao {

    private final DSConf dsConf;

    private final Relation<SecRoleMaps> relation = new Relation<>(SecRoleMaps.class).withAlias("srm")
            .withNonInsertableNulls();

    public SecRoleMapsDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<SecRoleMaps> getByRole(Integer roleId) {
        // Results come in id order; Map.of throws NullPointerException for a null roleId before
        // any query runs.
        return relation.selectMany(dsConf, "where srm.roleid = :roleid order by srm.id", Map.of("roleid", roleId));
    }

    @Override
    public void save(SecRoleMaps secRoleMaps) {
        relation.save(dsConf, secRoleMaps);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
