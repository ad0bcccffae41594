/*
 * Loads AamSession rows together with their device source, that source's category and linked
 * properties, and the session's own property, by appending hand-written join SQL to a shared
 * mapped Relation whose aliases mirror those joins. Every joined query starts from the fixed
 * temporary-type parameter and adds its own filter. Lookups by property and source, and saves, use
 * join-free Relation instances; the zone-id function and the zone-sink pairs go through the plain
 * NamedParameterJdbcTemplate. The paging queries return sessions whose property points at a paging
 * zone, or zone and sink id pairs for a source, with the SQL chosen by source type.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSession;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.util.AamTemporaryUtil;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSessionOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneSubtype;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOnePrim;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class AamSessionDaoImpl implements AamSessionDao {

    /**
     * Join clause for getAll; get, listByIds, findById and getByOwnerTypeAndId repeat the same
     * text with a where clause added, so a change to the joins must be made in all five places.
     * Each alias mapped by relation (ads, ac, ap, aps, apsp) must match the alias used here, and
     * the aam_temporary join only takes rows whose object type is among those bound as
     * temporaryTypes.
     */
    private static final String APPEND_SQL = "left join aam_dev_source ads on ass.sourceid=ads.id " +
            "left join aam_temporary at on at.objectid=ads.id and at.objecttype in (:temporaryTypes)" +
            "left join aam_category ac on ads.categoryid=ac.id " +
            "left join aam_prop ap on ass.propid=ap.id " +
            "left join aam_prop_source aps on aps.sourceid=ads.id " +
            "left join aam_prop apsp on aps.propid=apsp.id";
    /**
     * Built with Map.of, so it is immutable; every method that needs more parameters copies it
     * into a HashMap first, because a put on this map would throw UnsupportedOperationException.
     */
    private static final Map<String, Object> APPEND_SQL_PARAMS = Map.of("temporaryTypes", AamTemporaryUtil.DEV_SOURCE_TYPES);

    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;

    /**
     * Mapping tree for the joined queries: the session (ass) has one device source (ads), which
     * has one category (ac) and many property-source links (aps), each with one property (apsp).
     * The session also has its own property (ap), so AamProp is mapped twice, under ap and under
     * apsp.
     */
    private final Relation<AamSession> relation = new Relation<>(AamSession.class)
            .withAlias("ass")
            .withJoins(
                    new ToOnePrim<>(AamDevSource.class).withAlias("ads").withJoins(
                            new ToOnePrim<>(AamCategory.class).withAlias("ac"),
                            new ToMany<>(AamPropSource.class).withAlias("aps").withJoins(
                                    new ToOnePrim<>(AamProp.class).withAlias("apsp")
                            )
                    ),
                    new ToOnePrim<>(AamProp.class).withAlias("ap")
            );

    public AamSessionDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
    }

    @Override
    public List<AamSession> getAll() {
        return relation.selectMany(dsConf, APPEND_SQL, APPEND_SQL_PARAMS);
    }

    @Override
    public AamSession get(Integer id) {
        String appendSql = "left join aam_dev_source ads on ass.sourceid=ads.id " +
                "left join aam_temporary at on at.objectid=ads.id and at.objecttype in (:temporaryTypes)" +
                "left join aam_category ac on ads.categoryid=ac.id " +
                "left join aam_prop ap on ass.propid=ap.id " +
                "left join aam_prop_source aps on aps.sourceid=ads.id " +
                "left join aam_prop apsp on aps.propid=apsp.id " +
                "where ass.id=:sessionId";
        Map<String, Object> params = new HashMap<>(APPEND_SQL_PARAMS);
        params.put("sessionId", id);
        // Same query as findById, but returned through selectOne instead of an Optional.
        return relation.selectOne(dsConf, appendSql, params);
    }

    @Override
    public List<AamSession> listByIds(Collection<Integer> ids) {
        String appendSql = "left join aam_dev_source ads on ass.sourceid=ads.id " +
                "left join aam_temporary at on at.objectid=ads.id and at.objecttype in (:temporaryTypes)" +
                "left join aam_category ac on ads.categoryid=ac.id " +
                "left join aam_prop ap on ass.propid=ap.id " +
                "left join aam_prop_source aps on aps.sourceid=ads.id " +
                "left join aam_prop apsp on aps.propid=apsp.id " +
                "where ass.id in (:sessionIds)";

        Map<String, Object> params = new HashMap<>(APPEND_SQL_PARAMS);
        // The whole collection is bound as one value to :sessionIds in the in clause.
        params.put("sessionIds", ids);
        return relation.selectMany(dsConf, appendSql, params);
    }

    @Override
    public AamSession getByPropAndDevsrc(Integer propId, Integer devSourceId) {
        // Uses a Relation without alias or joins and filters by column values through
        // loadManyByFields instead of appended SQL.
        Relation<AamSession> smallRelation = new Relation<>(AamSession.class);
        Map<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("propid", propId);
        // With a null devSourceId the source filter is dropped, so any session of the property
        // matches; e.g. propId 5 with sessions on sources 2 and 3 returns whichever of them comes
        // first in the loaded list.
        if (devSourceId != null) {
            fieldMap.put("sourceid", devSourceId);
        }
        List<AamSession> aamSessions = smallRelation.loadManyByFields(dsConf, fieldMap);
        // No match is reported as an AxisErrorException with HTTP 404 and code
        // AXIS_AAM_SESSION_NOT_FOUND, carrying both ids as message arguments, so this method never
        // returns null.
        if (aamSessions.isEmpty()) {
            throw new AxisErrorException(
                    ExceptionCodesUtils.prepareAxisErrorResponse(
                            SourceExceptionCodes.AXIS_AAM_SESSION_NOT_FOUND,
                            HttpStatus.NOT_FOUND.value(),
                            new Object[]{propId, devSourceId}
                    )
            );
        }
        return aamSessions.get(0);
    }

    /**
     * Row mapper for the zone function: getInt yields 0 for SQL NULL, so wasNull turns that case
     * back into null and a missing zone stays distinct from zone 0.
     */
    private static Integer mapZone(ResultSet rs, int rowNum) throws SQLException {
        Integer zoneId = rs.getInt("zoneid");
        if (rs.wasNull()) {
            zoneId = null;
        }
        return zoneId;
    }

    @Override
    public List<Integer> getSessionsZones(Integer propId, Integer sourceId) {
        // Passes the source id first and the property id second to the database function; its
        // single result column is aliased zoneid so mapZone can read it.
        String sqlZone = "select nnf_AAM_GET_SOURCE_ZONE_Q1(:sourceId,:propId) as zoneid";
        // Map.of rejects null values, so both ids must be non-null or a NullPointerException is
        // thrown before the query runs.
        Map<String, Integer> paramsZone = Map.of(
                "propId", propId,
                "sourceId", sourceId
        );
        return jdbc.query(sqlZone, paramsZone, AamSessionDaoImpl::mapZone);
    }

    @Override
    public void save(AamSession aamSession) {
        // Saves through a new Relation with no alias or joins rather than through the joined
        // relation.
        Relation<AamSession> simpleRelation = new Relation<>(AamSession.class);
        simpleRelation.save(dsConf, aamSession);
    }

    @Override
    public Optional<AamSession> findById(Integer id) {
        String appendSql = "left join aam_dev_source ads on ass.sourceid=ads.id " +
                "left join aam_temporary at on at.objectid=ads.id and at.objecttype in (:temporaryTypes)" +
                "left join aam_category ac on ads.categoryid=ac.id " +
                "left join aam_prop ap on ass.propid=ap.id " +
                "left join aam_prop_source aps on aps.sourceid=ads.id " +
                "left join aam_prop apsp on aps.propid=apsp.id " +
                "where ass.id=:sessionId";
        Map<String, Object> params = new HashMap<>(APPEND_SQL_PARAMS);
        params.put("sessionId", id);
        return relation.selectOneOpt(dsConf, appendSql, params);
    }

    @Override
    public List<AamSession> getByOwnerTypeAndId(Integer secUserId, NetspkEAamSessionOwnerType netspkEAamSessionOwnerType) {
        String appendSql = "left join aam_dev_source ads on ass.sourceid=ads.id " +
                "left join aam_temporary at on at.objectid=ads.id and at.objecttype in (:temporaryTypes)" +
                "left join aam_category ac on ads.categoryid=ac.id " +
                "left join aam_prop ap on ass.propid=ap.id " +
                "left join aam_prop_source aps on aps.sourceid=ads.id " +
                "left join aam_prop apsp on aps.propid=apsp.id " +
                "where ass.ownerid=:ownerId and ass.ownertype=:ownerType";
        Map<String, Object> params = new HashMap<>(APPEND_SQL_PARAMS);
        params.put("ownerId", secUserId);
        // The owner type column holds the enum's code, so getCode is bound rather than the enum
        // itself.
        params.put("ownerType", netspkEAamSessionOwnerType.getCode());
        return relation.selectMany(dsConf, appendSql, params);
    }

    @Override
    public List<AamSession> getSessionsWithPagingZones() {
        // Separate mapping tree: session (ass) to its property (ap) to the zone (az) that property
        // points at; the device-source joins of relation are not loaded here.
        Relation<AamSession> relationWithZone = new Relation<>(AamSession.class).withAlias("ass")
                .withJoins(
                        new ToOnePrim<>(AamProp.class).withAlias("ap").withJoins(
                                new ToOnePrim<>(AamZone.class).withAlias("az")
                        )
                );
        // The zone join only matches when the property's object type is the zone code, and the
        // filter on az.subtype drops every session whose property is not a zone or whose zone is
        // not one of the three paging subtypes, because a null subtype never satisfies in.
        String appendSql = """
                    left join aam_prop ap on ap.id = ass.propid
                    left join aam_zone az on az.id = ap.objectid and ap.objecttype = :objectType
                    where az.subtype in (:pagingSubtypes)
                """;
        return relationWithZone.selectMany(
                dsConf,
                appendSql,
                Map.of("objectType", NetspkEAamPropType.ZONE.getCode(),
                        "pagingSubtypes", List.of(
                                NetspkEAamZoneSubtype.PAGING_ONEWAY.getCode(),
                                NetspkEAamZoneSubtype.PAGING_TWOWAY.getCode(),
                                NetspkEAamZoneSubtype.PAGING_FILE.getCode()
                        )
                                )
        );
    }

    @Override
    public List<List<Integer>> getSessionsZonesSinks(Integer sourceId, NetspkEAamSourceType sourceType) {
        String query = "";
        // Two-way paging: follows the session's source only if its type is PAGING_2WAY, takes its
        // linked properties that point at device sinks, and returns each zone-sink pair for those
        // sinks whose zone is physical. Enum codes are concatenated into the SQL; only sourceId is
        // a bound parameter.
        if (sourceType.equals(NetspkEAamSourceType.PAGING_2WAY)) {
            query = "select azs.zoneid, azs.sinkid " +
                    "from aam_session ass " +
                    "left join aam_dev_source ads on ads.id=ass.sourceid and ads.type=" + NetspkEAamSourceType.PAGING_2WAY.getCode() + " " +
                    "left join aam_prop_source aps on aps.sourceid=ads.id " +
                    "left join aam_prop ap on ap.id=aps.propid and ap.objecttype=" + NetspkEAamPropType.DEV_SINK.getCode() + " " +
                    "join aam_zone_sink azs on azs.sinkid=ap.objectid " +
                    "join aam_zone az on az.id = azs.zoneid and az.type=" + NetspkEAamZoneType.PHYSICAL.getCode() + " " +
                    "where ass.sourceid=:sourceId";
        } else if (sourceType.equals(NetspkEAamSourceType.PAGING)) {
            // One-way paging: the subquery finds the sink of the zones reached through zone-type
            // properties of the source's sessions, and the outer query returns every physical zone
            // containing that sink. The subquery is compared with =, so it must yield at most one
            // sinkid.
            query = "select azs2.zoneid, azs2.sinkid " +
                    "from aam_zone_sink azs2 " +
                    "join aam_zone az2 on az2.id = azs2.zoneid and az2.type=" + NetspkEAamZoneType.PHYSICAL.getCode() + " " +
                    "where azs2.sinkid = (" +
                    "    select azs.sinkid " +
                    "from aam_session ass" +
                    "    left join aam_dev_source ads on ads.id=ass.sourceid and ads.type=" + NetspkEAamSourceType.PAGING.getCode() +
                    "    left join aam_prop_source aps on aps.sourceid=ads.id" +
                    "    left join aam_prop ap on ap.id=aps.propid and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode() +
                    "    left join aam_zone az on az.id=ap.objectid" +
                    "    join aam_zone_sink azs on azs.zoneid=az.id" +
                    "    where ass.sourceid=:sourceId) ";
        }

        // Each row becomes a two-element list through mapper; sourceId must be non-null because
        // Map.of rejects nulls.
        return jdbc.query(query, Map.of("sourceId", sourceId), AamSessionDaoImpl::mapper);
    }

    /**
     * Returns [zoneid, sinkid] in that fixed order, so callers read index 0 as the zone and index
     * 1 as the sink.
     */
    public static List<Integer> mapper(ResultSet rs, int rowNum) throws SQLException {
        List<Integer> zoneSink = new ArrayList<>();
        zoneSink.add(rs.getInt("zoneid"));
        zoneSink.add(rs.getInt("sinkid"));
        return zoneSink;
    }
}
