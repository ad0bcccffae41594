/*
 * Builds combined device views from two tables: AamDev rows, with their sinks, zones, display and
 * sources joined in, and AamDisDev rows that share the same stringid. getDevice and both
 * getAllDevices overloads build a Relation join tree, run a hand-written join clause, load
 * AamDisDev rows separately and hand both lists to mergeAll. mergeAll pairs rows by stringid and
 * turns rows found on only one side into AamDevAll views. The list methods then filter in memory,
 * take the count and cut one page with filterByPaging, so paging never reaches the database. All
 * queries run through the one injected DSConf.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.apiweb.v1.controller.device.MissingItem;
import com.dortedex.aam.admin.apiweb.v1.controller.device.SpkStatusFilter;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAll;
import com.dortedex.aam.admin.db.model.sub.AamDevDisplay;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDevSourceInput;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;
import com.dortedex.aam.admin.db.model.sub.AamMaintenance;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.util.ObjectFilter;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.error.GeneralExceptionCodes;
import cz.nn.netspeaker.common.gen.enums.NetEPtpStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.SimpleQuery;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Holds no state besides the injected DSConf, and every method builds new Relation objects on each
 * call, so calls do not share query state.
 */
@Component
public class AamDisDevDaoImpl implements AamDisDevDao {

    /**
     * Maps the sort property names that callers may send to their column names, for example
     * ipAddress to ipaddr.
     */
    public static final Map<String, String> ALLOWED_SORT_COLUMNS = Map.of(
            "ipAddress", "ipaddr",
            "name", "name"
    );

    /**
     * Both ORDER BY suffixes begin with a space so they can be appended straight after a where
     * clause. The ipaddr one sorts on the joined alias add, so it only works in queries that join
     * aam_dis_dev as add.
     */
    private static final String ORDER_BY_NAME = " order by d.name";
    private static final String ORDER_BY_IP_ADDR = " order by add.ipaddr";

    /**
     * Data source configuration that every Relation load, select and save in this class uses.
     */
    @Autowired
    private DSConf dsConf;

    @Override
    public List<AamDisDev> getDevices() {
        Relation<AamDisDev> relation = new Relation<>(AamDisDev.class);

        return relation.loadManyAll(dsConf);
    }


    /**
     * Only the first sort order is checked, and only the property "ipAddress" switches to IP
     * ordering; its direction is ignored. A null pageable, an unsorted one or any other property
     * gives name ordering. Example: sort ipAddress,desc yields " order by add.ipaddr" with no
     * desc.
     */
    private String getOrderBy(Pageable pageable) {
        String result = ORDER_BY_NAME;
        if (pageable != null) {
            Optional<Sort.Order> orderOpt = pageable.getSort().get().findFirst();
            if (orderOpt.isPresent() && orderOpt.get().getProperty().equals("ipAddress")) {
                result = ORDER_BY_IP_ADDR;
            }
        }
        return result;
    }

