/*
 * Reads and writes zones, zone-to-zone bindings, zone properties and sink assignments. It uses two
 * channels: hand-written SQL run through the NamedParameterJdbcTemplate with static row mappers
 * and result-set extractors, and nnmapper Relation definitions loaded and saved through DSConf.
 * Zones form a graph in aam_zone_bind, where zoneid is the parent and childid the child, and zones
 * own sinks through aam_zone_sink. Many queries walk that graph with recursive CTEs restricted to
 * physical zones. Read methods run several queries per call and join the results in memory, keyed
 * by device stringid or zone id; write methods insert or update aam_zone, aam_prop and
 * aam_zone_bind rows.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.AamDevSinkJson;
import com.dortedex.aam.admin.api.json.DeviceGroupJson;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.IndividualDevicesJson;
import com.dortedex.aam.admin.api.json.IndividualPathJson;
import com.dortedex.aam.admin.api.json.PathElementJson;
import com.dortedex.aam.admin.api.json.SinkPathJson;
import com.dortedex.aam.admin.api.json.VolumeControlShortJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneShortFlatJson;
import com.dortedex.aam.admin.api.json.ZoneShortJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamLibraryItem;
import com.dortedex.aam.admin.db.model.sub.AamPlaylist;
import com.dortedex.aam.admin.db.model.sub.AamPlaylistItem;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamTextProfile;
import com.dortedex.aam.admin.db.model.sub.AamTextSource;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.util.DeviceUtil;
import com.dortedex.aam.admin.util.NeedOneUtil;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamTemporaryType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDefaultBoolConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamDevTypeConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamPowerStatusConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamStatusConverter;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamZoneTypeConverter;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.exception.SaveException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The state is the injected DSConf and JDBC template plus the sort, whitelist and relation
 * definitions built during construction; no method reassigns any of them.
 */
@Repository
@Slf4j
public class AamZoneDaoImpl implements AamZoneDao {

    /**
     * Head of the per-sink query shared by findById and all three device listings. It yields one
     * row per sink with the owning device's stringid and name, the raw volume, a gain computed by
     * the database function nnf_AAM_VOLUME_TO_GAIN and the maintenance state that
     * groupSinksByDevId reads. It ends at "from aam_dev ad", so JOIN_AAM_DEV_SINK must be appended
     * before any fragment that refers to ads.
     */
    public static final String SELECT_DEV_1 = "select ad.stringid dev_stringid, ad.name dev_name, ads.id id, ads.\"name\" \"name\", ads.volume volume, nnf_AAM_VOLUME_TO_GAIN(ads.volume) volumeDB, am.state testtone_status from aam_dev ad ";
    public static final String JOIN_AAM_DEV_SINK = "    join aam_dev_sink ads on ads.devid = ad.id ";
    /**
     * Inner join, so only sinks assigned to some zone produce rows; WHERE_ZONEID or a recursive
     * ids join then narrows them to the wanted zones.
     */
    public static final String JOIN_AAM_ZONE_SINK = "    join aam_zone_sink azs on azs.sinkid = ads.id ";
    /**
     * Left join, so a sink with no maintenance row still appears; its testtone_status column is
     * then NULL.
     */
    public static final String JOIN_AAM_MAINTENANCE = "    left join aam_maintenance am on am.int1 = ads.id ";
    /**
     * Left join, so a sink with no stat row still yields a row, with NULL stat columns.
     */
    public static final String JOIN_AAM_DEV_SINK_STAT = "    left join aam_dev_sink_stat adss on adss.sinkid = ads.id ";
    /**
     * Binds the named parameter :id, so any parameter map used with this fragment must contain the
     * key "id".
     */
    public static final String WHERE_ZONEID = "  where azs.zoneid = :id";
    public static final String ORDER_BY_STRINGID = "  order by dev_stringid ";
    /**
     * The discovered device type from aam_dis_dev takes precedence; the configured ad.type is used
     * only when the device has no discovery row.
     */
    public static final String COALESCE = "      coalesce(adid.\"type\", ad.\"type\") \"type\", adid.status status, adid.fwversion fw_version, adid.powerstatus power_status ";
    public static final String FROM_AAM_DEV = "    from aam_dev ad ";
    public static final String JOIN_AAM_DIS_DEV = "    left join aam_dis_dev adid on adid.stringid = ad.stringid ";
    /**
     * The leading spaces let these fragments be concatenated directly; their parameter names match
     * the OFFSET and LIMIT keys used in the parameter maps.
     */
    public static final String OFFSET_OFFSET = "  offset :offset";
    public static final String LIMIT_LIMIT = "  limit :limit";
    public static final String OFFSET = "offset";
    public static final String LIMIT = "limit";
    /**
     * Has no trailing space; findDevicesRec appends ", ad.stringid " as a second sort key, which
     * keeps page boundaries stable when names repeat.
     */
    public static final String ORDER_BY_DEV = " order by ad.name";
    public static final String JOIN_AAM_DEV_SCREENING_STAT = "    left join aam_dev_screening_stat adsst on adsst.devid = ad.id ";
    /**
     * Raw condition text passed to withCondition on the AamProp joins, so those relations join
     * only prop rows whose objecttype is 2.
     */
    private static final String OBJECTTYPE_2 = "objecttype=2";

    private final DSConf dsConf;
    private final NamedParameterJdbcTemplate jdbc;
    /**
     * Whitelist checked by getValidSortValue, because the sort properties are pasted into SQL
     * text. Each entry must match a column alias of the zone list query; sinkStats matches the
     * unquoted alias sinkstats because PostgreSQL folds unquoted identifiers to lower case.
     */
    private final List<String> validSortColumns = Arrays.asList("id", "type", "name", "enabled", "muted",
            "sinkStats");

    /**
     * Fallback ordering used by getValidSortValue when the request has no sort order or names any
     * column outside the whitelist.
     */
    private final Sort defaultSort = Sort.by("name").ascending();
    /**
     * A bare zone relation with alias z; every where fragment passed to it must refer to the zone
     * as z.
     */
    private final Relation<AamZone> defaultRelation = new Relation<>(AamZone.class)
            .withAlias("z")
            .withNonInsertableNulls();
    /**
     * Relation tree loaded through FULL_JOIN. Every alias here (ap, aps, ads, atxp, atxs, apl,
     * apli, ali, azb, azs, adsn) must match the alias of the corresponding join in FULL_JOIN, or
     * the mapper cannot place the columns. The aam_temporary join in FULL_JOIN has no node here
     * because it is used only for filtering.
     */
    private final Relation<AamZone> fullRelation = new Relation<>(AamZone.class)
            .withAlias("z")
            .withNonInsertableNulls()
            .withJoins(
                    new ToOne<>(AamProp.class).withAlias("ap")
                            .withJoins(
                                    new ToOne<>(AamPropSource.class).withAlias("aps")
                                            .withJoins(new ToOnePrim<>(AamDevSource.class).withAlias("ads")
                                                    .withJoins(new ToOnePrim<>(AamTextProfile.class).withAlias("atxp"),
                                                            new ToOnePrim<>(AamTextSource.class).withAlias("atxs"),
                                                            new ToOnePrim<>(AamPlaylist.class).withAlias("apl")
                                                                    .withJoins(new ToMany<>(AamPlaylistItem.class)
                                                                            .withAlias("apli")
                                                                            .withJoins(new ToOnePrim<>(
                                                                                    AamLibraryItem.class).withAlias(
                                                                                    "ali")))
                                                    ))
                            ),
                    new ToMany<>(AamZoneBind.class).withAlias("azb"),
                    new ToMany<>(AamZoneSink.class).withAlias("azs")
                            .withJoins(new ToOnePrim<>(AamDevSink.class).withAlias("adsn"))
            );

    public AamZoneDaoImpl(DSConf dsConf, NamedParameterJdbcTemplate jdbc) {
        this.dsConf = dsConf;
        this.jdbc = jdbc;
    }

    /**
     * Returns a ZoneJson carrying nothing but the id, or an empty Optional when no zone has that
     * id.
     */
    @Override
    public Optional<ZoneJson> findIfExists(int id) {
        String sqlZone = "select az.id from AAM_ZONE az where az.id = :id";
        Map<String, Integer> paramsZone = Map.of("id", id);
        return jdbc.query(sqlZone, paramsZone, AamZoneDaoImpl::mapZoneId).stream().findFirst();
    }

