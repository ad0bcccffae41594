/*
 * Reads and writes devices in aam_dev, and optionally loads their sinks, sources, displays, SIP
 * users, accessories and screening stats along with them. Each query pairs a nnmapper Relation,
 * whose aliases name the joined entities, with a SQL fragment that must use the same aliases.
 * Device creation and update only accept MAC addresses that already have a discovery row in
 * aam_dis_dev. The private leader device is found through the global property UUID and is kept in
 * a field until invalidateCache clears it. getDashboardDevicesData runs four count queries for the
 * dashboard figures.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.DashboardDevicesData;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessory;
import com.dortedex.aam.admin.db.model.sub.AamDevAccessoryControl;
import com.dortedex.aam.admin.db.model.sub.AamDevDisplay;
import com.dortedex.aam.admin.db.model.sub.AamDevScreeningStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSinkStat;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.db.model.sub.SipStackRegistrar;
import com.dortedex.aam.admin.db.model.sub.SipStackUsers;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevScreeningStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.ToOnePrim;
import cz.nn.nnmapper.handle.Handle;
import cz.nn.nnmapper.util.SqlCommandUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

@Component
public class AamDevDaoImpl implements AamDevDao
{
    private final DSConf dsConf;
    private final AamSiteDao aamSiteDao;
    private final AamGlobalPropDao aamGlobalPropDao;
    /**
     * Cache for getPrivateLeaderDevice. It is set on the first lookup that finds exactly one match
     * and reset to null only by invalidateCache, so it is shared by every caller of this
     * component.
     */
    private AamDev privateLeaderDevice;

    /**
     * Join text shared by both getDevicesAndSinksAndSources overloads, and its aliases must match
     * relationDevSinksSources. Every join is a left join, so a device with no sinks, sources or
     * discovery row is still returned. Props are limited to the DEV_SINK object type so that only
     * sink properties attach under apds.
     */
    private final String devSinkSourceJoin = "left join aam_dev_sink ds on d.id=ds.devid "
            + "left join aam_prop apds on ds.id = apds.objectid and apds.objecttype = "+NetspkEAamPropType.DEV_SINK.getCode()
            + " left join aam_dev_sink_stat adss on adss.sinkid = ds.id"
            + " left join aam_dev_source dsrc on d.id=dsrc.devid"
            + " left join aam_dis_dev add on d.stringid=add.stringid ";

    /**
     * Bare device relation with alias d. Where clauses passed to it must refer to columns as
     * d.column.
     */
    private final Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d");

    private final Relation<AamDev> relationDevSinks = new Relation<>(AamDev.class).withAlias("d")
            .withJoins(
                    new ToMany<>(AamDevSink.class).withAlias("ds")
            );

    /**
     * The display and its profile are nested one-to-one under the device. The matching query in
     * getDeviceAndSinksAndDisplay supplies them with left joins.
     */
    private final Relation<AamDev> relationDevSinksDisplay = new Relation<>(AamDev.class).withAlias("d")
            .withJoins(
                    new ToMany<>(AamDevSink.class).withAlias("ds"),
                    new ToOnePrim<>(AamDevDisplay.class).withAlias("add")
                            .withJoins(
                                    new ToOnePrim<>(AamDisplayProfile.class).withAlias("adp")
                            )
            );

    /**
     * Sink stat and sink prop hang under each sink rather than under the device, so they load per
     * sink row.
     */
    private final Relation<AamDev> relationDevSinksSources = new Relation<>(AamDev.class).withAlias("d")
            .withJoins(
                    new ToOne<>(AamDisDev.class).withAlias("add"),
                    new ToMany<>(AamDevSink.class).withAlias("ds")
                            .withJoins(
                                    new ToOne<>(AamDevSinkStat.class).withAlias("adss"),
                                    new ToOne<>(AamProp.class).withAlias("apds")
                            ),
                    new ToMany<>(AamDevSource.class).withAlias("dsrc")
            );

    /**
     * Uses alias ad, not d, so any SQL passed to it must say ad. Zones load through each sink's
     * zone links.
     */
    private final Relation<AamDev> relationWithScreenStat = new Relation<>(AamDev.class)
            .withAlias("ad")
            .withJoins(
                    new ToOne<>(AamDevScreeningStat.class)
                            .withAlias("adss"),
                    new ToOne<>(AamDisDev.class)
                            .withAlias("add"),
                    new ToMany<>(AamDevSink.class)
                            .withAlias("ads")
                            .withJoins(
                                    new ToMany<>(AamZoneSink.class)
                                            .withAlias("azs")
                                            .withJoins(
                                                    new ToOnePrim<>(AamZone.class)
                                                            .withAlias("az")
                                            )
                            )
            );

    public AamDevDaoImpl(DSConf dsConf, AamSiteDao aamSiteDao, AamGlobalPropDao aamGlobalPropDao) {
        this.dsConf = dsConf;
        this.aamSiteDao = aamSiteDao;
        this.aamGlobalPropDao = aamGlobalPropDao;
    }

    @Override
    public List<AamDev> getDevices() {
        return relation.loadManyAll(dsConf);
    }

    @Override
    public List<AamDev> getDevicesAndSinks() {
        return relationDevSinks.loadManyAll(dsConf);
    }

    @Override
    public List<AamDev> getDevicesAndSinksAndSources() {
        return relationDevSinksSources.selectMany(dsConf, devSinkSourceJoin);
    }

    /**
     * The lookup key is the UUID from the global property. More than one match fails with
     * MULTIPLE_PRIVATE_DEVICE_LEADERS and the count, for example 2 when two rows share it. None
     * fails with NO_PRIVATE_DEVICE_LEADER. Only a single match is cached, so a later change to the
     * global UUID is not seen until invalidateCache runs.
     */
    @Override
    public AamDev getPrivateLeaderDevice() {
        if (privateLeaderDevice != null) {
            return privateLeaderDevice;
        }
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("uuid", aamGlobalPropDao.getAamGlobalProp().getUuid()));

        if (aamDevs.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_PRIVATE_DEVICE_LEADERS,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), aamDevs.size()));
        }

        AamDev aamDev = null;
        if (aamDevs.size() == 1) {
            aamDev = aamDevs.getFirst();
            privateLeaderDevice = aamDev;
            return aamDev;
        }

        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.NO_PRIVATE_DEVICE_LEADER,
                HttpStatus.INTERNAL_SERVER_ERROR.value()));
    }

    /**
     * Zero matches give an empty Optional. Two or more rows with the same stringid are treated as
     * a server error carrying the MAC, not resolved by picking one.
     */
    @Override
    public Optional<AamDev> getDevice(String mac) {
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("stringid", mac));
        if (aamDevs.isEmpty()) {
            return Optional.empty();
        }

        if (aamDevs.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_DEVICES_SAME_MAC,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), mac));
        }

        return Optional.of(aamDevs.getFirst());
    }

    /**
     * Unlike the MAC overload, a missing device returns null, so callers must check for it.
     * Duplicate UUIDs raise MULTIPLE_DEVICES_SAME_UUID.
     */
    @Override
    public AamDev getDevice(UUID uuid) {
        List<AamDev> aamDevs = relation.loadManyByFields(dsConf, Map.of("uuid", uuid));

        if (aamDevs.isEmpty()) {
            return null;
        }
        if (aamDevs.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_DEVICES_SAME_UUID,
                    HttpStatus.INTERNAL_SERVER_ERROR.value(), uuid));
        }

        return aamDevs.getFirst();
    }

    /**
     * The MAC must already have a discovery row, otherwise the call fails with 404 before anything
     * is inserted. The new row is attached to the private leader site, and only its generated id
     * is read back and returned.
     */
    @Override
    public Integer createDeviceWithDefaults(String mac, String name) {
        if (!existingDisDev(mac)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Device with mac " + mac + " wasn't discovered and can not be updated");
        }

        AamSite orCreatePrivateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        try (Handle handle = dsConf.createHandle()) {
            Map<String, Object> returned = RsCommand.insertAndGetDefaults(handle, "aam_dev",
                    Map.of("stringid", mac, "name", name, "siteid", orCreatePrivateLeaderSite.getId()),
                    List.of("id"));
            return (Integer) returned.get("id");
        }
    }

    @Override
    public void updateDevice(AamDev aamDev) {
        relation.save(dsConf, aamDev);
    }

    /**
     * When sinkIds is null, the device and its loaded sinks are saved through relationDevSinks.
     * Otherwise the device is saved alone, and then only the sinks from getDevSinks whose id is in
     * the list. For example, sinks 4, 5 and 6 with sinkIds [5] save just sink 5. An empty list
     * saves only the device.
     */
    @Override
    public void updateDeviceWithSinks(AamDev aamDev, List<Integer> sinkIds) {
        if(sinkIds!=null)
        {
            relation.save(dsConf, aamDev);
            List<AamDevSink> devSinks = aamDev.getDevSinks();

            Relation<AamDevSink> relationSink = new Relation<>(AamDevSink.class);
            for (AamDevSink aamDevSink : devSinks) {
                if (sinkIds.contains(aamDevSink.getId()))
                {
                    relationSink.save(dsConf, aamDevSink);
                }
            }
        }
        else {
            relationDevSinks.save(dsConf, aamDev);
        }
    }

    /**
     * The sink join is an inner join, so an existing device without any sink row gets the same 404
     * as an unknown MAC.
     */
    @Override
    public AamDev getDeviceAndSinks(String mac) {
        List<AamDev> aamDevs = relationDevSinks.selectMany(dsConf, "join aam_dev_sink ds on d.id=ds.devid where d.stringid=:mac", Map.of("mac", mac));

        if (aamDevs.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Not found device with mac " + mac + " among assigned devices");
        }

        return aamDevs.getFirst();
    }

    /**
     * Sinks are inner-joined, while the display and profile are left-joined and may therefore be
     * absent on the result.
     */
    @Override
    public AamDev getDeviceAndSinksAndDisplay(String mac) {
        return relationDevSinksDisplay.selectOne(dsConf, "" +
                "join aam_dev_sink ds on d.id=ds.devid " +
                "left join aam_dev_display add on d.id=add.devid " +
                "left join aam_display_profile adp on add.profileid=adp.id " +
                "where d.stringid=:mac",
                Map.of("mac", mac));
    }

    /**
     * MACs without a device are ignored, and if none match, nothing runs. The deletes go from the
     * innermost reference outward: zone links to the devices' sinks, then the sinks, then the
     * devices. This way no deleted sink or device is still referenced by a remaining row. All
     * three deletes share one handle.
     */
    @Override
    public void deleteDevicesAndSinks(List<String> macs) {
        List<AamDev> aamDevs = relation.selectMany(dsConf, "where d.stringid in (:stringids)", Map.of("stringids", macs));

        if (aamDevs.isEmpty()) {
            return;
        }

        List<Integer> devIds = aamDevs.stream().map(AamDev::getId).toList();
        try (Handle handle = dsConf.createHandle()) {
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_zone_sink", "where sinkid in " +
                            "(select ads.id from aam_dev_sink ads join aam_dev d on d.id=ads.devid where d.id in (:devids))",
                    Map.of("devids", devIds));
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_dev_sink", "where devid in (:devid)", Map.of("devid", devIds));
            SqlCommandUtil.deleteWithNamedParams(handle, "aam_dev", "where id in (:devid)", Map.of("devid", devIds));
        }
    }

    /**
     * Devices can be assigned to site only when they were previously discovered
     * @param macs all macs which are going to be assigned to site
     * @return filtered macs so they match only macs from devices that were previously discovered
     */
    private List<String> filterToMatchExistingDisDevs(List<String> macs) {
        // An empty input is returned as is, without querying.
        if (macs.isEmpty()) {
            return macs;
        }
        final Relation<AamDisDev> relation = new Relation<>(AamDisDev.class).withAlias("add");
        List<AamDisDev> aamDisDevs = relation.selectMany(dsConf, "where stringid in (:macs)", Map.of("macs", macs));
        // The result comes from the query rows, so undiscovered MACs are dropped silently and the
        // order is the database's, not the caller's.
        return aamDisDevs.stream().map(AamDisDev::getStringid).toList();
    }

    private boolean existingDisDev(String mac) {
        final Relation<AamDisDev> relation = new Relation<>(AamDisDev.class).withAlias("add");
        List<AamDisDev> aamDisDevs = relation.selectMany(dsConf, "where stringid=:mac", Map.of("mac", mac));
        return !aamDisDevs.isEmpty();
    }

    /**
     * Step one keeps only discovered MACs and rejects the call if none remain. Step two requires
     * each remaining MAC to be an assigned device with at least one sink, because the sink join is
     * inner. For example, with [A, B, C] where C is undiscovered and B has no aam_dev row, C is
     * dropped and the call fails with 404 naming B. A null outputGain changes nothing. A null
     * sinkIds sets the gain on all sinks of those devices. Otherwise only sinks that are both
     * listed and owned by those devices change.
     */
    @Override
    public void updateDevicesAndSinks(List<String> macs, Integer outputGain, List<Integer> sinkIds) {
        macs = filterToMatchExistingDisDevs(macs);
        if (macs.isEmpty()) {
            throw new IllegalArgumentException("No valid mac address passed");
        }

        List<AamDev> aamDevs = relationDevSinks.selectMany(dsConf, "join aam_dev_sink ds on d.id=ds.devid where d.stringid in (:macs)",
                Map.of("macs", macs));

        Set<String> existingMacs = aamDevs.stream().map(AamDev::getStringid).collect(Collectors.toSet());
        Set<Integer> existingDevIds = aamDevs.stream().map(AamDev::getId).collect(Collectors.toSet());

        Set<String> addMacs = new HashSet<>(macs);
        addMacs.removeAll(existingMacs);
        if (!addMacs.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Trying to update nonassigned devices: " + addMacs);
        }

        try (Handle handle = dsConf.createHandle()) {
            if (!existingDevIds.isEmpty() && outputGain != null) {
                if(sinkIds==null)
                {
                    SqlCommandUtil.updateWithNamedParams(handle, "aam_dev_sink", "outputgain=:outputgain where devid in (:devids)",
                            Map.of("outputgain", outputGain, "devids", existingDevIds));
                }
                else
                {
                    SqlCommandUtil.updateWithNamedParams(handle, "aam_dev_sink", "outputgain=:outputgain where devid in (:devids) and id in (:sinks)",
                            Map.of("outputgain", outputGain, "devids", existingDevIds, "sinks", sinkIds));
                }

            }
        }
    }

    /**
     * Undiscovered MACs are skipped without error. Each remaining MAC gets an enabled device on
     * the private leader site and one sink row, filled only with its devid. An empty list still
     * looks up the leader site but inserts nothing.
     */
    @Override
    public void createDevicesAndSinks(List<String> macs) {
        macs = filterToMatchExistingDisDevs(macs);
        AamSite orCreatePrivateLeaderSite = aamSiteDao.getPrivateLeaderSite();
        try (Handle handle = dsConf.createHandle()) {
            for (String addMac : macs) {
                Map<String, Object> returned = RsCommand.insertAndGetDefaults(handle, "aam_dev",
                        Map.of("stringid", addMac, "siteid", orCreatePrivateLeaderSite.getId(), "enable", true),
                        List.of("id"));
                Integer deviceId = (Integer) returned.get("id");
                Map<String, Object> updateMap = new HashMap<>();
                updateMap.put("devid", deviceId);
                RsCommand.insertAndGetDefaults(handle, "aam_dev_sink", updateMap, List.of());
            }
        }
    }

    /**
     * Forces the next getPrivateLeaderDevice call to query the database again.
     */
    @Override
    public void invalidateCache() {
        privateLeaderDevice = null;
    }

    /**
     * The inner join keeps only devices that have a SIP user. A registrar row attaches only if its
     * validto passes the fixed bound and its balancer is among the active instances. The discovery
     * row is optional, and results are sorted by device name.
     */
    @Override
    public List<AamDev> getSipMicDevices() {
        Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class).withAlias("ssu")
                                .withJoins(
                                        new ToOne<>(SipStackRegistrar.class).withAlias("ssr")
                                ),
                        new ToOne<>(AamDisDev.class).withAlias("add")
                );
        return relation.selectMany(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and ssr.balancerid in (select id from db_itf_active_instances))" +
                "left join aam_dis_dev add on add.stringid=d.stringid " +
                " order by d.name");
    }

    /**
     * Like getSipMicDevices for one MAC, but with accessories and their controls, and without the
     * discovery row.
     */
    @Override
    public AamDev getSipMicDevice(String mac) {
        Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class).withAlias("ssu")
                                .withJoins(
                                        new ToOne<>(SipStackRegistrar.class).withAlias("ssr")
                                ),
                        new ToMany<>(AamDevAccessory.class).withAlias("ada")
                                .withJoins(
                                        new ToMany<>(AamDevAccessoryControl.class).withAlias("adac")
                                )
                );
        return relation.selectOne(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and ssr.balancerid in (select id from db_itf_active_instances)) " +
                "left join aam_dev_accessory ada on d.id=ada.devid " +
                "left join aam_dev_accessory_control adac on ada.id=adac.accessoryid " +
                "where d.stringid=:mac", Map.of("mac", mac));
    }

    /**
     * Because the where clause filters on ada.id, only the matching accessory and its controls are
     * loaded, not every accessory of the device. Devices of a type other than SIP_MIC are
     * excluded.
     */
    @Override
    public AamDev getSipMicDeviceByAccessoryId(Integer accessoryId) {
        Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d")
                .withJoins(
                        new ToOnePrim<>(SipStackUsers.class).withAlias("ssu")
                                .withJoins(
                                        new ToOne<>(SipStackRegistrar.class).withAlias("ssr")
                                ),
                        new ToMany<>(AamDevAccessory.class).withAlias("ada")
                                .withJoins(
                                        new ToMany<>(AamDevAccessoryControl.class).withAlias("adac")
                                )
                );
        return relation.selectOne(dsConf, "join sip_stack_users ssu on d.sipuserid=ssu.id " +
                "left join sip_stack_registrar ssr on (ssr.userid=ssu.id and ssr.validto > '1601-01-01 00:00:00.000000' and ssr.balancerid in (select id from db_itf_active_instances)) " +
                "left join aam_dev_accessory ada on d.id=ada.devid " +
                "left join aam_dev_accessory_control adac on ada.id=adac.accessoryid " +
                "where ada.id=:accessoryId and d.type=:deviceType",
                Map.of("accessoryId", accessoryId, "deviceType", NetspkEAamDevType.SIP_MIC.getCode()));
    }

    /**
     * Uses a bare device relation, so only the device row is saved, not its SIP user or
     * accessories.
     */
    @Override
    public void saveSipMicDevice(AamDev sipMicDevice) {
        Relation<AamDev> relation = new Relation<>(AamDev.class).withAlias("d");
        relation.save(dsConf, sipMicDevice);
    }

    /**
     * Removes only the aam_dev row by id. Unlike deleteDevicesAndSinks, it issues no deletes for
     * sinks or zone links.
     */
    @Override
    public void deleteDevice(Integer id) {
        Relation<AamDev> relation = new Relation<>(AamDev.class);
        relation.deleteOneById(dsConf, id);
    }

    @Override
    public AamDev getDevice(Integer devid) {
        return relation.loadOneById(dsConf, devid);
    }

    @Override
    public Optional<AamDev> getDeviceBySipUser(Integer sipUserId) {
        return relation.selectOneOpt(dsConf, "where d.sipuserid=:sipUserId", Map.of("sipUserId", sipUserId));
    }

    @Override
    public Optional<AamDev> findById(Integer devId) {
        return relation.loadOneByIdOpt(dsConf, devId);
    }

    @Override
    public AamDev getDeviceAndSinks(Integer devid) {
        return relationDevSinks.loadOneById(dsConf, devid);
    }

    @Override
    public AamDev getDeviceAndSinksAndSources(Integer devid) {
        // Same joins as the list version, narrowed to one device id.
        return relationDevSinksSources.selectOne(dsConf, devSinkSourceJoin + " where d.id=:id", Map.of("id", devid));
    }

    /**
     * The terminal id is matched against sipuserid, and no device type filter is applied.
     */
    @Override
    public List<AamDev> findSipMicDevicesByTerminalId(Integer terminalId) {
        return relation.loadManyByFields(dsConf, Map.of("sipuserid", terminalId));
    }

    /**
     * The shared where clause drops leader devices and the SIP_MIC and C6110 types, but, since AND
     * binds tighter than OR, it keeps every row with no aam_dev match. The full outer join
     * therefore counts devices that are discovered only as well as assigned ones. Offline means
     * status OFFLINE or no discovery row. Unassigned means no zone link on a sink. Each count(*)
     * counts joined rows, so a device with two sinks lacking zone links adds two to the unassigned
     * figure.
     */
    @Override
    public DashboardDevicesData getDashboardDevicesData() {
        String where = "where (ad.leader <> true and ad.type not in ("
                + NetspkEAamDevType.SIP_MIC.getCode()
                + ", " + NetspkEAamDevType.C6110.getCode() + ") or ad.id is NULL)";
        String allCountSql = "select count(*) from aam_dis_dev dis " +
                "full outer join aam_dev ad on dis.stringid=ad.stringid " +
                where;

        Long allCount = RsCommand.selectOneScalar(dsConf, Long.class, allCountSql, Map.of());

        String offlineCountSql = "select count(*) from aam_dis_dev dis full outer join aam_dev ad on dis.stringid=ad.stringid "
                + where + " and (dis.status in (:statuses) or dis.status is NULL)";
        Long offlineCount = RsCommand.selectOneScalar(dsConf, Long.class, offlineCountSql, Map.of("statuses", List.of(NetspkEAamStatus.OFFLINE.getCode())));

        String unassignedCountSql = "select count(*) from aam_dev ad " +
                "left join aam_dev_sink ads on ads.devid=ad.id " +
                "left join aam_zone_sink azs on ads.id=azs.sinkid " +
                where +
                "and (azs.id is NULL)";
        Long unassignedCount = RsCommand.selectOneScalar(dsConf, Long.class, unassignedCountSql, Map.of());

        // Errors are either an unsupported host firmware, device type or transport status, or a
        // FAILED screening with mcast set.
        String errorCountSql = "select count(*) from aam_dis_dev dis " +
                "full outer join aam_dev ad on dis.stringid=ad.stringid " +
                "left join aam_dev_screening_stat adss on adss.devid = ad.id " +
                where + " and (dis.status in (:statuses) or (adss.status = " + NetspkEAamDevScreeningStatus.FAILED.getCode() + " and adss.mcast=true))";
        Long errorCount = RsCommand.selectOneScalar(dsConf, Long.class, errorCountSql,
                Map.of("statuses", List.of(NetspkEAamStatus.UNSUPPORTED_HOST_FW.getCode(), NetspkEAamStatus.UNSUPPORTED_DEV_TYPE.getCode(), NetspkEAamStatus.UNSUPPORTED_TRANSPORT.getCode()))
        );

        return new DashboardDevicesData(allCount, offlineCount, unassignedCount, errorCount);
    }

    @Override
    public List<AamDev> listByIds(Set<Integer> ids) {
        return relation.selectMany(dsConf, " where d.id in (:ids)", Map.of("ids", ids));
    }

    /**
     * Excludes UNKNOWN and SIP_MIC devices, and uses alias ad to match relationWithScreenStat.
     */
    @Override
    public List<AamDev> getDevicesWithScreenStat() {
        String joinQuery =
                "left join aam_dev_screening_stat adss on ad.id = adss.devid " +
                        "left join aam_dis_dev add on add.stringid = ad.stringid " +
                        "left join aam_dev_sink ads on ads.devid = ad.id " +
                        "left join aam_zone_sink azs on azs.sinkid = ads.id " +
                        "left join aam_zone az on az.id = azs.zoneid " +
                        "where ad.type NOT IN (:devTypes)";

        return relationWithScreenStat.selectMany(
                dsConf,
                joinQuery,
                Map.of("devTypes", List.of(NetspkEAamDevType.UNKNOWN.getCode(), NetspkEAamDevType.SIP_MIC.getCode()))
        );
    }
}