    /**
     * Looks up one device by stringid, passed as mac, in both tables and returns the merged view.
     * It throws a NOT_FOUND AxisErrorException carrying the mac only when neither table has a row
     * for it.
     */
    @Override
    public AamDevAll getDevice(String mac) {

        // Each alias in this tree has a matching table alias in the join clause below, so renaming
        // one requires renaming the other. Sinks carry their stat and its source, their zone links
        // with zone and zone prop, and their maintenance rows. The device itself carries an
        // AamDisDev, a screening stat, a display with its profile, and its own sources with
        // inputs.
        Relation<AamDev> relationDev = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(new ToMany<>(AamDevSink.class)
                        .withAlias("ds")
                        .withJoins(new ToOne<>(AamDevSinkStat.class)
                                        .withAlias("adss")
                                        .withJoins(new ToOnePrim<>(AamDevSource.class)
                                                .withAlias("ads")),
                                new ToMany<>(AamZoneSink.class)
                                        .withAlias("azs")
                                        .withJoins(new ToOnePrim<>(AamZone.class)
                                                .withAlias("az")
                                                .withJoins(
                                                        new ToOne<>(AamProp.class)
                                                                .withAlias("ap")
                                                )),
                                new ToMany<>(AamMaintenance.class)
                                        .withAlias("am")),
                        new ToOne<>(AamDisDev.class)
                                .withAlias("add"),
                        new ToOne<>(AamDevScreeningStat.class)
                                .withAlias("adsst"),
                        new ToOnePrim<>(AamDevDisplay.class)
                                .withAlias("addp")
                                .withJoins(
                                        new ToOnePrim<>(AamDisplayProfile.class)
                                                .withAlias("adp")),
                        new ToMany<>(AamDevSource.class)
                                .withAlias("ads2")
                                .withJoins(
                                        new ToOnePrim<>(AamDevSourceInput.class)
                                                .withAlias("adsi"))
                );

        // The prop join keeps only rows whose objecttype is the ZONE code, so only zone props
        // attach to zones. ads2 joins the sources owned by the device, and adsi attaches only to
        // ads2 rows of INPUT type. Unlike the list queries, this clause has no d.leader filter,
        // and it binds :mac as a named parameter.
        String condition = "left join aam_dev_sink ds on d.id=ds.devid" +
                " left join aam_dev_sink_stat adss on ds.id=adss.sinkid" +
                " left join aam_dev_source ads on adss.sourceid=ads.id" +
                " left join aam_dis_dev add on add.stringid=d.stringid" +
                " left join aam_zone_sink azs on ds.id=azs.sinkid" +
                " left join aam_zone az on azs.zoneid=az.id" +
                " left join aam_prop ap on ap.objectid=az.id and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode() +
                " left join aam_maintenance am on ds.id=am.int1" +
                " left join aam_dev_screening_stat adsst on adsst.devid = d.id" +
                " left join aam_dev_display addp on d.id=addp.devid" +
                " left join aam_display_profile adp on addp.profileid=adp.id" +
                " left join aam_dev_source ads2 on ads2.devid=d.id" +
                " left join aam_dev_source_input adsi on adsi.id=ads2.propid and ads2.type=" + NetspkEAamSourceType.INPUT.getCode() +
                " where d.stringid=:mac";

        // The result is empty when no AamDev row has this stringid.
        List<AamDev> aamDev = relationDev.selectMany(dsConf,
                condition,
                Map.of("mac", mac));

        Relation<AamDisDev> relationDisDev = new Relation<>(AamDisDev.class).withAlias("dd");

        // Reads the AamDisDev rows whose stringid column equals mac, with no SIP_MIC exclusion.
        List<AamDisDev> aamDisDevs = relationDisDev.loadManyByFields(dsConf, Map.of("stringid", mac));

        // mergeAll still yields an unmanaged entry when only the AamDisDev side has the mac, so
        // the error below fires only when both lists are empty.
        List<AamDevAll> allDevices = mergeAll(aamDev, aamDisDevs);

        if (allDevices.isEmpty()) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(GeneralExceptionCodes.DEVICE_MAC_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value(), new Object[]{mac}));
        }

        // When mergeAll returns several entries, entries built from AamDev rows come first, so one
        // of those wins over an AamDisDev-only entry.
        return allDevices.getFirst();
    }


    /**
     * Lists non-leader AamDev devices together with all AamDisDev rows not of SIP_MIC type,
     * filters them in memory by query, status, zones and missingItem, then returns one page. The
     * page total is the filtered count, not the page length.
     */
    @Override
    public Page<AamDevAll> getAllDevices(Pageable pageable, String query, SpkStatusFilter filterStatus, boolean onlyWithoutZones, MissingItem missingItem) {

        // Same join tree as getDevice, plus the device accessories under alias ada.
        Relation<AamDev> relationDev = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(new ToMany<>(AamDevSink.class)
                        .withAlias("ds")
                        .withJoins(new ToOne<>(AamDevSinkStat.class)
                                        .withAlias("adss")
                                        .withJoins(new ToOnePrim<>(AamDevSource.class)
                                                .withAlias("ads")),
                                new ToMany<>(AamZoneSink.class)
                                        .withAlias("azs")
                                        .withJoins(new ToOnePrim<>(AamZone.class)
                                                .withAlias("az")
                                                .withJoins(
                                                        new ToOne<>(AamProp.class)
                                                                .withAlias("ap")
                                                )),
                                new ToMany<>(AamMaintenance.class)
                                        .withAlias("am")),
                        new ToOne<>(AamDisDev.class)
                                .withAlias("add"),
                        new ToOne<>(AamDevScreeningStat.class)
                                .withAlias("adsst"),
                        new ToOnePrim<>(AamDevDisplay.class)
                                .withAlias("addp")
                                .withJoins(
                                        new ToOnePrim<>(AamDisplayProfile.class)
                                                .withAlias("adp")),
                        new ToMany<>(AamDevAccessory.class)
                                .withAlias("ada"),
                        new ToMany<>(AamDevSource.class)
                                .withAlias("ads2")
                                .withJoins(
                                        new ToOnePrim<>(AamDevSourceInput.class)
                                                .withAlias("adsi"))
                );

        // Takes no bind parameters. Rows come back ordered by name or by the joined IP address, as
        // getOrderBy decides from pageable.
        String condition = "left join aam_dev_sink ds on d.id=ds.devid" +
                " left join aam_dev_sink_stat adss on ds.id=adss.sinkid" +
                " left join aam_dev_source ads on adss.sourceid=ads.id" +
                " left join aam_dis_dev add on add.stringid=d.stringid" +
                " left join aam_zone_sink azs on ds.id=azs.sinkid" +
                " left join aam_zone az on azs.zoneid=az.id" +
                " left join aam_prop ap on ap.objectid=az.id and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode() +
                " left join aam_maintenance am on ds.id=am.int1" +
                " left join aam_dev_screening_stat adsst on adsst.devid = d.id" +
                " left join aam_dev_display addp on d.id=addp.devid" +
                " left join aam_display_profile adp on addp.profileid=adp.id" +
                " left join aam_dev_accessory ada on ada.devid = d.id" +
                " left join aam_dev_source ads2 on ads2.devid=d.id" +
                " left join aam_dev_source_input adsi on adsi.id=ads2.propid and ads2.type=" + NetspkEAamSourceType.INPUT.getCode() +
                " where d.leader=false " + getOrderBy(pageable);

        List<AamDev> allAamDevs = relationDev.selectMany(dsConf, new SimpleQuery(condition));

        Relation<AamDisDev> relationDisDev = new Relation<>(AamDisDev.class).withAlias("dd");
        // AamDisDev rows are ordered by stringid, and SIP_MIC devices are excluded here only. The
        // d.leader filter does not apply to this table.
        List<AamDisDev> allAamDisDevs = relationDisDev.loadMany(dsConf, new SimpleQuery("where dd.type<>:sipMicType order by dd.stringid",
                Map.of("sipMicType", NetspkEAamDevType.SIP_MIC.getCode())));

        // The merged list holds the AamDev entries in SQL order first, then the AamDisDev-only
        // entries in stringid order, so the requested sort orders only the first part.
        List<AamDevAll> allDevices = mergeAll(allAamDevs, allAamDisDevs);

        allDevices = filterByQueryAndStatus(allDevices, query, filterStatus, onlyWithoutZones, missingItem);

        // The count is taken after filtering but before paging, so PageImpl reports the total
        // number of matches across all pages.
        int count = allDevices.size();

        allDevices = filterByPaging(allDevices, pageable);
        return new PageImpl<>(allDevices, pageable, count);
    }

    /**
     * ObjectFilter variant. Its join tree lacks maintenance, screening stat, display, accessories
     * and sources, so the fields merge and convert copy from those joins are not loaded here.
     * Conditions come from the filter's where string and its parameter map.
     */
    @Override
    public Page<AamDevAll> getAllDevices(Pageable pageable, ObjectFilter filterQuery) {

        Relation<AamDev> relationDev = new Relation<>(AamDev.class)
                .withAlias("d")
                .withJoins(new ToMany<>(AamDevSink.class)
                        .withAlias("ds")
                        .withJoins(new ToOne<>(AamDevSinkStat.class)
                                        .withAlias("adss")
                                        .withJoins(new ToOnePrim<>(AamDevSource.class)
                                                .withAlias("ads")),
                                new ToMany<>(AamZoneSink.class)
                                        .withAlias("azs")
                                        .withJoins(new ToOnePrim<>(AamZone.class)
                                                .withAlias("az")
                                                .withJoins(
                                                        new ToOne<>(AamProp.class)
                                                                .withAlias("ap")
                                                ))),
                        new ToOne<>(AamDisDev.class)
                                .withAlias("add")
                );

        Relation<AamDisDev> relationDisDev = new Relation<>(AamDisDev.class).withAlias("dd");

        List<AamDev> allAamDevs;
        List<AamDisDev> allAamDisDevs;

        String condition = "";
        // getWhereString must not return null, since isBlank is called on it directly.
        String whereString = filterQuery.getWhereString();
        // With no filter text, both tables load just as in the other overload, but with the
        // smaller join set.
        if (whereString.isBlank()) {
            condition = "left join aam_dev_sink ds on d.id=ds.devid" +
                    " left join aam_dev_sink_stat adss on ds.id=adss.sinkid" +
                    " left join aam_dis_dev add on add.stringid=d.stringid" +
                    " left join aam_dev_source ads on adss.sourceid=ads.id" +
                    " left join aam_zone_sink azs on ds.id=azs.sinkid" +
                    " left join aam_zone az on azs.zoneid=az.id" +
                    " left join aam_prop ap on ap.objectid=az.id and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode() +
                    " where d.leader=false" + getOrderBy(pageable);
            allAamDevs = relationDev.selectMany(dsConf, new SimpleQuery(condition));

            allAamDisDevs = relationDisDev.loadMany(dsConf,
                    new SimpleQuery("where dd.type<>:sipMicType order by dd.stringid",
                            Map.of("sipMicType", NetspkEAamDevType.SIP_MIC.getCode())));
        } else {
            // The same joins with no where clause. The d. conditions are appended to this below.
            condition = "left join aam_dev_sink ds on d.id=ds.devid" +
                    " left join aam_dev_sink_stat adss on ds.id=adss.sinkid" +
                    " left join aam_dis_dev add on add.stringid=d.stringid" +
                    " left join aam_dev_source ads on adss.sourceid=ads.id" +
                    " left join aam_zone_sink azs on ds.id=azs.sinkid" +
                    " left join aam_zone az on azs.zoneid=az.id" +
                    " left join aam_prop ap on ap.objectid=az.id and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode();
            // Splits the filter on the literal " and ". Conditions starting with "d." go to the
            // AamDev query and those starting with "dd." go to the AamDisDev query; any other
            // condition is dropped. Example: "d.name like :n and dd.ipaddr = :ip and x.y = 1"
            // gives "d.name like :n" and "dd.ipaddr = :ip", and the third part is discarded.
            // "dd.x" does not start with "d.", so the two groups never overlap.
            String[] whereStringArray = whereString.split(" and ");

            Map<String, Object> paramsMap1 = new HashMap<>();
            Map<String, Object> paramsMap2 = new HashMap<>();

            List<String> whereStringList1 = List.of(whereStringArray).stream()
                    .filter(attr -> attr.startsWith("d."))
                    .collect(Collectors.toList());

            String whereString1 = String.join(" and ", whereStringList1);
            // With no d. conditions, the AamDev query falls back to the default leader=false query
            // with getOrderBy.
            if (whereString1.isBlank()) {
                condition = "left join aam_dev_sink ds on d.id=ds.devid" +
                        " left join aam_dev_sink_stat adss on ds.id=adss.sinkid" +
                        " left join aam_dis_dev add on add.stringid=d.stringid" +
                        " left join aam_dev_source ads on adss.sourceid=ads.id" +
                        " left join aam_zone_sink azs on ds.id=azs.sinkid" +
                        " left join aam_zone az on azs.zoneid=az.id" +
                        " left join aam_prop ap on ap.objectid=az.id and ap.objecttype=" + NetspkEAamPropType.ZONE.getCode() +
                        " where d.leader=false" + getOrderBy(pageable);
                allAamDevs = relationDev.selectMany(dsConf, new SimpleQuery(condition));
            } else {
                // With d. conditions, the query holds only those conditions: neither
                // d.leader=false nor the getOrderBy suffix is added.
                condition = condition + " where " + whereString1;
                // A parameter is copied when ":" plus its key appears anywhere in the conditions.
                // This is a substring test, so key "id" is also copied when only ":idx" appears.
                for (String key : filterQuery.getParameterMap().keySet()) {
                    if (whereString1.contains(":" + key)) {
                        paramsMap1.put(key, filterQuery.getParameterMap().get(key));
                    }
                }
                allAamDevs = relationDev.selectMany(dsConf, condition, paramsMap1);
            }

            List<String> whereStringList2 = Stream.of(whereStringArray)
                    .filter(attr -> attr.startsWith("dd."))
                    .toList();

            String whereString2 = String.join(" and ", whereStringList2);
            // With no dd. conditions, AamDisDev loads with only the SIP_MIC exclusion and stringid
            // order.
            if (whereString2.isBlank()) {
                allAamDisDevs = relationDisDev.loadMany(dsConf, new SimpleQuery("where dd.type<>:sipMicType order by dd.stringid",
                        Map.of("sipMicType", NetspkEAamDevType.SIP_MIC.getCode())));
            } else {
                // The dd. conditions are joined with the SIP_MIC exclusion by "and", and the
                // result keeps the stringid order.
                String queryString = "where " + whereString2 + " and dd.type<>:sipMicType order by dd.stringid";
                for (String key : filterQuery.getParameterMap().keySet()) {
                    if (whereString2.contains(":" + key)) {
                        paramsMap2.put(key, filterQuery.getParameterMap().get(key));
                    }
                }
                // Put after the copy loop, so the SIP_MIC code replaces any filter parameter that
                // is also named sipMicType.
                paramsMap2.put("sipMicType", NetspkEAamDevType.SIP_MIC.getCode());
                allAamDisDevs = relationDisDev.loadMany(dsConf, new SimpleQuery(queryString, paramsMap2));
            }
        }
        List<AamDevAll> allDevices = mergeAll(allAamDevs, allAamDisDevs);

        List<AamDevAll> filterResult = new ArrayList<>();
        for (AamDevAll aamDevAll : allDevices) {
            // withoutZones must be stored as a Boolean, because any other non-null type fails the
            // cast. A device is dropped when every sink has at least one zone link, and so is a
            // device with an empty sink list, because found starts true. A null sink list keeps
            // the device.
            if (filterQuery.getParameterMap().get("withoutZones") != null && (Boolean) filterQuery.getParameterMap().get("withoutZones")) {
                boolean found = true;
                List<AamDevSink> devSinks = aamDevAll.getDevSinks();
                if (devSinks != null) {
                    for (AamDevSink aamDevSink : devSinks) {
                        found &= aamDevSink.getAamZoneSinks() != null && aamDevSink.getAamZoneSinks().size() > 0;
                    }
                    if (found) {
                        continue;
                    }
                }
            }

            // The value is compared by identity with the enum constants, so the map must hold the
            // MissingItem constant itself, not its name. For IP_ADDRESS, only devices whose ipaddr
            // is null or blank are kept.
            if (filterQuery.getParameterMap().get("missingItem") != null) {
                if (filterQuery.getParameterMap().get("missingItem") == MissingItem.IP_ADDRESS) {
                    if (aamDevAll.getIpaddr() != null && !aamDevAll.getIpaddr().isBlank()) {
                        continue;
                    }
                } else if (filterQuery.getParameterMap().get("missingItem") == MissingItem.STREAM) {
                    if (aamDevAll.getDevSinks() != null) {
                        List<AamDevSink> devSinks = aamDevAll.getDevSinks();
                        for (AamDevSink aamDevSink : devSinks) {
                            if (aamDevSink.getAamDevSinkStat() != null && aamDevSink.getAamDevSinkStat().getAamDevSource() != null) {
                            }
                        }
                    }
                }
            }
            filterResult.add(aamDevAll);
        }
        allDevices = filterResult;

        // As in the other overload, the total counts the in-memory matches before the page is cut.
        int count = allDevices.size();

        allDevices = filterByPaging(allDevices, pageable);
        return new PageImpl<>(allDevices, pageable, count);
    }


    /**
     * Cuts one page from the full list by index. Example with 23 items and page size 10: page 0
     * gives 0..10, page 2 gives 20..23 because toIndex is clamped, and page 3 gives an empty list
     * because 30 >= 23. When page 0 already covers the whole list, the same list is returned.
     * Otherwise the result is a subList view over the argument.
     */
    private static <T> List<T> filterByPaging(List<T> allDevices, Pageable pageable) {
        if (pageable.getPageNumber() == 0 && pageable.getPageSize() >= allDevices.size()) {
            return allDevices;
        }

        int fromIndex = pageable.getPageNumber() * pageable.getPageSize();
        if (fromIndex >= allDevices.size()) {
            return new ArrayList<>();
        }
        int toIndex = (pageable.getPageNumber() + 1) * pageable.getPageSize();
        if (toIndex > allDevices.size()) {
            toIndex = allDevices.size();
        }

        return allDevices.subList(fromIndex, toIndex);
    }

    private static List<AamDevAll> filterByQueryAndStatus(List<AamDevAll> allDevices, String query,
                                                          SpkStatusFilter filterStatus, boolean onlyWithoutHwZones, MissingItem missingItem) {
        List<AamDevAll> result = new ArrayList<>();
        for (AamDevAll aamDevAll : allDevices) {
            if (query != null && ((aamDevAll.getName() == null || !aamDevAll.getName().startsWith(query)) && (aamDevAll.getIpaddr() == null || !aamDevAll.getIpaddr().startsWith(query)))) {
                continue;
            }

            if (filterStatus != null) {
                // MANAGED drops only entries whose managed flag is Boolean.FALSE and UNMANAGED
                // drops only Boolean.TRUE, so a null flag passes both. Any other filter value must
                // equal the device status code.
                if (filterStatus == SpkStatusFilter.MANAGED) {
                    if (Boolean.FALSE.equals(aamDevAll.getManaged())) {
                        continue;
                    }
                } else if (filterStatus == SpkStatusFilter.UNMANAGED) {
                    if (Boolean.TRUE.equals(aamDevAll.getManaged())) {
                        continue;
                    }
                } else {
                    int code = filterStatus.getCode();
                    if (aamDevAll.getStatus() != code) {
                        continue;
                    }
                }
            }

            // Same rule as the withoutZones parameter: a device is dropped when all its sinks have
            // zone links or its sink list is empty, and kept when the sink list is null.
            if (onlyWithoutHwZones) {
                boolean found = true;
                List<AamDevSink> devSinks = aamDevAll.getDevSinks();
                if (devSinks != null) {
                    for (AamDevSink aamDevSink : devSinks) {
                        found &= aamDevSink.getAamZoneSinks() != null && aamDevSink.getAamZoneSinks().size() > 0;
                    }
                    if (found) {
                        continue;
                    }
                }
            }

            // For IP_ADDRESS, only devices with a null or blank ipaddr remain.
            if (missingItem != null) {
                if (missingItem == MissingItem.IP_ADDRESS) {
                    if (aamDevAll.getIpaddr() != null && !aamDevAll.getIpaddr().isBlank()) {
                        continue;
                    }
                } else if (missingItem == MissingItem.STREAM) {
                    if (aamDevAll.getDevSinks() != null) {
                        List<AamDevSink> devSinks = aamDevAll.getDevSinks();
                        for (AamDevSink aamDevSink : devSinks) {
                            if (aamDevSink.getAamDevSinkStat() != null && aamDevSink.getAamDevSinkStat().getAamDevSource() != null) {
                            }
                        }
                    }
                }
            }

            result.add(aamDevAll);
        }
        return result;
    }

    /**
     * For each AamDev, finds the first AamDisDev with the same stringid and merges the two, or
     * converts the AamDev alone when there is none. Then each AamDisDev whose stringid matches no
     * AamDev is converted alone. Example: AamDev {A,B} and AamDisDev {B,C} give merged B after
     * converted A, then converted C. Extra AamDisDev rows that share a matched stringid are not
     * added. Each lookup scans the other list, so the cost grows with the product of the two
     * sizes.
     */
    private static List<AamDevAll> mergeAll(List<AamDev> allAamDevs, List<AamDisDev> allAamDisDevs) {
        List<AamDevAll> all = new ArrayList<>();

        allAamDevs.forEach(aamDev -> {
            AamDevAll aamDevAll;
            AamDisDev aamDisDev = allAamDisDevs.stream()
                    .filter(disDev -> disDev.getStringid().equals(aamDev.getStringid()))
                    .findFirst()
                    .orElse(null);

            if (aamDev != null && aamDisDev == null) {
                aamDevAll = convert(aamDev);
            } else {
                aamDevAll = merge(aamDev, aamDisDev);
            }

            all.add(aamDevAll);
        });

        allAamDisDevs.forEach(aamDisDev -> {
            if (allAamDevs.stream().noneMatch(aamDev -> aamDev.getStringid().equals(aamDisDev.getStringid()))) {
                all.add(convert(aamDisDev));
            }
        });

        return all;
    }

    /**
     * Identity, name, enable flag, sinks, display, accessories and sources come from AamDev; IP,
     * firmware, product, type, status, power, PTP and sync come from AamDisDev. The result is
     * always marked managed.
     */
    private static AamDevAll merge(AamDev aamDev, AamDisDev aamDisDev) {
        AamDevAll aamDevAll = new AamDevAll();

        if (aamDev.getDevSinks() != null) {
            aamDevAll.setDevSinks(aamDev.getDevSinks());
        }

        aamDevAll.setFwversion(aamDisDev.getFwversion());
        aamDevAll.setIpaddr(aamDisDev.getIpaddr());
        aamDevAll.setName(aamDev.getName());
        aamDevAll.setProductname(aamDisDev.getProductname());
        aamDevAll.setStringid(aamDev.getStringid());
        aamDevAll.setTypeEnum(aamDisDev.getTypeEnum());
        aamDevAll.setStatus(aamDisDev.getStatus());
        aamDevAll.setEnabled(aamDev.getEnable());
        aamDevAll.setManaged(true);
        if (aamDev.getAamDevScreeningStat() != null) {
            // Multicast counts as successful when the screening status equals the OK code or when
            // the screening mcast flag is false. Example: a failed status with mcast false still
            // yields true.
            aamDevAll.setMulticastSuccess(NetspkEAamDevScreeningStatus.OK.getCode() == aamDev.getAamDevScreeningStat().getStatus() || !aamDev.getAamDevScreeningStat().getMcast());
        }
        prepareMulticast(aamDev, aamDevAll);
        aamDevAll.setAamDevDisplay(aamDev.getAamDevDisplay());
        aamDevAll.setPowerStatusEnum(aamDisDev.getPowerStatusEnum());
        aamDevAll.setAccessories(aamDev.getDevAccessories());
        // A raw ptpstatus of -1 is mapped to DISABLED instead of being passed to the enum
        // conversion.
        aamDevAll.setPtpStatusEnum(aamDisDev.getPtpstatus() == -1 ? NetEPtpStatus.DISABLED : aamDisDev.getPtpStatusEnum());
        aamDevAll.setDevSources(aamDev.getDevSources());
        aamDevAll.setSyncstatus(aamDisDev.getSyncstatus());

        return aamDevAll;
    }


    /**
     * Runs when the separate AamDisDev list has no row with this stringid. That happens, for
     * example, when the row was excluded as SIP_MIC or by a dd. filter, yet the add join can still
     * supply firmware and product. Status is forced to the OFFLINE code, power to OK and PTP to
     * DISABLED, and no IP address is set.
     */
    private static AamDevAll convert(AamDev aamDev) {
        //Enrolled device
        AamDevAll aamDevAll = new AamDevAll();

        if (aamDev.getDevSinks() != null) {
            aamDevAll.setDevSinks(aamDev.getDevSinks());
        }
        aamDevAll.setName(aamDev.getName());
        aamDevAll.setStringid(aamDev.getStringid());
        aamDevAll.setTypeEnum(aamDev.getTypeEnum());
        aamDevAll.setStatus(NetspkEAamStatus.OFFLINE.getCode());
        if (aamDev.getAamDisDev() != null) {
            aamDevAll.setFwversion(aamDev.getAamDisDev().getFwversion());
            aamDevAll.setProductname(aamDev.getAamDisDev().getProductname());
        }
        aamDevAll.setEnabled(aamDev.getEnable());
        aamDevAll.setManaged(true);
        if (aamDev.getAamDevScreeningStat() != null) {
            aamDevAll.setMulticastSuccess(NetspkEAamDevScreeningStatus.OK.getCode() == aamDev.getAamDevScreeningStat().getStatus() || !aamDev.getAamDevScreeningStat().getMcast());
        }
        prepareMulticast(aamDev, aamDevAll);
        aamDevAll.setAamDevDisplay(aamDev.getAamDevDisplay());
        aamDevAll.setPowerStatusEnum(NetspkEAamPowerStatus.OK);
        aamDevAll.setAccessories(aamDev.getDevAccessories());
        aamDevAll.setPtpStatusEnum(NetEPtpStatus.DISABLED);
        aamDevAll.setDevSources(aamDev.getDevSources());

        return aamDevAll;
    }

    /**
     * Sets multicastEnabled only when the device has sinks. It is false only when the zone prop's
     * mcast equals the FALSE code, and true when the first sink has no zone link list. getDevSinks
     * must not be null, since isEmpty is called on it directly.
     */
    private static void prepareMulticast(AamDev aamDev, AamDevAll aamDevAll) {
        if (!aamDev.getDevSinks().isEmpty()) {
            // multicast status is taken from the zone of the first sink
            if (aamDev.getDevSinks().getFirst().getAamZoneSinks() != null) {
                aamDevAll.setMulticastEnabled(NetspkEAamDefaultBool.FALSE.getCode() != aamDev.getDevSinks().getFirst().getAamZoneSinks().getFirst().getAamZone().getAamProp().getMcast());
            } else {
                aamDevAll.setMulticastEnabled(true);
            }
        }
    }

    /**
     * Builds an unmanaged, disabled entry with an empty name. A non-empty query therefore matches
     * it only through its ipaddr. No sinks, display, accessories or sources are set.
     */
    private static AamDevAll convert(AamDisDev aamDisDev) {
        //Unknown / Undiscoverable devices
        AamDevAll aamDevAll = new AamDevAll();

        aamDevAll.setFwversion(aamDisDev.getFwversion());
        aamDevAll.setIpaddr(aamDisDev.getIpaddr());
        aamDevAll.setProductname(aamDisDev.getProductname());
        aamDevAll.setTypeEnum(aamDisDev.getTypeEnum());
        aamDevAll.setStatusEnum(aamDisDev.getStatusEnum());
        aamDevAll.setPowerStatusEnum(aamDisDev.getPowerStatusEnum());
        aamDevAll.setStringid(aamDisDev.getStringid());
        aamDevAll.setName("");
        aamDevAll.setEnabled(false);
        aamDevAll.setManaged(false);
        // Applies the same -1 to DISABLED PTP mapping as merge.
        aamDevAll.setPtpStatusEnum(aamDisDev.getPtpstatus() == -1 ? NetEPtpStatus.DISABLED : aamDisDev.getPtpStatusEnum());
        aamDevAll.setSyncstatus(aamDisDev.getSyncstatus());

        return aamDevAll;
    }

    /**
     * Saves through a Relation built with withNonInsertableNulls and returns the same instance
     * that was passed in.
     */
    @Override
    public AamDisDev createAamDisDev(AamDisDev aamDisDev) {
        Relation<AamDisDev> relation = new Relation<>(AamDisDev.class).withAlias("dd").withNonInsertableNulls();
        relation.save(dsConf, aamDisDev);

        return aamDisDev;
    }

}