    @Override
    public Optional<ZoneJson> findById(int id) {
        // Yields at most one row. The left join to aam_prop keeps a zone that has no prop row; its
        // NULL prop columns then read as 0 through getInt in mapZone. The array subquery collects
        // the zone's sink ids into the single column sink_ids.
        String sqlZone = "select az.id id, az.\"name\" \"name\", az.\"type\" \"type\", " + "  ap.\"enable\" enabled, ap.mute muted, ap.mcast mcast, ap.stats sinkstats, " + "  array(select azs.sinkid from aam_zone_sink azs where azs.zoneid = az.id) sink_ids from AAM_ZONE az " + "  left join AAM_PROP ap on ap.objecttype = :propType and ap.objectid = az.id " + "where az.id = :id ";
        // The same map is reused for the parent and child queries; those statements bind only :id,
        // and the extra propType entry is ignored.
        Map<String, Integer> paramsZone = Map.of("propType", NetspkEAamPropType.ZONE.getCode(), "id", id);
        Optional<ZoneJson> zoneOpt = jdbc.query(sqlZone, paramsZone, AamZoneDaoImpl::mapZone).stream().findFirst();
        if (zoneOpt.isPresent()) {
            ZoneJson zone = zoneOpt.get();
            // Parents are the zones of any type that bind this zone as a child, so physical
            // parents, content zones and volume controls all come back in one list.
            String sqlParents = "select az.id id, az.\"name\" \"name\", az.\"type\" \"type\" " + " from aam_zone_bind azb " + "  join aam_zone az on azb.zoneid = az.id " + " where azb.childid = :id ";
            List<ZoneShortJson> parents = jdbc.query(sqlParents, paramsZone, AamZoneDaoImpl::mapZoneShort);
            String sqlChildZones = "select az.id id, az.\"name\" \"name\", az.\"type\" \"type\" " + " from aam_zone_bind azb " + "  join aam_zone az on azb.childid = az.id " + " where azb.zoneid = :id " + " order by az.id ";
            List<ZoneShortJson> children = jdbc.query(sqlChildZones, paramsZone, AamZoneDaoImpl::mapZoneShort);
            Set<Integer> childrenIds = children.stream().map(ZoneShortFlatJson::getId).collect(Collectors.toSet());
            // Physical zones get their child, parent, content and volume links. Content zones get
            // their bound zones with an ancestor path. Any other type skips this step and gets
            // only the sink data computed below.
            switch (zone.getType()) {
                case PHYSICAL -> {
                    zone.setChildZoneIds(childrenIds);
                    zone.setChildZones(children);
                    // findAny takes one physical parent; update likewise reads and replaces only
                    // the first physical parent binding it finds.
                    Optional<ZoneShortJson> parentOpt = parents.stream().filter(z -> z.getType() == NetspkEAamZoneType.PHYSICAL).findAny();
                    zone.setParentZoneId(parentOpt.map(ZoneShortFlatJson::getId).orElse(null));
                    zone.setParentZone(parentOpt.orElse(null));
                    List<ZoneShortJson> contentZones = parents.stream().filter(z -> z.getType() == NetspkEAamZoneType.CONTENT).toList();
                    zone.setContentZones(contentZones);
                    // Volume controls are parent zones of type VOLUME, reduced to their id and
                    // name.
                    List<ZoneShortJson> volumeControls = parents.stream().filter(p -> p.getType() == NetspkEAamZoneType.VOLUME).toList();
                    zone.setVolumeControls(volumeControls.stream().map(zoneShortJson -> new VolumeControlShortJson(zoneShortJson.getId(), zoneShortJson.getName())).toList());
                }
                case CONTENT -> {
                    // Every child id is recorded as a physical zone id; no type filter is applied
                    // here.
                    zone.setPhysicalZoneIds(childrenIds);
                    ArrayList<ZoneShortJson> physZones = new ArrayList<>();
                    // The anchor selects the physical zones that directly contain the given zone,
                    // and the recursive part climbs to their physical parents. UNION drops
                    // repeated rows. For example, if zone C sits under B and B under A, all
                    // physical, the query for C returns B and A. There is no ORDER BY, so the row
                    // order is whatever the database produces.
                    String sqlPath = "with recursive parents as (\n      select azb.zoneid id, az.\"name\" \"name\", az.\"type\" \"type\"\n      from aam_zone_bind azb\n      join aam_zone az on az.id = azb.zoneid \n      where azb.childid = :id and az.\"type\" = :zoneType\n   union\n      select azb.zoneid id, az.\"name\" \"name\", az.\"type\" \"type\"\n      from aam_zone_bind azb\n      join parents p on p.id = azb.childid \n      join aam_zone az on az.id = azb.zoneid \n      where az.\"type\" = :zoneType\n)\n"
                            + "select * from parents";
                    for (ZoneShortJson z : children) {
                        Map<String, Object> paramsPath = Map.of("id", z.getId(), "zoneType", NetspkEAamZoneType.PHYSICAL.getCode());
                        List<PathElementJson> path = jdbc.query(sqlPath, paramsPath, AamZoneDaoImpl::mapPathElement);
                        // The path is set on the same ZoneShortJson objects held in children, so
                        // physZones and the children list share those instances.
                        z.setPath(path);
                        physZones.add(z);
                    }
                    zone.setPhysicalZones(physZones);
                }
                default -> {
                }
            }
            // Only :id is bound by the sink query; the zoneType entry is unused by it.
            Map<String, Integer> paramsPhysZone = Map.of("zoneType", NetspkEAamZoneType.PHYSICAL.getCode(), "id", id);
            String sqlDevSinks = SELECT_DEV_1 + JOIN_AAM_DEV_SINK + JOIN_AAM_ZONE_SINK + JOIN_AAM_MAINTENANCE + WHERE_ZONEID + ORDER_BY_STRINGID;

            // Maps each device stringid to the sinks of that device that are assigned directly to
            // this zone, in the order given by ORDER_BY_STRINGID.
            Map<String, List<AamDevSinkJson>> devSinks = jdbc.query(sqlDevSinks, paramsPhysZone, AamZoneDaoImpl::groupSinksByDevId);
            if (zone.getType() == NetspkEAamZoneType.CONTENT) {
                // Flattens the grouped sinks into one SinkPathJson per sink, carrying the device
                // MAC taken from the map key. The results go into a Set, so the equality of
                // SinkPathJson decides whether two entries merge.
                Set<SinkPathJson> sinkPaths = devSinks.entrySet().stream().flatMap(e -> e.getValue().stream().map(s -> {
                    SinkPathJson result = new SinkPathJson();
                    result.setSinkId(s.getId());
                    result.setDeviceMac(e.getKey());
                    result.setDeviceName(s.getDeviceName());
                    return result;
                })).collect(Collectors.toSet());

                List<List<ZoneShortJson>> zoneShortJsonList = new ArrayList<>();
                sinkPaths.forEach(sp -> {
                    Map<String, Integer> paramsSinkPath = Map.of("sinkId", sp.getSinkId(), "zoneType", NetspkEAamZoneType.PHYSICAL.getCode());
                    // For one sink, the anchor finds the physical zones the sink is assigned to
                    // and the recursive part climbs their physical ancestors. The left join in the
                    // anchor can repeat a zone once per parent binding, but the selected columns
                    // are identical, so UNION collapses the repeats. A sink in Room under Floor
                    // under Building yields Room, Floor and Building in database order.
                    String sqlSinkPath = "with recursive parents as (\n" + "  select az.id id, az.\"name\" \"name\", az.\"type\" \"type\"\n" + "    from aam_zone_sink azs\n" + "    join aam_zone az on az.id = azs.zoneid and az.\"type\" = :zoneType\n" + "    left join aam_zone_bind azb on azb.childid = az.id\n" + "    where azs.sinkid = :sinkId\n" + "  union\n" + "  select az.id id, az.\"name\" \"name\", az.\"type\" \"type\"\n" + "    from aam_zone_bind azb\n" + "    join parents p on p.id = azb.childid \n"
                            + "    join aam_zone az on az.id = azb.zoneid\n" + "    where az.\"type\" = :zoneType\n"
                            + ") select id, \"name\", \"type\" from parents";
                    // The path is stored on the sink entry so that it can be matched against the
                    // grouped path keys below.
                    sp.setPath(jdbc.query(sqlSinkPath, paramsSinkPath, AamZoneDaoImpl::mapZoneShort));
                    zoneShortJsonList.add(jdbc.query(sqlSinkPath, paramsSinkPath, AamZoneDaoImpl::mapZoneShort));
                });
                // distinct relies on List.equals, which compares the elements in order. Two sinks
                // are grouped only when their paths list the same zones in the same order. Empty
                // paths, from sinks outside any physical zone, are dropped.
                List<List<ZoneShortJson>> uniqZoneShortList = zoneShortJsonList.stream().distinct().filter(Predicate.not(List::isEmpty)).toList();
                zone.setSinkPaths(sinkPaths);

                // Keys are whole path lists in a HashMap, so they must not be modified after
                // insertion. The iteration order, and so the order of deviceGroups, is
                // unspecified.
                Map<List<ZoneShortJson>, List<IndividualDevicesJson>> pathDevicesMap = new HashMap<>();
                for (List<ZoneShortJson> zs : uniqZoneShortList) {
                    // Each distinct non-empty path is seeded with a null device list, which marks
                    // "no device added yet" for the loop below.
                    pathDevicesMap.put(zs, null);
                }

                sinkPaths.forEach(sp -> {
                    // Sinks with an empty path were excluded from the keys and are skipped here as
                    // well.
                    if (!sp.getPath().isEmpty()) {
                        boolean containsKey = pathDevicesMap.containsKey(sp.getPath());
                        if (containsKey) {
                            List<ZoneShortJson> key = sp.getPath();
                            IndividualDevicesJson individualDevicesJson = new IndividualDevicesJson();
                            individualDevicesJson.setName(sp.getDeviceName());
                            individualDevicesJson.setMac(sp.getDeviceMac());
                            individualDevicesJson.setSinkId(sp.getSinkId());
                            // The first device is stored as an immutable List.of. Later devices
                            // are added to a fresh ArrayList copy that replaces the stored list,
                            // so the immutable list itself is never changed.
                            if (pathDevicesMap.get(key) != null) {
                                ArrayList<IndividualDevicesJson> listpath = new ArrayList<>(pathDevicesMap.get(key));
                                listpath.add(individualDevicesJson);
                                pathDevicesMap.put(key, listpath);
                            } else {
                                pathDevicesMap.put(key, List.of(individualDevicesJson));
                            }
                        }
                    }
                });

                List<DeviceGroupJson> deviceGroups = new ArrayList<>();
                for (Map.Entry<List<ZoneShortJson>, List<IndividualDevicesJson>> entry : pathDevicesMap.entrySet()) {
                    List<IndividualPathJson> individualPathJsonList = new ArrayList<>();
                    // Converts the path's zones into IndividualPathJson id/name pairs in the same
                    // order as the key list.
                    for (ZoneShortJson zs : entry.getKey()) {
                        IndividualPathJson individualPathJson = new IndividualPathJson();
                        individualPathJson.setZoneId(zs.getId());
                        individualPathJson.setName(zs.getName());
                        individualPathJsonList.add(individualPathJson);
                    }
                    DeviceGroupJson deviceGroupJson = new DeviceGroupJson();
                    deviceGroupJson.setPath(individualPathJsonList);
                    deviceGroupJson.setDevices(entry.getValue());
                    // Counts the devices assigned directly to the first zone of the path by
                    // running findDevices with one page of Integer.MAX_VALUE rows from offset 0;
                    // only the total from its count query is used. That count depends on the first
                    // path element, whose position comes from the database row order of the path
                    // query.
                    deviceGroupJson.setTotalDevicesInPhysZone((int) findDevices(Pageable.ofSize(Integer.MAX_VALUE), individualPathJsonList.get(0).getZoneId()).getTotalElements());
                    deviceGroups.add(deviceGroupJson);
                }
                zone.setDeviceGroups(deviceGroups);
            }
        }
        // Returns the same Optional whose ZoneJson was filled in place above; an unknown id gives
        // an empty Optional and runs none of the follow-up queries.
        return zoneOpt;
    }

