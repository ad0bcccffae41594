/*
 * Saves, deletes and queries exception records that tie a template and a zone to an exception
 * group. The plain relation handles writes and the exact template-and-zone query. The joined
 * relation also fills the zone, the template and the exception group with its items, using SQL
 * joins written to match its aliases.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamTmpl;
import com.dortedex.aam.admin.db.model.sub.AamTmplZoneException;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfExceptionGroup;
import com.dortedex.aam.admin.db.model.sub.DbItfExceptionItem;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamTmplZoneExceptionDaoImpl implements AamTmplZoneExceptionDao {

    /**
     * One key serves both queries, so each placeholder and its map entry stay in step.
     */
    private static final String TEMPLATE_ID = "templateId";

    private final DSConf dsConf;

    private final Relation<AamTmplZoneException> relation = new Relation<>(AamTmplZoneException.class)
            .withAlias("aetz");

    /**
     * The aliases az, at, dieg and diei must match the hand-written joins in
     * getByTemplateAndZoneJoined.
     */
    private final Relation<AamTmplZoneException> relationJoined =
            new Relation<>(AamTmplZoneException.class).withAlias("aetz")
                    .withJoins(
                            new ToOnePrim<>(AamZone.class).withAlias("az"),
                            new ToOnePrim<>(AamTmpl.class).withAlias("at"),
                            new ToOnePrim<>(DbItfExceptionGroup.class).withAlias("dieg")
                                    .withJoins(
                                            new ToMany(DbItfExceptionItem.class).withAlias("diei")
                                    )
                    );

    public AamTmplZoneExceptionDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public void save(AamTmplZoneException aamTmplZoneException) {
        relation.save(dsConf, aamTmplZoneException);
    }

    @Override
    public List<AamTmplZoneException> getByTemplateAndZone(long templateId, long zoneId) {
        // Matches both ids exactly and joins nothing, so related objects stay unfilled.
        return relation.selectMany(dsConf, " where aetz.templateId = :templateId and aetz.zoneId = :zoneId",
                Map.of(TEMPLATE_ID, templateId, "zoneId", zoneId));
    }

    @Override
    public List<AamTmplZoneException> getByTemplateAndZoneJoined(long templateId, Long zoneId) {
        String appendSql = " left join aam_zone az on az.id = aetz.zoneid " +
                " left join aam_tmpl at on at.id = aetz.templateid " +
                " left join db_itf_exception_group dieg on dieg.id = aetz.exceptiongroupid " +
                " left join db_itf_exception_item diei on diei.exceptiongroupid = dieg.id " +
                " where aetz.templateId = :templateId ";
        Map<String, Object> params = Map.of(TEMPLATE_ID, templateId);

        // A null zone id drops the zone filter. For example, templateId 5 with zoneId null binds
        // only templateId and returns the template's exceptions in every zone.
        if (zoneId != null) {
            appendSql += " and aetz.zoneId = :zoneId ";
            // Map.of returns an immutable map, so the map is rebuilt with both keys instead of
            // being extended.
            params = Map.of(TEMPLATE_ID, templateId, "zoneId", zoneId);
        }
        return relationJoined.selectMany(dsConf, appendSql, params);
    }

    @Override
    public void delete(Long id) {
        relation.deleteOneById(dsConf, id);
    }

}
