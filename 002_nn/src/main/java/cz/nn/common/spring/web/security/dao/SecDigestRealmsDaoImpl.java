/*
 * Looks up a digest realm by its name through the nnmapper Relation of SecDigestRealms.
 */
package cz.nn.common.spring.web.security.dao;

import cz.nn.common.basic.data.NeedOneUtil;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class SecDigestRealmsDaoImpl implements SecDigestRealmsDao {

    private final DSConf dsConf;

    private final Relation<SecDigestRealms> relation = new Relation<>(SecDigestRealms.class);

    public SecDigestRealmsDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public SecDigestRealms getByName(String realm) {
        // Filters on the realm field; an empty result becomes null, and what happens when several
        // rows match is left to NeedOneUtil.getOneOpt.
        return NeedOneUtil.getOneOpt(relation.loadManyByFields(dsConf, Map.of("realm", realm)), SecDigestRealms.class)
                .orElse(null);
    }
}