    @Override
    public Optional<AamZone> findAamZoneById(int id) {
        // Loads only the aam_zone row, with no joined properties, bindings or sinks.
        return defaultRelation.selectOneOpt(dsConf, "where z.id=:id", Map.of("id", id));
    }

    @Override
    public Page<DeviceJson> findDevices(Pageable pageable, int zoneId) {
        // DISTINCT is needed because the sink, sink-stat and screening-stat joins produce one row
        // per sink. Identical device rows collapse, but a device whose sinks differ in
        // sink_stat_source still produces one row per distinct value.
        String sqlDevices = "select distinct ad.stringid mac, ad.\"name\" \"name\", adid.\"productname\" product_name, adid.ipaddr ip_address, adss.sourceid sink_stat_source, ad.\"enable\" \"enable\", adsst.status screen_stat_status, adsst.mcast adsst_mcast, " + "      coalesce(adid.\"type\", ad.\"type\") \"type\", adid.status status, adid.fwversion fw_version, adid.powerstatus power_status " +

                "    from aam_dev ad " + "    left join aam_dis_dev adid on adid.stringid = ad.stringid " + "    join aam_dev_sink ads on ads.devid = ad.id " + "    join aam_zone_sink azs on azs.sinkid = ads.id " + "    left join aam_dev_sink_stat adss on adss.sinkid = ads.id " + "    left join aam_dev_screening_stat adsst on adsst.devid = ad.id " + "  where azs.zoneid = :id ";
        // The count query wraps the statement before ORDER BY, OFFSET and LIMIT are appended, so
        // it counts every distinct row rather than just the current page.
        String sqlDevicesCount = "select count(*) from (" + sqlDevices + ") t";
        sqlDevices += "order by ad.name " + " offset :offset " + " limit :limit";
        // pageable.getOffset() is a long and getPageSize() an int; Map.of accepts the mixed value
        // types because the map is typed Map<String, ?>.
        Map<String, ?> paramsPhysZone = Map.of("id", zoneId, OFFSET, pageable.getOffset(), LIMIT, pageable.getPageSize());
        List<DeviceJson> devices = jdbc.query(sqlDevices, paramsPhysZone, AamZoneDaoImpl::mapDev);
        String sqlDevSinks = SELECT_DEV_1 + JOIN_AAM_DEV_SINK + JOIN_AAM_ZONE_SINK + JOIN_AAM_MAINTENANCE + WHERE_ZONEID + ORDER_BY_STRINGID;
        // The sink query is not paged: it loads all sinks of the zone, and each device on the page
        // picks its list by MAC. A device absent from the map receives null sinks.
        Map<String, List<AamDevSinkJson>> devSinks = jdbc.query(sqlDevSinks, paramsPhysZone, AamZoneDaoImpl::groupSinksByDevId);
        devices.forEach(d -> d.setSinks(devSinks.get(d.getMac())));
        // queryForObject can return null, so the total falls back to 0 before the page is built.
        Long total = jdbc.queryForObject(sqlDevicesCount, paramsPhysZone, Long.class);
        return new PageImpl<>(devices, pageable, total != null ? total : 0);
    }

    @Override
    public Page<DeviceJson> findDevices(Pageable pageable, int zoneId, boolean withControlled) {
        // When withControlled is false, a sink row is dropped if that sink is also assigned to any
        // zone of type VOLUME. The condition refers to the outer alias azs, so it must follow the
        // aam_zone_sink join. It is applied to both the device query and the sink query, so the
        // two lists agree. When withControlled is true the condition is a single space, which
        // keeps the concatenated SQL well-formed.
        String controlledCondition = withControlled ? " " : " and not exists (select azs2.id FROM aam_zone_sink azs2 join aam_zone az2 on azs2.zoneid=az2.id where azs2.sinkid=azs.sinkid and az2.\"type\"=" + NetspkEAamZoneType.VOLUME.getCode() + ") ";
        String sqlDevices = "select distinct ad.stringid mac, ad.\"name\" \"name\", adid.\"productname\" product_name, adid.ipaddr ip_address, adss.sourceid sink_stat_source, ad.\"enable\" \"enable\", adsst.status screen_stat_status, adsst.mcast adsst_mcast, " + "      coalesce(adid.\"type\", ad.\"type\") \"type\", adid.status status, adid.fwversion fw_version, adid.powerstatus power_status " + "    from aam_dev ad " + "    left join aam_dis_dev adid on adid.stringid = ad.stringid " + "    join aam_dev_sink ads on ads.devid = ad.id "
                + "    join aam_zone_sink azs on azs.sinkid = ads.id " + "    left join aam_dev_sink_stat adss on adss.sinkid = ads.id " + "    left join aam_dev_screening_stat adsst on adsst.devid = ad.id " + "  where azs.zoneid = :id" + controlledCondition;
        String sqlDevicesCount = "select count(*) from (" + sqlDevices + ") t";
        sqlDevices += " order by ad.name " + " offset :offset " + " limit :limit";
        Map<String, ?> paramsPhysZone = Map.of("id", zoneId, OFFSET, pageable.getOffset(), LIMIT, pageable.getPageSize());
        List<DeviceJson> devices = jdbc.query(sqlDevices, paramsPhysZone, AamZoneDaoImpl::mapDev);
        // The controlled condition is placed after WHERE_ZONEID, ahead of ORDER BY, so it extends
        // the same WHERE clause.
        String sqlDevSinks = SELECT_DEV_1 + JOIN_AAM_DEV_SINK + JOIN_AAM_ZONE_SINK + JOIN_AAM_MAINTENANCE + WHERE_ZONEID + controlledCondition + ORDER_BY_STRINGID;
        Map<String, List<AamDevSinkJson>> devSinks = jdbc.query(sqlDevSinks, paramsPhysZone, AamZoneDaoImpl::groupSinksByDevId);
        devices.forEach(d -> d.setSinks(devSinks.get(d.getMac())));

        Long total = jdbc.queryForObject(sqlDevicesCount, paramsPhysZone, Long.class);
        return new PageImpl<>(devices, pageable, total != null ? total : 0);
    }

