/*
 * Reads and writes device sink rows in two ways. The nnmapper relations and their join trees
 * handle entity loading and saving, while NamedParameterJdbcTemplate calls database functions that
 * return a default device id or sink zones. Most methods build a fresh relation per call, so each
 * query carries its own aliases and joins. saveAamDevSink relies on getDefaultDevId when the sink
 * arrives without a device id.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.handle.Handle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class AamDevSinkDaoImpl implements AamDevSinkDao {

    /**
     * Field-injected, while jdbc below comes through the Lombok-generated constructor because it
     * is final.
     */
    @Autowired
    private DSConf dsConf;

    private final NamedParameterJdbcTemplate jdbc;
    private final Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);


    @Override
    public Integer createDevSinkWithDefaults(Integer deviceId, Integer outputGain) {
        try (Handle handle = dsConf.createHandle()) {
            Map<String, Object> updateMap = new HashMap<>();
            updateMap.put("devid", deviceId);
            // Volume is put in the insert map only when a gain is given, so a null gain leaves the
            // column to its database default. For example, deviceId 5 with a null gain inserts
            // only devid=5, and the new id is read back from the returned id column.
            if (outputGain != null) {
                updateMap.put("volume", outputGain);
            }
            Map<String, Object> returned = RsCommand.insertAndGetDefaults(handle, "aam_dev_sink", updateMap, List.of("id"));
            return (Integer) returned.get("id");
        }
    }

    @Override
    public AamDevSink getAamDevSink(Integer sinkId) {
        var relation = new Relation<>(AamDevSink.class);
        return relation.loadOneById(dsConf, sinkId);
    }

    @Override
    public AamDevSink getAamDevSinkWithDev(Integer sinkId) {
        Relation<AamDevSink> relationJoined = new Relation<>(AamDevSink.class)
                .withAlias("s")
                .withJoins(
                        new ToOne<>(AamProp.class)
                                .withAlias("apds"),
                        new ToOnePrim<>(AamDev.class)
                                .withAlias("d")
                                .withJoins(
                                        new ToMany<>(AamDevSource.class)
                                                .withAlias("dsrc")
                                )
                );
        // The aam_prop join matches both the DEV_SINK type code and this sink's id, so only the
        // sink's own property row attaches. Device sources are a ToMany join, so a device with
        // several sources yields several rows for the one sink.
        return relationJoined.selectOne(
                dsConf,
                " left join aam_prop apds on apds.objecttype = "+ NetspkEAamPropType.DEV_SINK.getCode()+" and apds.objectid = s.id "
                        + " left join aam_dev d on d.id = s.devid "
                        + " left join aam_dev_source dsrc on dsrc.devid = d.id "
                        + " where s.id = :sinkId",
                Map.of("sinkId", sinkId)
        );
    }

    @Override
    public Optional<AamDevSink> getAamDevSinkWithSource(Integer sinkId) {
        var relation = new Relation<>(AamDevSink.class)
            .withAlias("adsi")
            .withJoins(
                new ToOne<>(AamProp.class)
                    .withAlias("ap")
                    .withJoins(
                        new ToOne<>(AamPropSource.class)
                            .withAlias("aps")
                            .withJoins(
                            new ToOnePrim<>(AamDevSource.class)
                                .withAlias("ads")
                            )
                    )
            );

        // The last join is an inner join, while the others are left joins. A sink with no
        // property, no property source, or no source of the required type therefore produces no
        // row, and the Optional comes back empty.
        String joinQuery = "left join aam_prop ap on ap.objectid = adsi.id and ap.objecttype = 3" +
                " left join aam_prop_source aps on aps.propid = ap.id" +
                " join aam_dev_source ads on ads.id = aps.sourceid and ads.type = 41" +
                " where adsi.id = :sinkId";
        return relation.selectOneOpt(dsConf, joinQuery, Map.of("sinkId", sinkId));
    }

    @Override
    public AamDevSink updateAamDevSink(AamDevSink aamDevSink) {
        // Uses the same withNonUpdatableNulls setting as the display profile save. The passed
        // instance itself is returned.
        var relation = new Relation<>(AamDevSink.class).withNonUpdatableNulls();
        relation.save(dsConf, aamDevSink);
        return aamDevSink;
    }

    @Override
    public List<AamDevSink> listByDevId(Integer devId) {
        var relation = new Relation<>(AamDevSink.class);
        return relation.loadManyByFields(dsConf, Map.of("devid",devId));
    }

    @Override
    public AamDevSink getByDevId(Integer devId) {
        var relation = new Relation<>(AamDevSink.class);
        // Takes the first sink the loader returns. With no sink for the device, List.get(0) throws
        // IndexOutOfBoundsException instead of returning null.
        return relation.loadManyByFields(dsConf, Map.of("devid",devId)).get(0);
    }

    @Override
    public AamDevSink saveAamDevSink(AamDevSink aamDevSink) {
        Relation<AamDevSink> relation = new Relation<>(AamDevSink.class).withNonInsertableNulls();
        // Fills a missing devid from the database default before saving. This changes the caller's
        // object, which is also what gets returned.
        if (aamDevSink.getDevid() == null) {
            aamDevSink.setDevid(getDefaultDevId());
        }
        relation.save(dsConf, aamDevSink);
        return aamDevSink;
    }

    @Override
    public Integer getDefaultDevId() {
        final String sql = "SELECT nnf_aam_get_default_dev_id() id";
        // Passes getId as a ResultSetExtractor, so the whole result set is handed to it once.
        return jdbc.query(sql, this::getId);
    }

    @Override
    public List<AamDevSink> getAll() {
        Relation<AamDevSink> relation = new Relation<>(AamDevSink.class);
        return relation.loadManyAll(dsConf);
    }

    /**
     * Walks all rows and keeps the last id. It returns null only when there are no rows; a SQL
     * NULL in a row becomes 0, because ResultSet.getInt returns 0 for NULL.
     */
    private Integer getId(ResultSet rs) throws SQLException {
        Integer result = null;
        while (rs.next()) {
            result = rs.getInt("id");
        }
        return result;
    }

    /**
     * Row mapper for getZonesBySink. Unlike getId, it checks wasNull so that a NULL result stays
     * null instead of becoming 0.
     */
    private static Integer mapSink(ResultSet rs, int rowNum) throws SQLException {
        Integer sinkId = rs.getInt("sinkid");
        if (rs.wasNull()) {
            sinkId = null; // Explicitně nastaví hodnotu na null, pokud DB vrátí `NULL`
        }
        return sinkId;
    }

    @Override
    public List<Integer> getZonesBySink(Integer sinkId) {
        // The function result is aliased sinkid so that mapSink can read it. The list holds one
        // entry per row the call yields, and an entry may be null.
        String sqlZone = "select nnf_AAM_GET_SINK_CONTENT_ZONE_Q1(:sinkId) as sinkid";
        Map<String, Integer> paramsZone = Map.of("sinkId", sinkId);
        return jdbc.query(sqlZone, paramsZone, AamDevSinkDaoImpl::mapSink);
    }

    @Override
    public Optional<AamDevSink> getByIdOptional(Integer streamid) {
        Relation<AamDevSink> relationJoined = new Relation<>(AamDevSink.class)
            .withAlias("s")
            .withJoins(
                new ToOnePrim<>(AamDev.class)
                    .withAlias("d")
            );
        // The streamid argument is bound as the sinkId parameter and matched against the sink id.
        // The device is attached through a left join, so a sink whose device row is missing still
        // comes back.
        return relationJoined.selectOneOpt(
            dsConf,
            " left join aam_dev d on d.id = s.devid "
                + " where s.id = :sinkId",
            Map.of("sinkId", streamid)
        );
    }
}
