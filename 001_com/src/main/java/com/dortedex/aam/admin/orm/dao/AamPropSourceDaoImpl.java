package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.CctRoutersNumber;
import com.dortedex.aam.admin.db.model.sub.CctUsers;

import cz.nn.netspeaker.common.gen.enums.CcEDestType;
import cz.nn.netspeaker.common.gen.enums.DbitfESchedulerType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamControlType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.exception.NoRecordException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Dao for {@link AamPropSource}: the assignment of a source (aam_dev_source) to the prop of a zone
 * or of a sink, with its priority there. Priorities are compared among the prop sources whose
 * source has the same category (aam_category.type), whatever prop they are on; each
 * {@link SourcePriorityGroup} owns a range of them, a higher value playing first.
 */
@Component
@RequiredArgsConstructor
public class AamPropSourceDaoImpl implements AamPropSourceDao {

    /**
     * The prop source alone, aliased aps for the WHERE clauses.
     */
    private static final Relation<AamPropSource> PLAIN = new Relation<>(AamPropSource.class).withAlias("aps");

    /**
     * Writes only the prop source's own columns: null fields take the table's defaults on insert
     * and keep the stored values on update, and associations set on the object are not written.
     */
    private static final Relation<AamPropSource> SAVE = new Relation<>(AamPropSource.class)
            .withNonInsertableNulls()
            .withNonUpdatableNulls();

    /**
     * The prop source with its source, and for paging sources the SIP user with its number. The
     * aliases must match SOURCE_JOINS.
     */
    private static final Relation<AamPropSource> WITH_SOURCE = new Relation<>(AamPropSource.class).withAlias("aps")
            .withJoins(new ToOnePrim<>(AamDevSource.class).withAlias("ads")
                    .withJoins(new ToOnePrim<>(CctUsers.class).withAlias("ccu")
                            .withJoins(new ToOne<>(CctRoutersNumber.class).withAlias("crn"))));

    /**
     * The source's propid is a cct_users id only for the paging types, so the user join is guarded
     * by the type as in AamDevSourceDaoImpl.DEEPJOINS.
     */
    private static final String SOURCE_JOINS = " left join aam_dev_source ads on ads.id = aps.sourceid "
            + " left join cct_users ccu on (ccu.id = ads.propid and ads.type in (" + NetspkEAamSourceType.PAGING.getCode()
            + ", " + NetspkEAamSourceType.PAGING_2WAY.getCode() + ")) "
            + " left join cct_routers_number crn on (crn.dest_id = ccu.id and crn.dest_type = " + CcEDestType.USER.getCode() + ") ";

    /**
     * Keeps the prop sources that sit on the prop of a zone; ap.objectid is then the zone id.
     */
    private static final String ZONE_PROP_JOIN = " join aam_prop ap on (ap.id = aps.propid and ap.objecttype = :zonePropType) ";

    /**
     * Prop sources whose source has the category :category, the ones with a priority in
     * [:lower, :upper].
     */
    private static final String CATEGORY_GROUP_FROM = " from aam_prop_source aps"
            + " join aam_dev_source ads on ads.id = aps.sourceid"
            + " join aam_category ac on ac.id = ads.categoryid"
            + " where ac.type = :category and aps.priority between :lower and :upper";

    /**
     * Spreads the group's priorities evenly over its range, highest first, keeping their order
     * (equal priorities stay equal). With n distinct values the step is range / (n + 1), so there
     * is a step of room between neighbours and below the lowest.
     */
    private static final String RENUMBER = "with ranked as ("
            + " select aps.id, dense_rank() over (order by aps.priority desc) as rnk" + CATEGORY_GROUP_FROM
            + "), spread as ("
            + " select greatest((:upper - :lower + 1) / (max(rnk) + 1), 1) as step from ranked"
            + ") update aam_prop_source aps set priority = :upper + 1 - ranked.rnk * spread.step"
            + " from ranked, spread where aps.id = ranked.id";

