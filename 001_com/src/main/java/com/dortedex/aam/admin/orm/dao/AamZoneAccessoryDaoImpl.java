/*
 * Implements zone-accessory binds with three relations over one DSConf. A bare one handles save
 * and delete. A second nests the accessory with its device and state for zone lookups. A third
 * attaches the zone for accessory lookups. Each read pairs a relation with hand-written join text
 * whose aliases must match that relation's.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryStat;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneAccessory;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AamZoneAccessoryDaoImpl implements AamZoneAccessoryDao {

    private final DSConf dsConf;

    private final Relation<AamZoneAccessory> relation = new Relation<>(AamZoneAccessory.class).withAlias("aza");

    /**
     * The aliases aza, ada, ad and adas are the ones getByZone's joins use; the device and the
     * state are nested under the accessory, not under the bind.
     */
    private final Relation<AamZoneAccessory> relationWithAccessory = new Relation<>(AamZoneAccessory.class).withAlias("aza")
            .withJoins(new ToOnePrim<>(AamDevAccessory.class).withAlias("ada")
                    .withJoins(
                            new ToOnePrim<>(AamDev.class).withAlias("ad"),
                            new ToOne<>(AamDevAccessoryStat.class).withAlias("adas")));

    private final Relation<AamZoneAccessory> relationWithZone = new Relation<>(AamZoneAccessory.class).withAlias("aza")
            .withJoins(new ToOnePrim<>(AamZone.class).withAlias("az"));

    public AamZoneAccessoryDaoImpl(DSConf dsConf) {
        this.dsConf = dsConf;
    }

    @Override
    public List<AamZoneAccessory> getByZone(Integer zoneId) {
        // The inner join on the accessory drops binds whose accessory row does not exist, while
        // the left joins keep accessories that lack a device or state row.
        return relationWithAccessory.selectMany(dsConf,
                "join aam_dev_accessory ada on ada.id = aza.accessoryid " +
                        "left join aam_dev ad on ad.id = ada.devid " +
                        "left join aam_dev_accessory_stat adas on adas.accessoryid = ada.id " +
                        "where aza.zoneid = :zoneid order by aza.id",
                Map.of("zoneid", zoneId));
    }

    @Override
    public List<AamZoneAccessory> listByAccessoryIds(List<Integer> accessoryIds) {
        // An empty id list returns early because an in clause with no values is not valid SQL; the
        // caller gets a new, mutable list.
        if (accessoryIds.isEmpty()) {
            return new ArrayList<>();
        }
        return relationWithZone.selectMany(dsConf,
                "join aam_zone az on az.id = aza.zoneid where aza.accessoryid in (:accessoryids) order by aza.id",
                Map.of("accessoryids", accessoryIds));
    }

    @Override
    public void save(AamZoneAccessory aamZoneAccessory) {
        relation.save(dsConf, aamZoneAccessory);
    }

    @Override
    public void delete(Integer id) {
        relation.deleteOneById(dsConf, id);
    }
}