    @Override
    public Page<DeviceJson> findDevicesRec(Pageable pageable, int zoneId) {
        // The ids CTE starts from the direct children of the given zone, and only when that zone
        // is physical. The recursive part adds the children of collected zones whose child is
        // physical. For example, physical A with children B and C, where B has child D, gives B, C
        // and D. The devices of A's own sinks are not part of this list.
        String sqlChildZonesDevicesRec = "with recursive ids(id) as ( " + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.id = azb.zoneid " + "        where az.id = :id and az.\"type\" = :zoneType " + "    union \n" + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.\"type\" = :zoneType and az.id = azb.childid " + "        join ids on ids.id = azb.zoneid " + ") " + "select distinct ad.stringid mac, ad.\"name\" \"name\", adid.\"productname\" product_name, ad.\"enable\" \"enable\", adid.ipaddr ip_address, adss.sourceid sink_stat_source, adsst.status screen_stat_status, adsst.mcast adsst_mcast, " + "      coalesce(adid.\"type\", ad.\"type\") \"type\", adid.status status, adid.fwversion fw_version, adid.powerstatus power_status " +

                "    from aam_dev ad " + "    left join aam_dis_dev adid on adid.stringid = ad.stringid " + "    join aam_dev_sink ads on ads.devid = ad.id " + "    join aam_zone_sink azs on azs.sinkid = ads.id " + "    left join aam_dev_sink_stat adss on adss.sinkid = ads.id " + "    left join aam_dev_screening_stat adsst on adsst.devid = ad.id " + "    join ids on ids.id = azs.zoneid ";
        String sqlChildZonesDevicesRecCount = "select count(*) from (" + sqlChildZonesDevicesRec + ") t";
        // The ordering uses the device name with stringid as a tie-breaker, then pages with the
        // pageable's offset and size.
        sqlChildZonesDevicesRec += ORDER_BY_DEV + ", ad.stringid " + OFFSET_OFFSET + LIMIT_LIMIT;
        // One parameter map serves three statements: the paged device query, the unpaged sink
        // query and the count query.
        Map<String, ?> paramsPhysZone = Map.of("zoneType", NetspkEAamZoneType.PHYSICAL.getCode(), "id", zoneId, OFFSET, pageable.getOffset(), LIMIT, pageable.getPageSize());
        List<DeviceJson> childZonesDevicesRec = jdbc.query(sqlChildZonesDevicesRec, paramsPhysZone, AamZoneDaoImpl::mapDev);
        // Repeats the same physical-subtree traversal so that the sink map covers exactly the
        // zones whose devices were listed; this query is not paged.
        String sqlChildZonesSinksRec = "with recursive ids(id) as ( " + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.\"type\" = :zoneType and az.id = azb.zoneid " + "        where az.id = :id and az.\"type\" = :zoneType " + "    union " + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.\"type\" = :zoneType and az.id = azb.childid " + "        join ids on ids.id = azb.zoneid " + ") " + SELECT_DEV_1 + JOIN_AAM_DEV_SINK + JOIN_AAM_ZONE_SINK + JOIN_AAM_MAINTENANCE
                + "   join ids on ids.id = azs.zoneid " + ORDER_BY_STRINGID;
        Map<String, List<AamDevSinkJson>> childZonesSinksRec = jdbc.query(sqlChildZonesSinksRec, paramsPhysZone, AamZoneDaoImpl::groupSinksByDevId);
        childZonesDevicesRec.forEach(d -> d.setSinks(childZonesSinksRec.get(d.getMac())));
        Long totalRec = jdbc.queryForObject(sqlChildZonesDevicesRecCount, paramsPhysZone, Long.class);
        return new PageImpl<>(childZonesDevicesRec, pageable, totalRec != null ? totalRec : 0);
    }

