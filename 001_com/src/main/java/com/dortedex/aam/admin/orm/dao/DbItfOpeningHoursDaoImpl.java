/*
 * Keeps opening hours with their items through three relations over one DSConf: one for the
 * opening hours row, one that joins the items for reads, and one for item rows. Saves write the
 * parent before its items, and deletes remove the items before the parent, so items point to a
 * parent row that exists when they are written or removed.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHours;
import com.dortedex.aam.admin.db.model.sub.DbItfOpeningHoursItems;

import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;

import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class DbItfOpeningHoursDaoImpl implements DbItfOpeningHoursDao {

    private final DSConf dsConf;

    private final Relation<DbItfOpeningHours> relation = new Relation<>(DbItfOpeningHours.class).withAlias("doh")
            .withNonInsertableNulls();

    private final Relation<DbItfOpeningHours> relationWithItems = new Relation<>(DbItfOpeningHours.class).withAlias("doh")
            .withJoins(new ToMany<>(DbItfOpeningHoursItems.class).withAlias("dohi"));

    private final Relation<DbItfOpeningHoursItems> relationItem = new Relation<>(DbItfOpeningHoursItems.class)
            .withNonInsertableNulls();

    public DbItfOpeningHoursDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public Optional<DbItfOpeningHours> getForProp(Integer propId) {
        // The left join keeps opening hours that have no items; ordering by doh.id and then
        // dohi.id makes findFirst pick the prop's opening hours with the lowest id and keeps its
        // items in id order.
        return relationWithItems.selectMany(dsConf,
                "left join db_itf_opening_hours_items dohi on dohi.openinghoursid = doh.id " +
                        "where doh.extid = :extid and doh.type = :type order by doh.id, dohi.id",
                Map.of("extid", propId, "type", DbitfESchedulerType.AAM_PROP.getCode())).stream().findFirst();
    }

    @Override
    public void save(DbItfOpeningHours dbItfOpeningHours) {
        relation.save(dsConf, dbItfOpeningHours);
        // Saved first, so new opening hours have their id for the items.
        for (DbItfOpeningHoursItems item : dbItfOpeningHours.getItems()) {
            item.setOpeninghoursid(dbItfOpeningHours.getId());
            relationItem.save(dsConf, item);
        }
    }

    @Override
    public void delete(DbItfOpeningHours dbItfOpeningHours) {
        // Items go first because they reference the parent row through openinghoursid.
        relationItem.deleteManyByFields(dsConf, Map.of("openinghoursid", dbItfOpeningHours.getId()));
        relation.deleteOneById(dsConf, dbItfOpeningHours.getId());
    }
}