    /**
     * One row per prop source of the category, highest priority first. precedingId is the prop
     * source listed just above (the next higher priority), the one a source is placed after by
     * computePriorityByHalving. A source sits on the prop of a zone (az) or of a sink (adsk); a
     * sink's row has zone id 0, the sink's name and the PHYSICAL type. Schedulers count those of
     * the prop source itself and those of the prop sets that hold it; controls count the accessory
     * controls that trigger it. The %s is the filter on az and adsk.
     */
    private static final String GLOBAL = "select aps.id as id, aps.sourceid as source_id, ads.name as source_name,"
            + " coalesce(az.id, 0) as zone_id, coalesce(az.name, adsk.name) as zone_name,"
            + " coalesce(az.type, :physical) as zone_type, aps.priority as priority,"
            + " lag(aps.id) over (order by aps.priority desc, aps.id) as preceding_id,"
            + " (select count(*) from db_itf_schedulers dis where (dis.type = :schedPropSource and dis.extid = aps.id)"
            + "   or (dis.type = :schedPropSet and dis.extid in"
            + "     (select apss.propsetid from aam_prop_set_source apss where apss.propsourceid = aps.id))) as scheds_count,"
            + " (select count(*) from aam_dev_accessory_control adac"
            + "   where adac.type = :ctrlType and adac.targetid = aps.id) as ctrls_count"
            + " from aam_prop_source aps"
            + " join aam_prop ap on ap.id = aps.propid"
            + " join aam_dev_source ads on ads.id = aps.sourceid"
            + " join aam_category ac on ac.id = ads.categoryid"
            + " left join aam_zone az on (ap.objecttype = :zonePropType and az.id = ap.objectid)"
            + " left join aam_dev_sink adsk on (ap.objecttype = :sinkPropType and adsk.id = ap.objectid)"
            + " where ac.type = :category and (%s)"
            + " order by aps.priority desc, aps.id";

    private static final String SOURCE_ZONES = "select ap.objectid as zone_id, aps.priority as priority"
            + " from aam_prop_source aps" + ZONE_PROP_JOIN
            + " join aam_zone az on az.id = ap.objectid"
            + " where aps.sourceid = :sourceId order by ap.objectid, aps.id";

    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;

    @Override
    public Optional<AamPropSource> findById(int id) {
        return PLAIN.loadOneByIdOpt(dsConf, id);
    }

    @Override
    public boolean existsByIdInZone(int id, int zoneId) {
        return PLAIN.selectCount(dsConf, new SimpleQuery(ZONE_PROP_JOIN + " where aps.id = :id and ap.objectid = :zoneId",
                Map.of("zonePropType", NetspkEAamPropType.ZONE.getCode(), "id", id, "zoneId", zoneId))) > 0;
    }

    @Override
    public List<AamPropSource> findByDevSourceAndProp(int devSourceId, int propId) {
        return PLAIN.loadManyByFields(dsConf, Map.of("sourceid", devSourceId, "propid", propId));
    }

    @Override
    public List<AamPropSource> findByDevSource(int devSourceId) {
        return PLAIN.loadManyByFields(dsConf, Map.of("sourceid", devSourceId));
    }

    /**
     * One page of the prop sources on the prop of the object, always by decreasing priority (the
     * pageable's sort is not used).
     */
    @Override
    public List<AamPropSource> findByObjectIdAndObjectType(int objectId, int objectType, String query, Pageable pageable) {
        Map<String, Object> params = new HashMap<>(Map.of("objectId", objectId, "objectType", objectType));
        return PLAIN.selectPage(dsConf, pageable, Sort.by(Sort.Direction.DESC, "aps.priority"),
                " join aam_prop ap on ap.id = aps.propid where ap.objectid = :objectId and ap.objecttype = :objectType"
                        + sourceNameCondition(query, params), params).getContent();
    }

    @Override
    public List<AamPropSource> findByPropId(int propId) {
        return WITH_SOURCE.selectMany(dsConf, SOURCE_JOINS + " where aps.propid = :propId order by aps.id",
                Map.of("propId", propId));
    }

    @Override
    public int countByObjectIdAndObjectType(int ownerId, int ownerType, String query) {
        Map<String, Object> params = new HashMap<>(Map.of("objectId", ownerId, "objectType", ownerType));
        return (int) PLAIN.selectCount(dsConf, new SimpleQuery(
                " join aam_prop ap on ap.id = aps.propid where ap.objectid = :objectId and ap.objecttype = :objectType"
                        + sourceNameCondition(query, params), params));
    }

    /**
     * With a query, keeps the prop sources whose source name starts with it, as the source list
     * matches names; without one, adds nothing.
     */
    private static String sourceNameCondition(String query, Map<String, Object> params) {
        if (query == null) {
            return "";
        }
        params.put("query", query + "%");
        return " and aps.sourceid in (select ads.id from aam_dev_source ads where ads.name like :query)";
    }

    /**
     * Deletes the prop source; one that is already gone (e.g. removed with its source) is no
     * error.
     */
    @Override
    public void delete(int id) {
        PLAIN.deleteManyByFields(dsConf, Map.of("id", id));
    }

    /**
     * Removes the source from the zone: the callers pass a source id (aam_dev_source) with the
     * zone whose prop holds it.
     */
    @Override
    public void delete(int sourceId, int zoneId) {
        RsCommand.execute(dsConf, "delete from aam_prop_source where sourceid = :sourceId and propid in"
                        + " (select ap.id from aam_prop ap where ap.objecttype = :zonePropType and ap.objectid = :zoneId)",
                Map.of("sourceId", sourceId, "zonePropType", NetspkEAamPropType.ZONE.getCode(), "zoneId", zoneId));
    }