    /**
     * Delegates with withControlled set to true, so zones bound under a volume control are
     * included.
     */
    @Override
    public List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, Pageable pageable, String query) {
        return findZonesWithNamePrefix(types, true, pageable, query);
    }

    @Override
    public List<ZoneJson> findZonesWithNamePrefix(List<NetspkEAamZoneType> types, boolean withControlled, Pageable pageable, String query) {
        log.debug("Finding {} zones; pageable: {}, query: {}", types, pageable, query);
        // When withControlled is false, a zone is excluded if it is bound as the child of any zone
        // of type VOLUME; az here is the outer zone row.
        String controlledCondition = withControlled ? "" : " and not exists (select azb.id FROM aam_zone_bind azb join aam_zone az2 on azb.zoneid=az2.id where azb.childid=az.id and az2.\"type\"=" + NetspkEAamZoneType.VOLUME.getCode() + ")";
        // The name filter is a case-insensitive prefix match: query "ro" matches "Room 1". The
        // ORDER BY text comes from getValidSortValue, and OFFSET and LIMIT come from the pageable.
        String sqlZones = "select az.id id, az.\"name\" \"name\", az.\"type\" \"type\", " + "ap.\"enable\" enabled, ap.mute muted, ap.mcast mcast, ap.stats sinkstats, " + "array(select azs.sinkid from aam_zone_sink azs where azs.zoneid = az.id) sink_ids from AAM_ZONE az " + "left join AAM_PROP ap on ap.objecttype = :propType and ap.objectid = az.id " + "where az.\"type\" in (:zoneTypes)" + controlledCondition + " and upper(name) like upper(:query || '%') " + "order by " + getValidSortValue(pageable.getSort()) + " offset :offset limit :limit";
        // Map.of rejects null values, so a null query is replaced by the empty string, which turns
        // the prefix filter into a match on any non-null name. The zone types are converted to
        // codes, and the template expands that list into the IN clause.
        Map<String, Object> paramsZones = Map.of("propType", NetspkEAamPropType.ZONE.getCode(), "zoneTypes", types.stream().map(NetspkEAamZoneType::getCode).toList(), "query", query == null ? "" : query, "offset", pageable.getOffset(), "limit", pageable.getPageSize());

        List<ZoneJson> zones = jdbc.query(sqlZones, paramsZones, AamZoneDaoImpl::mapZone);
        List<Integer> zoneIds = zones.stream().map(ZoneJson::getId).collect(Collectors.toList());

        // Returning early avoids running the parent and child queries with an empty zoneIds list.
        if (zones.isEmpty()) {
            return List.of();
        }

        // Loads the parents of every zone on the page in one query. The inner join to azp drops
        // zones with no binding, so such zones are simply absent from the grouped map, which is
        // why the later lookups can return null.
        String sqlParents = "select az.id zoneId, azp.id id, azp.\"name\" \"name\", azp.\"type\" \"type\" "
                + " from aam_zone az " + "  left join aam_zone_bind azbp on azbp.childid = az.id " + "   join aam_zone azp on azbp.zoneid = azp.id " + " where az.id in (:zoneIds) ";

        // groupByZoneId keys each parent row on the zoneId column, which is the listed zone's id.
        Map<Integer, List<ZoneShortJson>> zonesParents = jdbc.query(sqlParents, Map.of("zoneIds", zoneIds), AamZoneDaoImpl::groupByZoneId);

        // Loads the children of every zone on the page in one query; as with the parents, zones
        // without children do not appear in the map.
        String sqlChildZones = "select az.id zoneId, azp.id id, azp.\"name\" \"name\", azp.\"type\" \"type\" "
                + " from aam_zone az " + "  left join aam_zone_bind azbp on azbp.zoneid = az.id " + "   join aam_zone azp on azbp.childid = azp.id " + " where az.id in (:zoneIds) ";
        Map<Integer, List<ZoneShortJson>> zonesChildren = jdbc.query(sqlChildZones, Map.of("zoneIds", zoneIds), AamZoneDaoImpl::groupByZoneId);

        // Physical zones get the same parent, content-zone, volume-control and child fields that
        // findById sets, but built from the batch maps instead of per-zone queries.
        zones.stream().filter(z -> z.getType() == NetspkEAamZoneType.PHYSICAL).forEach(z -> {
            List<ZoneShortJson> parents = zonesParents.get(z.getId());
            // n/a means parents list is null not empty
            if (parents == null) {
                parents = List.of();
            }
            Optional<ZoneShortJson> parentOpt = parents.stream().filter(p -> p.getType() == NetspkEAamZoneType.PHYSICAL).findAny();
            z.setParentZoneId(parentOpt.map(ZoneShortFlatJson::getId).orElse(null));
            z.setParentZone(parentOpt.orElse(null));
            List<ZoneShortJson> contentZones = parents.stream().filter(p -> p.getType() == NetspkEAamZoneType.CONTENT).toList();
            z.setContentZones(contentZones);
            List<ZoneShortJson> volumeControls = parents.stream().filter(p -> p.getType() == NetspkEAamZoneType.VOLUME).toList();
            z.setVolumeControls(volumeControls.stream().map(zoneShortJson -> new VolumeControlShortJson(zoneShortJson.getId(), zoneShortJson.getName())).toList());
            List<ZoneShortJson> children = zonesChildren.get(z.getId());
            // n/a means children list is null not empty
            if (children == null) {
                children = List.of();
            }
            Set<Integer> childIds = children.stream().map(ZoneShortFlatJson::getId).collect(Collectors.toSet());
            z.setChildZoneIds(childIds);
            z.setChildZones(children);
        });
        // Content zones get their bound zones as physical zones. Unlike findById, no ancestor path
        // or sink grouping is computed here.
        zones.stream().filter(z -> z.getType() == NetspkEAamZoneType.CONTENT).forEach(z -> {
            List<ZoneShortJson> physicalZones = zonesChildren.get(z.getId());
            // n/a means children list is null not empty
            if (physicalZones == null) {
                physicalZones = List.of();
            }
            Set<Integer> physicalZonesIds = physicalZones.stream().map(ZoneShortFlatJson::getId).collect(Collectors.toSet());
            z.setPhysicalZoneIds(physicalZonesIds);
            z.setPhysicalZones(physicalZones);
        });

        log.info("{} {} zones found", zones.size(), types);
        return zones;
    }

    @Override
    public int countZonesWithNamePrefix(List<NetspkEAamZoneType> types, String query) {
        // Applies the same type and name-prefix filter as the zone listing, but without the
        // volume-control exclusion and without paging.
        String sql = "select count(*) from aam_zone " + " where aam_zone.type in (:types) and upper(\"name\") like upper(:query || '%')";

        Map<String, Object> params = Map.of("types", types.stream().map(NetspkEAamZoneType::getCode).toList(), "query", query == null ? "" : query);

        Integer count = jdbc.queryForObject(sql, params, Integer.class);
        return count != null ? count : 0;
    }

    @Override
    public int create(int siteId, ZoneCreateData zone) {
        log.debug("Zone to be created: {}", zone);

        // Map.of throws on null values, so the zone's name and type must be non-null. The site id,
        // name and type code form the inserted row.
        Map<String, Object> zoneParams = Map.of("siteid", siteId, "name", zone.getName(), "type", zone.getType().getCode());
        // Inserts the row and returns the requested database-generated columns; only the id is
        // asked for.
        Map<String, Object> returnedZone = RsCommand.insertAndGetDefaults(dsConf, "aam_zone", zoneParams, List.of("id"));
        log.debug("AAM_ZONE record created: {}", returnedZone);

        // The cast assumes the generated id comes back as an Integer.
        int zoneId = (int) returnedZone.get("id");

        // A binding to the parent is written only when a parent id is given, and it is written
        // whatever the parent's type. No aam_prop row is inserted by this method.
        if (zone.getParentZoneId() != null) {
            Map<String, Object> zoneBindParams = Map.of("childid", zoneId, "zoneid", zone.getParentZoneId());
            RsCommand.insertAndGetDefaults(dsConf, "aam_zone_bind", zoneBindParams, List.of());
            log.debug("AAM_ZONE_BIND records created for physical zones");
        }

        log.info("Zone created ID={}, Name={}, Type={}", zoneId, zone.getName(), zone.getType());
        return zoneId;
    }

    @Override
    public boolean existsByIdAndType(int zoneId, NetspkEAamZoneType type) {
        String sql = "select 1 from aam_zone where id = :zoneId and \"type\" = :type";
        // queryForList is used instead of queryForObject, so a missing zone yields an empty list
        // rather than an exception.
        List<Integer> result = jdbc.queryForList(sql, Map.of("zoneId", zoneId, "type", type.getCode()), Integer.class);
        return !result.isEmpty();
    }

    @Override
    public Optional<NetspkEAamZoneType> findByIdAndReturnType(int zoneId) {
        String sql = "select \"type\" from aam_zone where id = :zoneId";
        // Reads the type code of the first matching row and converts it to the enum; an unknown id
        // gives an empty Optional.
        return jdbc.queryForList(sql, Map.of("zoneId", zoneId), Integer.class)
                .stream()
                .findFirst()
                .map(new NetspkEAamZoneTypeConverter()::convertToEntityAttribute);
    }

    @Override
    public boolean checkZoneParentNotInSuccessors(int zoneId, Integer parentId) {
        log.debug("Check zone parent {} does not appear in successors of zone ID={}", parentId, zoneId);
        // The CTE starts at the zone itself, when it is physical, and collects all of its physical
        // descendants. The method returns true when parentId is not among them, meaning that
        // binding the zone under parentId would not form a loop. Choosing the zone itself as its
        // own parent returns false. Because Map.of rejects nulls, parentId must be non-null.
        String sql = "with recursive ids(id) as (" + "      select id from aam_zone where id = :zoneId and \"type\" = :type " + "    union " + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.\"type\" = :type and az.id = azb.childid " + "        join ids on ids.id = azb.zoneid " + ") " + "select id from ids where id = :parentId";
        Map<String, Integer> params = Map.of("zoneId", zoneId, "parentId", parentId, "type", NetspkEAamZoneType.PHYSICAL.getCode());
        return jdbc.queryForList(sql, params, Integer.class).isEmpty();
    }

    @Override
    public void deletePhysicalRecursive(int zoneId) {
        log.debug("Zone to be deleted recursively: {}", zoneId);
        // Removes every assignment of each sink found in the physical subtree, including that
        // sink's assignments to zones outside the subtree. This statement must run before the zone
        // delete, because its subquery finds the subtree through the aam_zone rows that the second
        // statement removes.
        String sqlSinks = "delete from aam_zone_sink where sinkid in (" + "  select sinkid from aam_zone_sink where zoneid in ( \n" + "      with recursive ids(id) as (\n" + "        select id from aam_zone where id = :zoneId and \"type\" = :type\n" + "      union \n" + "        select azb.childid from aam_zone az \n" + "          join aam_zone_bind azb on az.\"type\" = :type and az.id = azb.childid \n" + "          join ids on ids.id = azb.zoneid \n" + "    ) select id from ids))";
        // Deletes the starting zone, when it is physical, together with all of its physical
        // descendants, found by the same traversal used for the sinks.
        String sql = "delete from aam_zone where id in ( " + "with recursive ids(id) as (" + "      select id from aam_zone where id = :zoneId and \"type\" = :type " + "    union " + "      select azb.childid from aam_zone az " + "        join aam_zone_bind azb on az.\"type\" = :type and az.id = azb.childid " + "        join ids on ids.id = azb.zoneid " + "  ) select id from ids )";
        Map<String, Integer> params = Map.of("zoneId", zoneId, "type", NetspkEAamZoneType.PHYSICAL.getCode());
        int countSinks = jdbc.update(sqlSinks, params);
        log.info("Assignment revoked for {} sinks", countSinks);
        int count = jdbc.update(sql, params);
        log.info("Deleted {} zone(s) recursively starting from zone ID = {}", count, zoneId);
    }

    @Override
    public void deleteZone(int zoneId) {
        log.debug("Zone to be deleted: {}", zoneId);
        // Deletes only the single zone row; this method does not remove sinks, bindings or
        // descendants.
        String sql = "delete from aam_zone where id = :zoneId ";
        int count = jdbc.update(sql, Map.of("zoneId", zoneId));
        log.info("Deleted {} zone with ID = {}", count, zoneId);
    }

    /**
     * Loads the zone's prop row through NeedOneUtil.getJustOne. The method reports whether any of
     * enable, mute or multicast stored there differs from the requested value, compared as codes.
     */
    private boolean isPropUpdateNeeded(int zoneId, ZoneJson zoneJson) {
        Relation<AamProp> relationProp = new Relation<>(AamProp.class);
        AamProp prop = NeedOneUtil.getJustOne(relationProp.loadManyByFields(dsConf, Map.of("objectid", zoneId, "objecttype", NetspkEAamPropType.ZONE.getCode())), AamProp.class);

        return !prop.getEnable().equals(zoneJson.getEnabled().getCode()) || !prop.getMute().equals(zoneJson.getMuted().getCode()) || !prop.getMcast().equals(zoneJson.getHasMulticast().getCode());
    }

    @Override
    public void update(int zoneId, ZoneJson zone) {
        log.debug("Zone with ID {} to be updated: {}", zoneId, zone);

        // The name is written on every call; the properties and the parent binding are written
        // only when they change.
        String zoneSql = "update aam_zone set name=:name where id = :zoneId";
        Map<String, Object> zoneParams = Map.of("name", zone.getName(), "zoneId", zoneId);
        int count = jdbc.update(zoneSql, zoneParams);
        log.debug("AAM_ZONE {} records updated", count);

        if (isPropUpdateNeeded(zoneId, zone)) {
            String propSql = "update aam_prop " + " set enable=:enabled, mute=:muted, mcast=:mcast " + " where objectid = :objectid and objecttype = :objecttype";
            Map<String, Integer> propParams = Map.of("objectid", zoneId, "objecttype", NetspkEAamPropType.ZONE.getCode(), "enabled", zone.getEnabled().getCode(), "muted", zone.getMuted().getCode(), "mcast", zone.getHasMulticast().getCode());
            count = jdbc.update(propSql, propParams);
            log.debug("AAM_PROP {} records updated", count);
        }

        if (zone.getType() == NetspkEAamZoneType.PHYSICAL) {
            // Reads the current physical parent binding; bindings to content or volume zones are
            // filtered out here and stay untouched by the rewrite below.
            String parentIdSql = "select azb.zoneid from aam_zone_bind azb " + " join aam_zone azp on azp.id = azb.zoneid and azp.type = :physical " + " where azb.childid = :zoneId";
            Map<String, Integer> parentIdParams = Map.of("zoneId", zoneId, "physical", NetspkEAamZoneType.PHYSICAL.getCode());
            Integer parentId = jdbc.queryForList(parentIdSql, parentIdParams, Integer.class).stream().findFirst().orElse(null);
            Integer newParentId = zone.getParentZoneId();

            // Example: moving from parent 5 to parent 7 deletes the binding (5, zone) and inserts
            // (7, zone). Moving from 5 to null only deletes. Moving from null to 7 only inserts.
            // No cycle check is made here; checkZoneParentNotInSuccessors provides that check.
            if (!Objects.equals(parentId, newParentId)) {
                if (parentId != null) {
                    count = jdbc.update("delete from aam_zone_bind where zoneid = :parentId and childid = :zoneId", Map.of("zoneId", zoneId, "parentId", parentId));
                    log.debug("AAA_ZONE_BIND " + "{} record(s) deleted for zoneid={}, childid={} ", count, parentId, zoneId);
                }
                if (newParentId != null) {
                    count = jdbc.update("insert into aam_zone_bind (zoneid, childid) values (:newParentId, :zoneId)", Map.of("zoneId", zoneId, "newParentId", newParentId));
                    log.debug("AAA_ZONE_BIND " + "{} record(s) inserted for zoneid={}, childid={} ", count, newParentId, zoneId);
                }
            }
        }
        log.info("Zone updated ID={}, Name={}, Type={}", zoneId, zone.getName(), zone.getType());
    }

    @Override
    public boolean checkZoneOfTypeExists(Integer zoneId, NetspkEAamZoneType type) {
        log.debug("Check zone ID={}, type={} exists", zoneId, type);
        // zoneId is optional parameter so exists can be true if not provided
        return zoneId == null || existsByIdAndType(zoneId, type);
    }

    /**
     * Row mapper for findIfExists; it reads only the id column.
     */
    private static ZoneJson mapZoneId(ResultSet rs, int rowNum) throws SQLException {
        ZoneJson result = new ZoneJson();
        result.setId(rs.getInt("id"));
        return result;
    }

    /**
     * Maps a row of the zone query, which must supply the id, name, type, enabled, muted, mcast,
     * sinkstats and sink_ids columns. A new converter instance is created for each row.
     */
    private static ZoneJson mapZone(ResultSet rs, int rowNum) throws SQLException {
        ZoneJson result = new ZoneJson();
        result.setId(rs.getInt("id"));
        result.setName(rs.getString("name"));
        result.setType(new NetspkEAamZoneTypeConverter().convertToEntityAttribute(rs.getInt("type")));
        result.setEnabled(new NetspkEAamDefaultBoolConverter().convertToEntityAttribute(rs.getInt("enabled")));
        result.setMuted(new NetspkEAamDefaultBoolConverter().convertToEntityAttribute(rs.getInt("muted")));
        // The cast assumes the driver returns Integer[] for the integer array. Set.of throws on
        // duplicate or null elements, so the zone's sink ids must be unique and non-null.
        result.setSinkIds(Set.of((Integer[]) rs.getArray("sink_ids").getArray()));
        result.setHasMulticast(new NetspkEAamDefaultBoolConverter().convertToEntityAttribute(rs.getInt("mcast")));
        result.setSinkStats(new NetspkEAamDefaultBoolConverter().convertToEntityAttribute(rs.getInt("sinkstats")));
        return result;
    }

    /**
     * Maps the id, name and type columns; several queries alias their columns to exactly these
     * names so that this mapper can serve all of them.
     */
    private static ZoneShortJson mapZoneShort(ResultSet rs, int rowNum) throws SQLException {
        ZoneShortJson result = new ZoneShortJson();
        result.setId(rs.getInt("id"));
        result.setName(rs.getString("name"));
        result.setType(new NetspkEAamZoneTypeConverter().convertToEntityAttribute(rs.getInt("type")));
        return result;
    }

    private static PathElementJson mapPathElement(ResultSet rs, int rowNum) throws SQLException {
        PathElementJson result = new PathElementJson();
        result.setId(rs.getInt("id"));
        result.setName(rs.getString("name"));
        result.setType(new NetspkEAamZoneTypeConverter().convertToEntityAttribute(rs.getInt("type")));
        return result;
    }

    /**
     * Maps one device row. Missing discovery data falls back to defaults: type UNKNOWN, status
     * OFFLINE and power status OK. The model name, capabilities and input gain bounds are then
     * derived from the resolved type.
     */
    private static DeviceJson mapDev(ResultSet rs, int rowNum) throws SQLException {
        DeviceJson dj = new DeviceJson();
        dj.setMac(rs.getString("mac"));
        dj.setName(rs.getString("name"));
        dj.setProductName(rs.getString("product_name"));
        dj.setIpAddress(rs.getString("ip_address"));
        dj.setFwVersion(rs.getString("fw_version"));
        dj.setEnabled(rs.getBoolean("enable"));
        int type = rs.getObject("type", Integer.class) != null ? rs.getInt("type") : NetspkEAamDevType.UNKNOWN.getCode();
        dj.setType(new NetspkEAamDevTypeConverter().convertToEntityAttribute(type));
        dj.setModelName(dj.getType().getMn());
        int status = rs.getObject("status", Integer.class) != null ? rs.getInt("status") : NetspkEAamStatus.OFFLINE.getCode();
        dj.setStatus(new NetspkEAamStatusConverter().convertToEntityAttribute(status));
        // getInt returns 0 for a NULL sink_stat_source, so a synchronized device without a
        // sink-stat row stays SYNCHRONIZED, and any non-zero source upgrades it to STREAMING.
        if (dj.getStatus().equals(NetspkEAamStatus.SYNCHRONIZED) && rs.getInt("sink_stat_source") != 0) {
            dj.setStatus(NetspkEAamStatus.STREAMING);
        }
        // multicastSuccess is false only when the screening status equals FAILED and adsst_mcast
        // is true. A device with no screening row reads adsst_mcast as false, so the flag is true.
        dj.setMulticastSuccess(NetspkEAamDevScreeningStatus.FAILED.getCode() != rs.getInt("screen_stat_status") || !rs.getBoolean("adsst_mcast"));
        dj.setCapabilities(DeviceUtil.getCapabilities(dj.getType()));
        dj.setMaxInputGain(dj.getType().getInputGmax());
        dj.setMinInputGain(dj.getType().getInputGmin());
        int powerStatus = rs.getObject("power_status", Integer.class) != null ? rs.getInt("power_status") : NetspkEAamPowerStatus.OK.getCode();
        dj.setPowerStatus(new NetspkEAamPowerStatusConverter().convertToEntityAttribute(powerStatus));
        return dj;
    }

    /**
     * Result-set extractor that groups sink rows into lists keyed by device stringid. inZone is
     * always set to true because every row comes through the zone-sink join. Within each list,
     * sinks keep the query's row order.
     */
    private static Map<String, List<AamDevSinkJson>> groupSinksByDevId(ResultSet rs) throws SQLException {
        Map<String, List<AamDevSinkJson>> groupMap = new HashMap<>();
        while (rs.next()) {
            AamDevSinkJson sj = new AamDevSinkJson();
            sj.setId(rs.getInt("id"));
            sj.setName(rs.getString("name"));
            sj.setDeviceName(rs.getString("dev_name"));
            sj.setOutputGain(rs.getInt("volume"));
            sj.setOutputGainDB(rs.getInt("volumeDB"));
            sj.setInZone(true);
            // getBigDecimal is used to detect SQL NULL, since getInt would return 0 for it; the
            // flag is true only when the maintenance state is 2.
            sj.setTestToneIsPlaying(rs.getBigDecimal("testtone_status") == null ? false : rs.getInt("testtone_status") == 2);

            String devStringId = rs.getString("dev_stringid");
            List<AamDevSinkJson> list = groupMap.computeIfAbsent(devStringId, k -> new ArrayList<>(1));
            list.add(sj);
        }
        return groupMap;
    }

    /**
     * Result-set extractor that groups related zones by the zoneId column, so one query can serve
     * every zone on a page.
     */
    private static Map<Integer, List<ZoneShortJson>> groupByZoneId(ResultSet rs) throws SQLException {
        Map<Integer, List<ZoneShortJson>> groupMap = new HashMap<>();
        while (rs.next()) {
            ZoneShortJson zoneShortJson = new ZoneShortJson();
            zoneShortJson.setId(rs.getInt("id"));
            zoneShortJson.setName(rs.getString("name"));
            zoneShortJson.setType(new NetspkEAamZoneTypeConverter().convertToEntityAttribute(rs.getInt("type")));
            int zoneId = rs.getInt("zoneId");
            List<ZoneShortJson> list = groupMap.computeIfAbsent(zoneId, k -> new ArrayList<>(32));
            list.add(zoneShortJson);
        }
        return groupMap;
    }

    @Override
    public List<AamZone> getSinkZones(Integer sinkId) {
        // Returns the zones, as bare zone rows, to which the given sink is assigned.
        return defaultRelation.loadMany(dsConf, "join aam_zone_sink azs on z.id=azs.zoneid where azs.sinkid=:sinkid", Map.of("sinkid", sinkId));
    }

    @Override
    public void save(AamZone aamZone) {
        // Builds the zone relation with its AamProp join, restricted by OBJECTTYPE_2, and saves
        // the zone through it.
        Relation<AamZone> relationZ = new Relation<>(AamZone.class).withAlias("z").withNonInsertableNulls().withJoins(new ToOne<>(AamProp.class).withAlias("p").withNonInsertableNulls().withCondition(OBJECTTYPE_2));

        relationZ.save(dsConf, aamZone);
    }

    @Override
    public void saveUnderParent(AamZone aamZone, int parentZone) {
        Relation<AamZoneBind> relation = new Relation<>(AamZoneBind.class);
        if (aamZone.getId() != null) {
            save(aamZone);
            AamZoneBind aamZoneBind = new AamZoneBind();
            aamZoneBind.setZoneid(parentZone);
            aamZoneBind.setChildid(aamZone.getId());
            try {
                relation.save(dsConf, aamZoneBind);
            } catch (SaveException e) {
                if (e.getSqlException().getMessage() != null && e.getSqlException().getMessage().contains("duplicate key")) {
                    return;
                }
                throw e;
            }
        } else {
            save(aamZone);
            AamZoneBind aamZoneBind = new AamZoneBind();
            aamZoneBind.setZoneid(parentZone);
            aamZoneBind.setChildid(aamZone.getId());
            relation.save(dsConf, aamZoneBind);
        }
    }

    @Override
    public Set<Integer> getAllSubids(int zoneId, NetspkEAamZoneType type) {
        // The anchor selects the zone itself, provided it has the requested type, and the
        // recursion adds descendants of that same type. A physical A with child B and grandchild C
        // gives {A, B, C}; a zone of another type gives an empty set.
        List<LinkedHashMap<String, Object>> selectMultipleVectors = RsCommand.selectMultipleVectors(dsConf, "WITH RECURSIVE ids (id) AS\n" + "(\n" + "  SELECT id\n" + "  FROM aam_zone\n" + "  WHERE id = :zoneId  AND   \"type\" = :zoneType\n" + "  UNION\n" + "  SELECT azb.childid\n" + "  FROM aam_zone az\n" + "    JOIN aam_zone_bind azb\n" + "      ON az.\"type\" = :zoneType\n" + "     AND az.id = azb.childid\n" + "    JOIN ids ON ids.id = azb.zoneid\n" + ")\n" + "SELECT id FROM ids", Map.of("zoneId", zoneId, "zoneType", type.getCode()));
        return selectMultipleVectors.stream().map(m -> (Integer) m.get("id")).collect(Collectors.toSet());
    }

    @Override
    public AamZone getAamZone(int zoneId) {
        Relation<AamZone> relationZ = new Relation<>(AamZone.class).withAlias("z").withNonInsertableNulls()
                .withJoins(new ToOne<>(AamProp.class).withAlias("p").withNonInsertableNulls().withCondition(OBJECTTYPE_2),
                        new ToMany<>(AamZoneSink.class).withAlias("zs")
                );
        return relationZ.loadOneById(dsConf, zoneId);
    }

    @Override
    public Optional<AamZone> getAamZoneOpt(int zoneId) {
        Relation<AamZone> relationZ = new Relation<>(AamZone.class).withAlias("z").withNonInsertableNulls()
                .withJoins(new ToOne<>(AamProp.class).withAlias("p").withNonInsertableNulls().withCondition(OBJECTTYPE_2),
                        new ToMany<>(AamZoneSink.class).withAlias("zs")
                );
        return relationZ.loadOneByIdOpt(dsConf, zoneId);
    }

    @Override
    public AamZone getAamZone(int zoneId, NetspkEAamZoneType type) {
        Relation<AamZone> relationInt = new Relation<>(AamZone.class).withAlias("z").withNonInsertableNulls()
                .withJoins(new ToOne<>(AamProp.class).withAlias("p").withNonInsertableNulls().withCondition(OBJECTTYPE_2)
                        .withJoins(
                                new ToMany<>(AamPropCategory.class).withAlias("pc")
                                        .withJoins(
                                                new ToOnePrim<>(AamCategory.class).withAlias("ac")
                                        )
                        )
                );
        List<AamZone> zones = relationInt.loadManyByFields(dsConf, Map.of("id", zoneId, "type", type.getCode()));
        if (zones != null && !zones.isEmpty()) {
            return zones.get(0);
        }
        return null;
    }

    @Override
    public AamZone getAamZoneWithChildren(int zoneId) {
        Relation<AamZone> relation = new Relation<AamZone>(AamZone.class)
                .withAlias("z")
                .withJoins(
                        new ToOne<>(AamProp.class).withAlias("ap"),
                        new ToMany<>(AamZoneBind.class).withAlias("zb"),
                        new ToMany<>(AamZoneSink.class).withAlias("zs")
                                .withJoins(
                                        new ToOnePrim<>(AamDevSink.class).withAlias("s")
                                                .withJoins(new ToOnePrim<>(AamDev.class).withAlias("ad"))
                                )
                );
        String query = "join aam_prop ap on (ap.objecttype=:objectType and ap.objectid=z.id) "
                + "left join aam_zone_bind zb on (z.id=zb.zoneid) "
                + "left join aam_zone_sink zs on (z.id=zs.zoneid) "
                + "left join aam_dev_sink s on (zs.sinkid=s.id) "
                + "left join aam_dev ad on (ad.id=s.devid) "
                + "where z.id=:id";
        return relation.selectOne(dsConf, query, Map.of("objectType", NetspkEAamPropType.ZONE.getCode(), "id", zoneId));
    }

    @Override
    public AamZone getAamZoneWithChildrenByClientId(String clientId) {
        Relation<AamZone> relation = new Relation<AamZone>(AamZone.class)
                .withAlias("z")
                .withJoins(
                        new ToOne<>(AamProp.class).withAlias("ap"),
                        new ToMany<>(AamZoneBind.class).withAlias("zb"),
                        new ToMany<>(AamZoneSink.class).withAlias("zs")
                                .withJoins(
                                        new ToOnePrim<>(AamDevSink.class).withAlias("s")
                                                .withJoins(new ToOnePrim<>(AamDev.class).withAlias("ad"))
                                )
                );
        String query = "join aam_prop ap on (ap.objecttype=:objectType and ap.objectid=z.id) "
                + "left join aam_zone_bind zb on (z.id=zb.zoneid) "
                + "left join aam_zone_sink zs on (z.id=zs.zoneid) "
                + "left join aam_dev_sink s on (zs.sinkid=s.id) "
                + "left join aam_dev ad on (ad.id=s.devid) "
                + "where z.clientid=:clientId";
        return relation.selectOne(dsConf, query, Map.of("objectType", NetspkEAamPropType.ZONE.getCode(), "clientId", clientId));
    }

    @Override
    public List<AamZone> getPureContentZones(Integer sourceId) {
        Relation<AamZone> relation = new Relation<>(AamZone.class).withAlias("z");
        if (sourceId != null) {
            return relation.selectMany(dsConf, "join aam_prop ap on (ap.objecttype=:objectType and ap.objectid=z.id) join aam_prop_source aps on aps.propid=ap.id where z.type=:zoneType and aps.sourceid=:sourceId",
                    Map.of("zoneType", NetspkEAamZoneType.CONTENT.getCode(), "objectType", NetspkEAamPropType.ZONE.getCode(), "sourceId", sourceId));
        } else {
            return relation.selectMany(dsConf, "join aam_prop ap on (ap.objecttype=:objectType and ap.objectid=z.id) join aam_prop_source aps on aps.propid=ap.id where z.type=:zoneType",
                    Map.of("zoneType", NetspkEAamZoneType.CONTENT.getCode(),
                            "objectType", NetspkEAamPropType.ZONE.getCode()));
        }

    }

    @Override
    public int getMaxChildDepth(int zoneId) {
        // Level 1 is the zone's direct physical children, and each recursive step adds one. A→B→C,
        // all physical, gives 2 for A. The \s escape keeps a trailing space that a text block
        // would otherwise strip. orElse(0) covers an empty result from getOne.
        String sql = """
                with recursive zone_hierarchy as (
                  select azb.zoneid, azb.childid, 1 as lvl
                    from aam_zone_bind azb\s
                    join aam_zone az on az.id = azb.childid
                    where azb.zoneid = :zoneId and az."type" = :zoneTypeCode
                  union
                  select azb.zoneid, azb.childid, lvl + 1 as lvl
                    from aam_zone_bind azb
                    join aam_zone az on az.id = azb.childid
                    join zone_hierarchy zh on azb.zoneid = zh.childid
                    where az."type" = :zoneTypeCode
                )
                select max(lvl) as max_depth from zone_hierarchy
                """;
        Map<String, Object> params = Map.of("zoneId", zoneId, "zoneTypeCode", NetspkEAamZoneType.PHYSICAL.getCode());
        return RsCommand.<MaxDepthWrapper>getOne(dsConf, MaxDepthWrapper.class, sql, params).map(MaxDepthWrapper::getMaxDepth).orElse(0);
    }

    @Override
    public int getMaxParentDepth(int zoneId) {
        // Mirrors getMaxChildDepth upward: level 1 is the physical parent, and each step climbs
        // one more physical ancestor. C under B under A gives 2 for C.
        String sql = """
                with recursive zone_parents as (
                  select azb.childid as zone_id, azb.zoneid as parent_id, 1 as lvl
                    from aam_zone_bind azb\s
                    join aam_zone az on az.id = azb.zoneid
                    where azb.childid = :zoneId and az."type" = :zoneTypeCode
                  union
                  select azb.childid as zone_id, azb.zoneid as parent_id, lvl + 1 as lvl
                    from aam_zone_bind azb
                    join aam_zone az on az.id = azb.zoneid
                    join zone_parents zp on azb.childid = zp.parent_id
                    where az."type" = :zoneTypeCode
                )
                select max(lvl) as max_depth from zone_parents""";
        Map<String, Object> params = Map.of("zoneId", zoneId, "zoneTypeCode", NetspkEAamZoneType.PHYSICAL.getCode());
        return RsCommand.<MaxDepthWrapper>getOne(dsConf, MaxDepthWrapper.class, sql, params).map(MaxDepthWrapper::getMaxDepth).orElse(0);
    }

    /**
     * Target of the single max_depth column read by getOne in the two depth queries.
     */
    @Data
    public static class MaxDepthWrapper {
        int maxDepth;
    }

    @Override
    public List<AamZone> getZones(List<NetspkEAamZoneType> types) {
        Relation<AamZone> relation = new Relation<AamZone>(AamZone.class)
                .withAlias("z")
                .withJoins(
                        new ToOne<>(AamProp.class).withAlias("ap")
                                .withJoins(
                                        new ToMany<>(AamPropCategory.class).withAlias("apc")
                                                .withJoins(
                                                        new ToOnePrim<>(AamCategory.class).withAlias("ac")
                                                )
                                ),
                        new ToMany<>(AamZoneBind.class).withAlias("zb"),
                        new ToMany<>(AamZoneSink.class).withAlias("zs")
                                .withJoins(
                                        new ToOnePrim<>(AamDevSink.class).withAlias("s")
                                                .withJoins(new ToOnePrim<>(AamDev.class).withAlias("ad"))
                                )
                );

        String query = "join aam_prop ap on (ap.objecttype=:objectType and ap.objectid=z.id) "
                + "left join aam_prop_category apc on (ap.id=apc.propid) "
                + "left join aam_category ac on (ac.id=apc.categoryid) "
                + "left join aam_zone_bind zb on (z.id=zb.zoneid) "
                + "left join aam_zone_sink zs on (z.id=zs.zoneid) "
                + "left join aam_dev_sink s on (zs.sinkid=s.id) "
                + "left join aam_dev ad on (ad.id=s.devid) ";

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("objectType", NetspkEAamPropType.ZONE.getCode());
        if (types != null) {
            query = query + " where z.type in (:zoneType) ";
            map.put("zoneType", types.stream().map(NetspkEAamZoneType::getCode).toList());
        }
        query = query + "order by z.name ";

        return relation.selectMany(dsConf, query, map);
    }

    @Override
    public List<AamZone> getAll() {
        // Delegates with a null type list, which selects every zone that has a prop row, ordered
        // by name.
        return getZones(null);
    }


    /**
     * Example: Sort.by("name").descending() prints as "name: DESC", and removing the colon gives
     * "name DESC". A sort naming an unlisted property such as "password", or an empty sort, falls
     * back to "name ASC".
     */
    private String getValidSortValue(Sort sort) {
        Sort result = defaultSort;
        if (sort != null) {
            Optional<Sort.Order> optional = sort.get().findFirst();
            // every order goes into the SQL text, so each property has to be whitelisted
            if (optional.isPresent() && sort.get().allMatch(order -> validSortColumns.contains(order.getProperty()))) {
                result = sort;
            }
        }
        return result.toString().replace(":", "");
    }

    @Override
    public AamZone getRootZone() {
        // The root zone's id comes from the database function nnf_AAM_GET_ROOT_ZONE_ID called with
        // -1; the relation then loads that zone row.
        Relation<AamZone> relationRZ = new Relation<>(AamZone.class).withAlias("az");
        return relationRZ.selectOne(dsConf, "where az.id = nnf_AAM_GET_ROOT_ZONE_ID(-1)", Map.of());
    }

    /**
     * Converts the started timestamp to LocalDateTime, passing NULL through as null.
     */
    private static LocalDateTime mapZoneStarted(ResultSet rs, int rowNum) throws SQLException {
        Timestamp timestamp = rs.getTimestamp("started");
        if (timestamp == null) {
            return null;
        }
        return timestamp.toLocalDateTime();
    }

    @Override
    public LocalDateTime getZoneStarted(int zoneId) {
        // The database function nnf_AAM_GET_PLAY_ZONE_Q1 supplies the start time; the method
        // returns null when there is no row or the value is NULL.
        String sqlZone = "select nnf_AAM_GET_PLAY_ZONE_Q1(:id) as started";
        Map<String, Integer> paramsZone = Map.of("id", zoneId);
        List<LocalDateTime> list = jdbc.query(sqlZone, paramsZone, AamZoneDaoImpl::mapZoneStarted);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    @Override
    public List<AamZone> listByIds(Set<Integer> ids) {
        // The set is expanded into the IN list by the mapper's named-parameter handling.
        return defaultRelation.selectMany(dsConf, " where z.id in (:ids)",
                Map.of("ids", ids));
    }

    @Override
    public Optional<AamZone> findByIdAndType(int id, NetspkEAamZoneType type, boolean includeTemporary) {
        // Builds the where clause on top of FULL_JOIN. When includeTemporary is false, zones that
        // have an aam_temporary row are excluded through the at join.
        String join = FULL_JOIN + " where z.id=:id and z.type=:type ";
        if (!includeTemporary) {
            join += "and at.id is null ";
        }
        return fullRelation.selectOneOpt(dsConf, join, Map.of("id", id, "type", type.getCode()));
    }

    @Override
    public List<AamZone> listByType(NetspkEAamZoneType type) {
        // Always excludes zones that have an aam_temporary row.
        return fullRelation.selectMany(dsConf, FULL_JOIN + " where z.type=:type and at.id is null", Map.of("type", type.getCode()));
    }

    /**
     * This is an instance field declared after the methods, but it is initialised during
     * construction, so it is set before any method can use it. The prop and temporary type codes
     * are concatenated as literal numbers. Each alias must match the fullRelation tree, except at,
     * which exists only for the temporary filter.
     */
    private final String FULL_JOIN =
            "left join aam_prop ap on z.id = ap.objectid and ap.objecttype = " + NetspkEAamPropType.ZONE.getCode() + " " +
                    "left join aam_prop_source aps on ap.id = aps.propid " +
                    "left join aam_dev_source ads on ads.id = aps.sourceid " +
                    "left join aam_text_profile atxp on (atxp.id = ads.textprofileid) " +
                    "left join aam_text_source atxs on (atxs.id = ads.textsourceid) " +
                    "left join aam_playlist apl on (apl.id = ads.propid) " +
                    "left join aam_playlist_item apli on (apli.playlistid = apl.id) " +
                    "left join aam_library_item ali on (ali.id = apli.fileid) " +
                    "left join aam_zone_bind azb on (azb.zoneid = z.id) " +
                    "left join aam_zone_sink azs on (azs.zoneid = z.id) " +
                    "left join aam_dev_sink adsn on adsn.id = azs.sinkid " +
                    "left join aam_temporary at on at.objectid = z.id and at.objecttype = " + NetspkEAamTemporaryType.ZONE.getCode();
}
