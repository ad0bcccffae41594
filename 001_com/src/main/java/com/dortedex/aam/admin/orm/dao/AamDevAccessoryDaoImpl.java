/*
 * Loads accessories with their device, state and zone binds through one deep Relation whose join
 * aliases match the hand-written DEEP_JOINS. Writes go through plain Relations for the accessory,
 * its binds, its controls and its state. Saving brings the stored bind rows in line with the
 * accessory's bind list, and deleting clears the dependent rows before the accessory row.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryStat;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import cz.nn.common.persistence.enums.HasCode;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamAccessoryType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class AamDevAccessoryDaoImpl implements AamDevAccessoryDao {

    /**
     * Left joins matching the aliases of relationDeep, so an accessory without device, state or
     * binds is still found.
     */
    private static final String DEEP_JOINS = "left join aam_dev ad on ad.id = ada.devid " +
            "left join aam_dev_accessory_stat adas on adas.accessoryid = ada.id " +
            "left join aam_zone_accessory aza on aza.accessoryid = ada.id " +
            "left join aam_zone az on az.id = aza.zoneid ";

    private final DSConf dsConf;

    /**
     * Null fields are left out of the insert, so table defaults fill them. This Relation loads no
     * joins and is used for writes only.
     */
    private final Relation<AamDevAccessory> relation = new Relation<>(AamDevAccessory.class).withAlias("ada")
            .withNonInsertableNulls();

    /**
     * Its aliases ad, adas, aza and az are the ones DEEP_JOINS declares, so changing either side
     * alone breaks the mapping.
     */
    private final Relation<AamDevAccessory> relationDeep = new Relation<>(AamDevAccessory.class).withAlias("ada")
            .withJoins(
                    new ToOnePrim<>(AamDev.class).withAlias("ad"),
                    new ToOne<>(AamDevAccessoryStat.class).withAlias("adas"),
                    new ToMany<>(AamZoneAccessory.class).withAlias("aza")
                            .withJoins(new ToOnePrim<>(AamZone.class).withAlias("az")));

    /**
     * Alias-less Relations for the dependent tables, used only by save and deleteById.
     */
    private final Relation<AamZoneAccessory> relationZoneAccessory = new Relation<>(AamZoneAccessory.class);
    private final Relation<AamDevAccessoryControl> relationControl = new Relation<>(AamDevAccessoryControl.class);
    private final Relation<AamDevAccessoryStat> relationStat = new Relation<>(AamDevAccessoryStat.class);

    public AamDevAccessoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public AamDevAccessory findById(Integer id) {
        return relationDeep.selectOne(dsConf, DEEP_JOINS + "where ada.id = :id", Map.of("id", id));
    }

    @Override
    public AamDevAccessory findByDevId(Integer devId) {
        // The subquery picks the device's lowest accessory id. When the device has no accessory it
        // yields null, ada.id = null matches nothing, and selectOne gets no row.
        return relationDeep.selectOne(dsConf, DEEP_JOINS +
                "where ada.id = (select min(x.id) from aam_dev_accessory x where x.devid = :devid)", Map.of("devid", devId));
    }

    @Override
    public List<AamDevAccessory> findAllByTypesAndAssigned(NetspkEAamAccessoryType[] types, Boolean assigned) {
        // Starting with "where true" lets each optional condition be appended with " and".
        StringBuilder where = new StringBuilder("where true");
        Map<String, Object> params = new HashMap<>();
        if (types != null && types.length > 0) {
            where.append(" and ada.type in (:types)");
            // Types are bound by their codes, and a null or empty array adds no type condition.
            params.put("types", Arrays.stream(types).map(HasCode::getCode).toList());
        }
        // The exists subquery checks binds separately from the left join, so the filter does not
        // drop bind rows from the loaded accessories. Example: assigned false with one type gives
        // "where true and ada.type in (:types) and not exists (...)".
        if (assigned != null) {
            where.append(assigned ? " and" : " and not");
            where.append(" exists (select 1 from aam_zone_accessory x where x.accessoryid = ada.id)");
        }
        return relationDeep.selectMany(dsConf, DEEP_JOINS + where + " order by ada.id", params);
    }

    @Override
    public void save(AamDevAccessory aamDevAccessory) {
        // The accessory is saved first, so a new one has its id before its binds are written.
        relation.save(dsConf, aamDevAccessory);
        List<AamZoneAccessory> zoneBinds = aamDevAccessory.getZoneBinds();
        // A null list leaves the stored binds untouched, whereas an empty list deletes them all.
        if (zoneBinds == null) {
            return;
        }
        // Stored binds missing from the list were removed by the caller; the rest are written,
        // new ones get the accessory's id.
        Set<Integer> keptIds = zoneBinds.stream().map(AamZoneAccessory::getId).filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Example: with stored binds 4, 5 and 6, a list holding bind 5 and one new bind without an
        // id deletes 4 and 6, updates 5 and inserts the new one.
        relationZoneAccessory.loadManyByFields(dsConf, Map.of("accessoryid", aamDevAccessory.getId())).stream()
                .filter(stored -> !keptIds.contains(stored.getId()))
                .forEach(stored -> relationZoneAccessory.deleteOneById(dsConf, stored.getId()));
        for (AamZoneAccessory zoneBind : zoneBinds) {
            // Set on every bind, including kept ones, so each bind written here points at this
            // accessory.
            zoneBind.setAccessoryid(aamDevAccessory.getId());
            relationZoneAccessory.save(dsConf, zoneBind);
        }
    }

    @Override
    public void deleteById(Integer id) {
        // Rows that refer to the accessory go first.
        relationZoneAccessory.deleteManyByFields(dsConf, Map.of("accessoryid", id));
        relationControl.deleteManyByFields(dsConf, Map.of("accessoryid", id));
        relationStat.deleteManyByFields(dsConf, Map.of("accessoryid", id));
        relation.deleteOneById(dsConf, id);
    }
}