    /**
     * Updates the zone's assignment named by the JSON's id (or, without one, the assignment of the
     * JSON's source): its source, enabled and muted (null keeps the stored value) and, when the
     * priority group changes, a new priority at the bottom of that group in the source's category.
     *
     * @throws NoRecordException when the zone has no such assignment
     */
    @Override
    public void update(int zoneId, ZoneSourceJson zones) {
        Optional<AamPropSource> found = zones.getId() != null
                ? PLAIN.selectOneOpt(dsConf, ZONE_PROP_JOIN + " where aps.id = :id and ap.objectid = :zoneId",
                        Map.of("zonePropType", NetspkEAamPropType.ZONE.getCode(), "id", zones.getId(), "zoneId", zoneId))
                : findByZoneAndSource(zoneId, zones.getSourceId());
        AamPropSource aamPropSource = found.orElseThrow(() -> new NoRecordException(
                "No aam_prop_source " + zones.getId() + " of source " + zones.getSourceId() + " in zone " + zoneId));

        aamPropSource.setSourceid(zones.getSourceId());
        aamPropSource.setEnableEnum(zones.getEnabled());
        aamPropSource.setMuteEnum(zones.getMuted());
        SourcePriorityGroup group = zones.getPriorityGroup();
        if (group != null && (aamPropSource.getPriority() == null
                || SourcePriorityGroup.priorityGroup(aamPropSource.getPriority()) != group)) {
            Integer categoryCode = RsCommand.selectOneScalar(dsConf, Integer.class,
                    "select ac.type from aam_dev_source ads join aam_category ac on ac.id = ads.categoryid where ads.id = :sourceId",
                    Map.of("sourceId", zones.getSourceId()));
            aamPropSource.setPriority(newPriority(categoryCode, group));
        }
        SAVE.save(dsConf, aamPropSource);
    }

    /**
     * The step below the group's lowest priority in the category; when the group has no room left
     * below, it is renumbered once and the step taken again.
     */
    private int newPriority(int categoryCode, SourcePriorityGroup group) {
        for (int attempt = 0; attempt < 2; attempt++) {
            Optional<Integer> priority = SourcePriorityGroup.prevPriority(group, lowestPriority(categoryCode, group));
            if (priority.isPresent()) {
                return priority.get();
            }
            renumberPriorities(categoryCode, group);
        }
        throw new IllegalStateException("No free priority in group " + group + " of category " + categoryCode);
    }

    /**
     * @throws NoRecordException when no prop source has this id
     */
    @Override
    public AamPropSource loadPropSource(int id) {
        return PLAIN.loadOneById(dsConf, id);
    }

    @Override
    public Optional<AamPropSource> loadPropSourceByPropId(int propId, int devSourceId) {
        return PLAIN.selectOneOpt(dsConf, "where aps.propid = :propId and aps.sourceid = :sourceId order by aps.id",
                Map.of("propId", propId, "sourceId", devSourceId));
    }

    /**
     * Inserts the prop source, or updates it when its id is set, and gives its id.
     */
    @Override
    public int createOrUpdateAamPropSource(AamPropSource aamPropSource) {
        SAVE.save(dsConf, aamPropSource);
        return aamPropSource.getId();
    }

