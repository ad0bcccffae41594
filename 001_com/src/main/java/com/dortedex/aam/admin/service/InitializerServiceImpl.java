/*
 * Seeds the database with generated test data: devices with one output sink each plus matching
 * discovered-device rows, enabled RTP music sources, and zones bound under the root zone.
 * initialize runs the three steps in a fixed order because zone seeding picks its source and sink
 * from records that already exist, and throws if either list is empty. Every device method first
 * resolves the single professional site, creating it when none exists and failing when several do.
 * Static Relation objects describe how devices and their sink children are saved, and a shared
 * Random feeds the generated MAC addresses.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.InitParamsJson;
import com.dortedex.aam.admin.api.json.RtpPayloadTypeJson;
import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourceTypeRtpJson;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.AamZoneBind;
import com.dortedex.aam.admin.db.model.sub.AamZoneSink;
import com.dortedex.aam.admin.orm.dao.AamSiteDao;
import com.dortedex.aam.admin.orm.dao.AamZoneDao;

import cz.nn.admin.exceptions.ServerExceptionCodes;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPowerStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSinkType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSiteType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.ToMany;
import cz.nn.nnmapper.ToOne;
import cz.nn.nnmapper.exception.SaveException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class InitializerServiceImpl implements InitializerService {

    /**
     * Read by generateName with index i % 7, so devices 0 and 7 get the same entry and differ only
     * by the index appended after it.
     */
    private static final String NAMES[] = {
            "Alex",
            "Betty",
            "إصلاح",
            "خلوق",
            "شبيب",
            "عكاشة",
            "لهبان",
    };
    /**
     * Data-source configuration passed to every Relation load, save and delete call in this class.
     */
    private final DSConf dsConf;
    /**
     * The ToMany join on AamDevSink makes one save of a device also write the sink list set on it.
     */
    private static Relation<AamDev> devRelation = new Relation<>(AamDev.class)
            .withJoins(new ToMany(AamDevSink.class).withNonInsertableNulls().withDeleteOrphan());
    private static Relation<AamDisDev> disDevRelation = new Relation<>(AamDisDev.class).withNonInsertableNulls();
    private static final Random rand = new Random();

    private final AamZoneDao aamZoneDao;
    /**
     * Status codes handed out round-robin to discovered devices: device i gets entry i % 6, so
     * device 7 gets NO_LICENCE.
     */
    private NetspkEAamStatus[] allowedStatuses = new NetspkEAamStatus[]{
            NetspkEAamStatus.FACTORY_DEFAULTS,
            NetspkEAamStatus.NO_LICENCE,
            NetspkEAamStatus.OFFLINE,
            NetspkEAamStatus.STREAMING,
            NetspkEAamStatus.SYNCHRONIZED,
            NetspkEAamStatus.UNAUTHORIZED};

    private final SourceService streamService;
    private final AamSiteDao aamSiteDao;
    private final DeviceService deviceService;

    public InitializerServiceImpl(DSConf dsConf, SourceService streamService, AamSiteDao aamSiteDao, AamZoneDao aamZoneDao, DeviceService deviceService) {
        this.dsConf = dsConf;
        this.streamService = streamService;
        this.aamSiteDao = aamSiteDao;
        this.deviceService = deviceService;
        this.aamZoneDao = aamZoneDao;
    }

    /**
     * Order matters: devices and sources must exist before initializeZones reads the first page of
     * each and picks from them. A SaveException triggers a retry, with attempt count and delay
     * taken from the datasource retry properties.
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {"retryLogger"})
    public void initialize(InitParamsJson initParamsJson) {
        initializeDevices(initParamsJson.getDevCount());
        initializeStreams(initParamsJson.getSourceCount());
        initializeZones(initParamsJson.getZoneCount());
    }

    /**
     * Creates count devices on the professional site. Device i gets a random MAC as string id,
     * name entry plus " i", and type code i % 7, with SHAUN and UNKNOWN replaced by C1004_E. An
     * AamDisDev row with the same MAC, name and type and an IP derived from i is saved after each
     * device.
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {"retryLogger"})
    public void initializeDevices(int count) {
        Relation<AamSite> siteRelation = new Relation<>(AamSite.class);
        List<AamSite> primarySites = siteRelation.loadManyByFields(dsConf, Map.of("type", NetspkEAamSiteType.PROFESSIONAL.getCode()));
        // More than one professional site is an error; having none is handled below by creating
        // one.
        if (primarySites.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_PRIMARY_SITES, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        AamSite aamSite = null;
        if (primarySites.size() == 0) {
            aamSite = new AamSite();
            aamSite.setTypeEnum(NetspkEAamSiteType.PROFESSIONAL);
            aamSite.setEnable3rdapi(false);
            // Saved before the loop so getId returns the generated id that every new device
            // references.
            siteRelation.save(dsConf, aamSite);
        } else {
            aamSite = primarySites.get(0);
        }
        Integer aamSiteId = aamSite.getId();

        for (int i = 0; i < count; i++) {
            String mac = randomMACAddress();
            String ipAddr = generateIp(i);
            String name = generateName(i) + " " + i;
            int type = i % 7;

            AamDev aamDev = new AamDev();
            aamDev.setStringid(mac);
            aamDev.setSiteid(aamSiteId);
            aamDev.setName(name);
            aamDev.setType(type);
            if (aamDev.getTypeEnum() == NetspkEAamDevType.SHAUN || aamDev.getTypeEnum() == NetspkEAamDevType.UNKNOWN) {
                aamDev.setTypeEnum(NetspkEAamDevType.C1004_E);
            }

            aamDev.setEnable(true);
            aamDev.setLeader(false);

            // Exactly one output sink at volume 0 per device; it is written by the device save
            // through devRelation's join.
            List<AamDevSink> devSinks = new ArrayList<>();
            AamDevSink devSink = new AamDevSink();
            devSink.setType(NetspkEAamSinkType.OUTPUT.getCode());
            devSinks.add(devSink);
            devSink.setVolume(0);
            aamDev.setDevSinks(devSinks);

            // The discovered-device row is a separate save that shares only the MAC string id with
            // this device.
            devRelation.save(dsConf, aamDev);
            AamDisDev aamDisDev = new AamDisDev();
            aamDisDev.setStringid(mac);
            aamDisDev.setIpaddr(ipAddr);
            aamDisDev.setProductname(name);
            aamDisDev.setType(type);
            aamDisDev.setFwversion("1.2.33");
            aamDisDev.setStatus(allowedStatuses[i % allowedStatuses.length].getCode());
            aamDisDev.setPowerstatus(NetspkEAamPowerStatus.OK.getCode());

            disDevRelation.save(dsConf, aamDisDev);
        }
    }

    /**
     * Creates one named device with fixed type code 6 and one output sink, using the same site
     * lookup as initializeDevices; unlike that method it writes no AamDisDev row and has no retry
     * on SaveException.
     */
    @Override
    public void initializeDevice(String name) {
        Relation<AamSite> siteRelation = new Relation<>(AamSite.class);
        List<AamSite> primarySites = siteRelation.loadManyByFields(dsConf, Map.of("type", NetspkEAamSiteType.PROFESSIONAL.getCode()));
        if (primarySites.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_PRIMARY_SITES, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        AamSite aamSite;
        if (primarySites.size() == 0) {
            aamSite = new AamSite();
            aamSite.setTypeEnum(NetspkEAamSiteType.PROFESSIONAL);
            aamSite.setEnable3rdapi(false);
            siteRelation.save(dsConf, aamSite);
        } else {
            aamSite = primarySites.get(0);
        }
        Integer aamSiteId = aamSite.getId();

        {
            String mac = randomMACAddress();
            generateIp(20);
            int type = 6;

            AamDev aamDev = new AamDev();
            aamDev.setStringid(mac);
            aamDev.setSiteid(aamSiteId);
            aamDev.setName(name);
            aamDev.setType(type);
            aamDev.setEnable(true);
            aamDev.setLeader(false);

            List<AamDevSink> devSinks = new ArrayList<>();
            AamDevSink devSink = new AamDevSink();
            devSink.setType(NetspkEAamSinkType.OUTPUT.getCode());
            devSinks.add(devSink);
            devSink.setVolume(0);
            aamDev.setDevSinks(devSinks);
            devRelation.save(dsConf, aamDev);
        }
    }

    /**
     * Same steps as initializeDevice, but the type code comes from the given enum and no SHAUN or
     * UNKNOWN substitution is applied.
     */
    @Override
    public void initializeDeviceByType(NetspkEAamDevType type, String name) {
        Relation<AamSite> siteRelation = new Relation<>(AamSite.class);
        List<AamSite> primarySites = siteRelation.loadManyByFields(dsConf, Map.of("type", NetspkEAamSiteType.PROFESSIONAL.getCode()));
        if (primarySites.size() > 1) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.MULTIPLE_PRIMARY_SITES, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        AamSite aamSite;
        if (primarySites.size() == 0) {
            aamSite = new AamSite();
            aamSite.setTypeEnum(NetspkEAamSiteType.PROFESSIONAL);
            aamSite.setEnable3rdapi(false);
            siteRelation.save(dsConf, aamSite);
        } else {
            aamSite = primarySites.get(0);
        }
        Integer aamSiteId = aamSite.getId();

        {
            String mac = randomMACAddress();
            generateIp(20);

            AamDev aamDev = new AamDev();
            aamDev.setStringid(mac);
            aamDev.setSiteid(aamSiteId);
            aamDev.setName(name);
            aamDev.setType(type.getCode());
            aamDev.setEnable(true);
            aamDev.setLeader(false);

            List<AamDevSink> devSinks = new ArrayList<>();
            AamDevSink devSink = new AamDevSink();
            devSink.setType(NetspkEAamSinkType.OUTPUT.getCode());
            devSinks.add(devSink);
            devSink.setVolume(0);
            aamDev.setDevSinks(devSinks);
            devRelation.save(dsConf, aamDev);
        }
    }

    private String generateIp(int ip) {
        return String.format("%d.%d.%d.%d",
                (ip >> 24) & 0xff, (ip >> 16) & 0xff,
                (ip >> 8) & 0xff, ip & 0xff);
    }

    private String generateName(int i){
        return NAMES[i % NAMES.length];
    }

    /**
     * Returns twelve upper-case hex digits with no separators. "%02x" prints a byte as two digits
     * even when it is negative, so a byte of 0xAB yields AB rather than a sign-extended value.
     */
    private String randomMACAddress() {

        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);  // fill with random bytes
        macAddr[0] = (byte) (macAddr[0] & (byte) 254);  // clear the multicast bit to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {
            sb.append(String.format("%02x", b));
        }

        //CAPITALIZE THE MAC ADDRESS
        return sb.toString().toUpperCase();
    }

    /**
     * Removes every AamDev row whose leader flag is false, through a plain Relation without the
     * sink join, so devices created here (always leader false) go while leader devices stay; then
     * deletes AamDisDev rows by an empty field map.
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {"retryLogger"})
    public void delete() {
        Relation<AamDev> devRelationNoAssoc = new Relation<>(AamDev.class);
        devRelationNoAssoc.deleteManyByFields(dsConf, Map.of("leader", false));
        disDevRelation.deleteManyByFields(dsConf, Map.of());
    }

    /**
     * Creates count enabled RTP music sources through SourceService. Source i listens on port
     * 49000 + i, so ten sources use 49000 to 49009; gain offset is -200 plus 0 to 4, and the name
     * is built from the current milli and nano time.
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {"retryLogger"})
    public void initializeStreams(int count) {
        for (int i = 0; i < count; i++) {
            SourceJson streamJson = new SourceJson();
            streamJson.setEnabled(true);
            streamJson.setGainOffset(-200 + (int) (Math.random() * 5));
            streamJson.setName("Name " + System.currentTimeMillis() + "-" + System.nanoTime());
            streamJson.setSourceType(NetspkEAamSourceType.RTP);

            SourceTypeRtpJson rtp = new SourceTypeRtpJson();
            rtp.setDropoutTime(100);
            rtp.setListeningPort(49000 + i);
            streamJson.setRtp(rtp);
            streamJson.setCategory(NetspkEAamSourceCategory.MUSIC);

            // The returned source carries the assigned id needed by the payload-type call below.
            streamJson = streamService.createSource(streamJson);
            // Roughly one source in three, chosen at random, also gets RTP payload type 125.
            if ((int) (Math.random() * 3) == 0) {
                RtpPayloadTypeJson payloadTypeJson = new RtpPayloadTypeJson();
                payloadTypeJson.setPayloadType(125);
                streamService.createSourcePType(streamJson.getId(), payloadTypeJson);
            }
        }
    }

    /**
     * Creates count zones on the private leader site. Each zone points at a random source through
     * its AamProp and AamPropSource chain, gets one AamZoneSink row for a random sink, and one
     * AamZoneBind row placing it under the root zone. Only the first 20 devices and first 20
     * sources by name are candidates.
     */
    @Override
    @Retryable(value = SaveException.class, maxAttemptsExpression = "${spring.datasource.retry.maxattempts}", backoff = @Backoff(delayExpression = "${spring.datasource.retry.delayms}"), listeners = {"retryLogger"})
    public void initializeZones(int count) {

        Page<DeviceJson> devices = deviceService.getDevices(PageRequest.of(0, 20, Sort.by("name")), null, null, false, null);
        List<DeviceJson> devicesContent = devices.getContent();

        Page<SourceJson> streams = streamService.getSources(PageRequest.of(0, 20, Sort.by("name")), null, null, null, null, null, null, null, false);
        List<SourceJson> streamsContent = streams.getContent();

        for (int i = 0; i < count; i++) {
            // Both finders throw before anything is saved in this iteration when no source or no
            // sink is available.
            int streamId = findStreamId(streamsContent);
            int sinkId = findSinkId(devicesContent);

            // The nested ToOne joins let one save write the zone, its property and the property
            // source together.
            Relation<AamZone> zoneRelation = new Relation<>(AamZone.class)
                    .withNonInsertableNulls()
                    .withJoins(new ToOne(AamProp.class).withNonInsertableNulls()
                            .withJoins(new ToOne(AamPropSource.class).withNonInsertableNulls()));

            AamZone aamZone = new AamZone();
            aamZone.setName("Name " + System.currentTimeMillis() + "-" + System.nanoTime());
            AamSite privateLeaderSite = aamSiteDao.getPrivateLeaderSite();
            aamZone.setSiteid(privateLeaderSite.getId());

            AamProp aamProp = new AamProp();
            aamProp.setObjecttypeEnum(NetspkEAamPropType.ZONE);

            AamPropSource aamPropSource = new AamPropSource();
            aamPropSource.setSourceid(streamId);
            aamProp.setAamPropSource(aamPropSource);
            aamZone.setAamProp(aamProp);

            // Must precede the sink and bind rows, which both need the zone id assigned by this
            // save.
            zoneRelation.save(dsConf, aamZone);

            Relation<AamZoneSink> zoneSinkRelation = new Relation<>(AamZoneSink.class).withNonInsertableNulls();
            AamZoneSink aamZoneSink = new AamZoneSink();
            aamZoneSink.setZoneid(aamZone.getId());
            aamZoneSink.setSinkid(sinkId);

            zoneSinkRelation.save(dsConf, aamZoneSink);


            Relation<AamZoneBind> zoneBindRelation = new Relation<>(AamZoneBind.class).withNonInsertableNulls();

            AamZoneBind aamZoneBind = new AamZoneBind();
            aamZoneBind.setChildid(aamZone.getId());
            aamZoneBind.setZoneid(aamZoneDao.getRootZone().getId());
            zoneBindRelation.save(dsConf, aamZoneBind);
        }
    }

    /**
     * Collects the first sink id of each device that has sinks, skipping devices with a null or
     * empty sink list, then returns one of them by a random index; throws SINK_NOT_PRESENT when
     * nothing was collected.
     */
    public static int findSinkId(List<DeviceJson> devices) {
        List<Integer> sinkIds = new ArrayList<>();

        for (DeviceJson deviceJson : devices) {
            if (deviceJson.getSinks() != null && deviceJson.getSinks().size() > 0) {
                sinkIds.add(deviceJson.getSinks().get(0).getId());
            }
        }

        if (sinkIds.size() == 0) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.SINK_NOT_PRESENT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }

        int index = (int) (Math.random() * (sinkIds.size() - 1));
        return sinkIds.get(index);
    }

    /**
     * Returns the id of a randomly indexed source; an empty list throws STREAM_NOT_PRESENT.
     */
    public static int findStreamId(List<SourceJson> streams) {

        if (streams.size() == 0) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(ServerExceptionCodes.STREAM_NOT_PRESENT, HttpStatus.INTERNAL_SERVER_ERROR.value()));
        }
        return streams.get((int) (Math.random() * (streams.size() - 1))).getId();
    }
}
