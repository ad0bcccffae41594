/*
 * Loads every device screening statistic together with its device, the device's display record,
 * its sinks, and the zones those sinks belong to. It does this in one query. The join tree held in
 * the relation field and the SQL text in getAll must stay in step.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;

import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AamDevScreeningStatDaoImpl  implements AamDevScreeningStatDao {

    @Autowired
    private DSConf dsConf;
    /**
     * The aliases here (adss, ad, add, ads, azs, az) are the table aliases used in the SQL in
     * getAll. Renaming one side without the other breaks the mapping. The two ToMany levels mean a
     * single statistic can span several result rows: a device with two sinks, each in three zones,
     * produces six rows for one statistic.
     */
    private final Relation<AamDevScreeningStat> relation =
        new Relation<>(AamDevScreeningStat.class)
            .withAlias("adss")
            .withJoins(
                new ToOnePrim<>(AamDev.class)
                    .withAlias("ad")
                    .withJoins(
                        new ToOne<>(AamDisDev.class).withAlias("add"),
                        new ToMany<>(AamDevSink.class)
                            .withAlias("ads")
                            .withJoins(
                                new ToMany<>(AamZoneSink.class)
                                    .withAlias("azs")
                                    .withJoins(
                                        new ToOnePrim<>(AamZone.class).withAlias("az")
                                    )
                            )
                    )
            );

    @Override
    public List<AamDevScreeningStat> getAll() {
        // Every join is a left join and there is no where clause, so each statistic row is
        // returned even when it has no device, sink or zone. In that case the joined parts come
        // back empty.
        final String joinQuery = "left join aam_dev ad on ad.id = adss.devid left join aam_dis_dev add on add.stringid = ad.stringid left join aam_dev_sink ads on ads.devid = ad.id left join aam_zone_sink azs on azs.sinkid = ads.id left join aam_zone az on az.id = azs.zoneid ";
        return relation.selectMany(dsConf, joinQuery);
    }
}