    /**
     * @return the highest priority of the group in the category, null when the group is empty
     */
    @Override
    public Integer findHighestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory sourceCategory,
            SourcePriorityGroup priorityGroup) {
        return RsCommand.selectOneScalar(dsConf, Integer.class, "select max(aps.priority)" + CATEGORY_GROUP_FROM,
                groupParams(sourceCategory.getCode(), priorityGroup));
    }

    /**
     * @return the lowest priority of the group in the category, null when the group is empty
     */
    @Override
    public Integer findLowestPriorityByCategoryAndPriorityGroup(NetspkEAamSourceCategory sourceCategory,
            SourcePriorityGroup priorityGroup) {
        return lowestPriority(sourceCategory.getCode(), priorityGroup);
    }

    private Integer lowestPriority(int categoryCode, SourcePriorityGroup priorityGroup) {
        return RsCommand.selectOneScalar(dsConf, Integer.class, "select min(aps.priority)" + CATEGORY_GROUP_FROM,
                groupParams(categoryCode, priorityGroup));
    }

    /**
     * Spreads the priorities of the group in the category evenly over the group's range, keeping
     * their order. The callers pass the category code (NetspkEAamSourceCategory) as the first
     * argument.
     */
    @Override
    public void renumberPriorities(int categoryCode, SourcePriorityGroup priorityGroup) {
        RsCommand.execute(dsConf, RENUMBER, groupParams(categoryCode, priorityGroup));
    }

    private static Map<String, Object> groupParams(int categoryCode, SourcePriorityGroup priorityGroup) {
        return Map.of("category", categoryCode, "lower", priorityGroup.lowerBoundary(),
                "upper", priorityGroup.upperBoundary());
    }

    /**
     * Inserts the prop source, or updates it when its id is set; the generated id and the
     * defaults are written back into it.
     */
    @Override
    public void saveAamPropSource(AamPropSource aamPropSource) {
        SAVE.save(dsConf, aamPropSource);
    }

    /**
     * Every zone source (prop source on a zone's prop) whose source has the category; the callers
     * pass the category code (NetspkEAamSourceCategory).
     */
    @Override
    public List<ZoneSourceGlobRaw> findZoneSourcesGlobal(int categoryCode) {
        return jdbc.query(GLOBAL.formatted("az.id is not null"), globalParams(categoryCode),
                AamPropSourceDaoImpl::mapZoneSourceGlob);
    }

    /**
     * The sources of the category on zones of the required types and on sinks; the callers pass
     * the category code (NetspkEAamSourceCategory). An empty list of types keeps the sinks' only.
     */
    @Override
    public List<ZoneSourceGlobRaw> findZoneAndDevSinkSourcesGlobal(int categoryCode,
            List<NetspkEAamZoneType> requiredZoneTypes) {
        Map<String, Object> params = globalParams(categoryCode);
        String zoneFilter = "false";
        if (requiredZoneTypes != null && !requiredZoneTypes.isEmpty()) {
            zoneFilter = "az.type in (:zoneTypes)";
            params.put("zoneTypes", requiredZoneTypes.stream().map(NetspkEAamZoneType::getCode).toList());
        }
        return jdbc.query(GLOBAL.formatted("(az.id is not null and " + zoneFilter + ") or ap.objecttype = :sinkPropType"),
                params, AamPropSourceDaoImpl::mapZoneSourceGlob);
    }

    private static Map<String, Object> globalParams(int categoryCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("category", categoryCode);
        params.put("physical", NetspkEAamZoneType.PHYSICAL.getCode());
        params.put("zonePropType", NetspkEAamPropType.ZONE.getCode());
        params.put("sinkPropType", NetspkEAamPropType.DEV_SINK.getCode());
        params.put("schedPropSource", DbitfESchedulerType.AAM_PROP_SOURCE.getCode());
        params.put("schedPropSet", DbitfESchedulerType.AAM_PROP_SET.getCode());
        params.put("ctrlType", NetspkEAamControlType.PROP_SOURCE_TRIGGER.getCode());
        return params;
    }

    private static ZoneSourceGlobRaw mapZoneSourceGlob(ResultSet rs, int rowNum) throws SQLException {
        return ZoneSourceGlobRaw.builder()
                .id(rs.getInt("id"))
                .sourceId(rs.getObject("source_id", Integer.class))
                .sourceName(rs.getString("source_name"))
                .zoneId(rs.getInt("zone_id"))
                .zoneName(rs.getString("zone_name"))
                .zoneType(rs.getInt("zone_type"))
                .priority(rs.getInt("priority"))
                .precedingId(rs.getObject("preceding_id", Integer.class))
                .schedsCount(rs.getLong("scheds_count"))
                .ctrlsCount(rs.getLong("ctrls_count"))
                .build();
    }

    @Override
    public Optional<AamPropSource> findByZoneAndSource(int zoneId, int devSourceId) {
        return PLAIN.selectOneOpt(dsConf, ZONE_PROP_JOIN + " where ap.objectid = :zoneId and aps.sourceid = :sourceId order by aps.id",
                Map.of("zonePropType", NetspkEAamPropType.ZONE.getCode(), "zoneId", zoneId, "sourceId", devSourceId));
    }

    /**
     * The prop sources on the zone's prop, each with its source (and a paging source's SIP user
     * with its number).
     */
    @Override
    public List<AamPropSource> findByZone(int zoneId) {
        return WITH_SOURCE.selectMany(dsConf, ZONE_PROP_JOIN + SOURCE_JOINS + " where ap.objectid = :zoneId order by aps.id",
                Map.of("zonePropType", NetspkEAamPropType.ZONE.getCode(), "zoneId", zoneId));
    }

    /**
     * The zones whose prop holds the source, with its priority there.
     */
    @Override
    public List<SourceZonePriorityRaw> findSourceZones(int sourceId) {
        return jdbc.query(SOURCE_ZONES, Map.of("zonePropType", NetspkEAamPropType.ZONE.getCode(), "sourceId", sourceId),
                (rs, rowNum) -> new SourceZonePriorityRaw(rs.getInt("zone_id"), rs.getInt("priority")));
    }
}
