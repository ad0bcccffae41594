/*
 * Seeds a database with a full baseline configuration for tests and offers helpers that add users,
 * zones, API accounts and devices on top of it. init writes rows in dependency order through local
 * Relation objects and a few DAOs. It reads back the id each save leaves on an object to fill the
 * foreign keys of later rows, such as the site id in categories, queues, libraries and zones. The
 * helpers expect init to have run first: createAamUser looks up roles that init creates, and
 * createPublicApiUserAndActivateApi reads the digest realm that init ensures exists. Caches of
 * several DAOs are invalidated after direct writes, before services or later callers read through
 * them.
 */
package com.dortedex.aam.admin.orm.dao;

import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.apiweb.v1.controller.globalsettings.GSSiteApiJson;
import com.dortedex.aam.admin.db.model.sub.AamCategory;
import com.dortedex.aam.admin.db.model.sub.AamColour;
import com.dortedex.aam.admin.db.model.sub.AamDev;
import com.dortedex.aam.admin.db.model.sub.AamDevSink;
import com.dortedex.aam.admin.db.model.sub.AamDevSource;
import com.dortedex.aam.admin.db.model.sub.AamDisDev;
import com.dortedex.aam.admin.db.model.sub.AamDisplayProfile;
import com.dortedex.aam.admin.db.model.sub.AamGlobalProp;
import com.dortedex.aam.admin.db.model.sub.AamGroup;
import com.dortedex.aam.admin.db.model.sub.AamLibrary;
import com.dortedex.aam.admin.db.model.sub.AamProp;
import com.dortedex.aam.admin.db.model.sub.AamPropCategory;
import com.dortedex.aam.admin.db.model.sub.AamSessionQueue;
import com.dortedex.aam.admin.db.model.sub.AamSite;
import com.dortedex.aam.admin.db.model.sub.AamUser;
import com.dortedex.aam.admin.db.model.sub.AamZone;
import com.dortedex.aam.admin.db.model.sub.DbItfActiveInstances;
import com.dortedex.aam.admin.db.model.sub.LicAxisLicenceStates;
import com.dortedex.aam.admin.db.model.sub.LicSerial;
import com.dortedex.aam.admin.db.model.sub.MsgbtChan;
import com.dortedex.aam.admin.db.model.sub.MsgbtLlTcpsrv;
import com.dortedex.aam.admin.db.model.sub.MsgbtNspkApp;
import com.dortedex.aam.admin.db.model.sub.NetAddrContainer;
import com.dortedex.aam.admin.db.model.sub.NetAddrHeap;
import com.dortedex.aam.admin.db.model.sub.NetAddrRange;
import com.dortedex.aam.admin.db.model.sub.SecUsers;
import com.dortedex.aam.admin.enums.AamPermissionTabs;
import com.dortedex.aam.admin.service.GlobalSettingsService;
import com.dortedex.aam.admin.service.SiteServiceImpl;
import com.dortedex.aam.admin.service.ZoneService;
import com.dortedex.aam.admin.util.PropCategoryUtil;

import cz.nn.admin.dao.net.NetInterfaceAddrTypeDao;
import cz.nn.admin.model.sub.DbItfInstances;
import cz.nn.admin.model.sub.NetInterface;
import cz.nn.admin.model.sub.NetInterfaceAddr;
import cz.nn.admin.model.sub.NetInterfaceAddrType;
import cz.nn.admin.model.sub.NetInterfaceBind;
import cz.nn.admin.model.sub.NetWebProxy;
import cz.nn.admin.model.sub.X509MasterPublicKey;
import cz.nn.admin.model.sub.X509PublicKeys;
import cz.nn.common.encrypt.EncryptUtils;
import cz.nn.common.enums.NetEInterfaceAddrType;
import cz.nn.common.spring.web.security.dao.SecDigestRealmsDao;
import cz.nn.common.spring.web.security.dao.SecRolePermissionsDao;
import cz.nn.common.spring.web.security.dao.SecRolesDao;
import cz.nn.common.spring.web.security.dao.UserManageDao;
import cz.nn.common.spring.web.security.model.sub.SecDigestRealms;
import cz.nn.common.spring.web.security.model.sub.SecGroups;
import cz.nn.common.spring.web.security.model.sub.SecRoleMaps;
import cz.nn.common.spring.web.security.model.sub.SecRolePermissions;
import cz.nn.common.spring.web.security.model.sub.SecRoles;
import cz.nn.common.spring.web.security.model.sub.SecUsersDigestHash;
import cz.nn.netspeaker.common.gen.enums.LicEAxisLicenceState;
import cz.nn.netspeaker.common.gen.enums.NetEAddrContainerOwnerType;
import cz.nn.netspeaker.common.gen.enums.NetEAddrRangeType;
import cz.nn.netspeaker.common.gen.enums.NetEInterfaceBindType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDevType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamDisplayLang;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamPropType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSiteType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamStatus;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.NspkSrvEMsgbChanType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;
import cz.nn.netspeaker.common.gen.enums.SecESourceType;
import cz.nn.netspeaker.common.gen.enums.SecEUserOwnerType;
import cz.nn.nnmapper.DSConf;
import cz.nn.nnmapper.Join;
import cz.nn.nnmapper.Relation;
import cz.nn.nnmapper.RsCommand;
import cz.nn.nnmapper.ToOne;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class TestInitDaoImpl implements TestInitDao {

    /**
     * A single shared encoder used only by createPublicApiUserAndActivateApi. Bcrypt salts each
     * encoding, so the stored hash differs from run to run even though the password is fixed.
     */
    private static final BCryptPasswordEncoder BCRYPT_PASSWORD_ENCODER = new BCryptPasswordEncoder();

    /**
     * Data source configuration passed to every Relation.save, RsCommand sequence call and
     * loadManyAll in this class.
     */
    @Autowired
    private DSConf dsConf;

    @Autowired
    private AamDevDao aamDevDao;

    @Autowired
    private AamDevSinkDao aamDevSinkDao;

    @Autowired
    private AamDevSourceDao aamDevSourceDao;

    @Autowired
    private AamSiteDao aamSiteDao;

    @Autowired
    private AamGlobalPropDao aamGlobalPropDao;

    @Autowired
    private NetInterfaceAddrTypeDao netInterfaceAddrTypeDao;

    @Autowired
    private AamLibraryDao aamLibraryDao;

    @Autowired
    private AamPropDao aamPropDao;

    @Autowired
    private AamLibraryItemDao aamLibraryItemDao;

    @Autowired
    private AamColourDao aamColourDao;

    @Autowired
    private UserManageDao secUserManageDao;

    @Autowired
    private SecRolesDao rolesDao;

    @Autowired
    private SecRolePermissionsDao rolePermissionsDao;

    @Autowired
    private GlobalSettingsService globalSettingsService;

    @Autowired
    private ZoneService zoneService;

    @Autowired
    private UserManageDao userManageDao;

    @Autowired
    private SecDigestRealmsDao realmsDao;

    @Autowired
    private AamPropCategoryDao aamPropCategoryDao;

    @Autowired
    private AamCategoryDao aamCategoryDao;

    @Autowired
    private AamSessionQueueDao aamSessionQueueDao;

    @Autowired
    private SecUsersDao secUserDao;

    @Autowired
    private AamDisplayProfileDao aamDisplayProfileDao;

    /**
     * Taken from the libdir property, defaulting to null. When it is unset, Java string
     * concatenation in createAamLibrary puts the literal text "null" into the library path.
     */
    @Value("${libdir:#{null}}")
    protected String libDirForked;

    /**
     * The three Relation fields below are built once and reused. The other entity types get a
     * Relation built locally in the method that writes them.
     */
    private final Relation<NetWebProxy> netWebProxyRelation =
            new Relation<>(NetWebProxy.class).withNonInsertableNulls();

    private final Relation<X509PublicKeys> x509PublicKeysRelation =
            new Relation<>(X509PublicKeys.class).withNonInsertableNulls();

    private final Relation<X509MasterPublicKey> x509MasterPublicKeyRelation =
            new Relation<>(X509MasterPublicKey.class).withNonInsertableNulls();

    /**
     * Converts hex text to bytes, two characters per byte: the first digit is shifted four bits
     * left and the second is added. For example "3F" gives (3 << 4) + 15 = 63. An odd-length
     * string makes charAt(i+1) go past the end and throw StringIndexOutOfBoundsException. A
     * non-hex character makes Character.digit return -1, and that value is added into the byte as
     * it is.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Runs as one long sequence. Entities saved earlier supply ids to later ones, so moving a
     * block above the block that creates its parent leaves a foreign key unset or pointing at
     * nothing.
     */
    @Override
    public void init() {
        // Web proxy row with a fixed id of 1, plain TCP disabled with port 0, and TLS enabled on
        // 443.
        NetWebProxy netWebProxy = new NetWebProxy();
        netWebProxy.setId(1);
        netWebProxy.setMaxclients(100);
        netWebProxy.setTcpport(0);
        netWebProxy.setTcpenable(false);
        netWebProxy.setTlsport(443);
        netWebProxy.setTlsminprotocol(4);
        netWebProxy.setTlsenable(true);
        netWebProxyRelation.save(dsConf, netWebProxy);

        // Public key row and master-key row both use explicit id 1, and the master key's keyid
        // points at that key row. The hex literal is converted to bytes before storing.
        X509PublicKeys x509PublicKeys = new X509PublicKeys();
        x509PublicKeys.setId(1);
        x509PublicKeys.setName("master key");
        x509PublicKeys.setData(hexStringToByteArray("30820122300D06092A864886F70D01010105000382010F003082010A028201010" +
                "0C2B6F364E58689DA0D2985C289A8A5E9F518C7A7049406A915FE1DF1A0E0FD1BCEDD338A25035C284A297E9ABCC233A22D7B43B8DA" +
                "45BDDF2011EA3880B3179ED33BDF4EBFB738AFC27ACC5AE245C1657F27D0E3F4B99E78E94B4AFE58F3B730F76922E3438AA96D5BC10" +
                "8624CE024ED75C23C1B76DA7B9DD12A7A4A6BC979B98C3F1681CA404A199208631AB7B4DF7873ED7CF06F53A9A03BF4F321F3BEAD15" +
                "05B5D4FCAED3C1EC33A3E79B4A7F94516F3E4BC9BA387032CF615A599C24E794FB30AC0B37257A540B71D86B48D5B8D1399A682DE898" +
                "12B9C79703491A8E194A826256B04C86DDE55907E5F28471FF51C4A808D304EF73103EE5B58A276C52ED0203010001"));
        x509PublicKeysRelation.save(dsConf, x509PublicKeys);

        X509MasterPublicKey x509MasterPublicKey = new X509MasterPublicKey();
        x509MasterPublicKey.setId(1);
        x509MasterPublicKey.setKeyid(1);
        x509MasterPublicKeyRelation.save(dsConf, x509MasterPublicKey);

        // Global property row with a fresh random UUID. The same UUID is reused below as the
        // site's uuid and as both the uuid and the string id of the first device, which ties the
        // three together.
        final Relation<AamGlobalProp> globRelation =
                new Relation<>(AamGlobalProp.class).withNonInsertableNulls();
        AamGlobalProp aamGlobalProp = new AamGlobalProp();
        aamGlobalProp.setUuid(UUID.randomUUID());
        aamGlobalProp.setFirstweekday(1);
        globRelation.save(dsConf, aamGlobalProp);

        // The display profile is saved before the site because the site's AamProp needs its
        // generated id as displayprofileid.
        AamDisplayProfile aamDisplayProfile = new AamDisplayProfile();
        aamDisplayProfile.setLanguageEnum(NetspkEAamDisplayLang.ENGLISH);
        aamDisplayProfile.setEnable(true);
        aamDisplayProfile.setDetect(false);
        aamDisplayProfile.setStandbytime(30);
        aamDisplayProfile.setDate(true);
        aamDisplayProfile.setHours24(true);
        aamDisplayProfile.setSecs(true);
        // Font colour is 0x00FFFFFF and background is 0. The brightness level of 6 sits at the top
        // of the 1 to 6 min/max range set below.
        aamDisplayProfile.setFontcolour(0x00FFFFFF);
        aamDisplayProfile.setBackcolour(0x00000000);
        aamDisplayProfile.setBrightadapt(true);
        aamDisplayProfile.setBrightlevel(6);
        aamDisplayProfile.setBrightmin(1);
        aamDisplayProfile.setBrightmax(6);
        aamDisplayProfileDao.saveIgnoreNulls(aamDisplayProfile);

        // The site and its AamProp are built together. The site is saved through a relation with a
        // ToOne join on the "aamProp" field.
        AamSite aamSite = new AamSite();
        aamSite.setName("initial");
        aamSite.setTypeEnum(NetspkEAamSiteType.PROFESSIONAL);
        aamSite.setUuid(aamGlobalProp.getUuid());
        AamProp aamProp = new AamProp();
        aamProp.setObjecttypeEnum(NetspkEAamPropType.SITE);
        aamProp.setDisplayprofileid(aamDisplayProfile.getId());
        aamSite.setAamProp(aamProp);
        aamSite.setEnable3rdapi(false);

        // Later code reads aamSite.getAamProp().getId() for the address containers, so this save
        // is expected to store the joined AamProp and leave its id on the object.
        Relation<AamSite> siteRelation = new Relation<>(AamSite.class)
                .withJoins(new Join[]{new ToOne<>(AamProp.class, "aamProp").withNonInsertableNulls()});
        siteRelation.save(dsConf, aamSite);

        // Default session queue with explicit id 1 and a lifetime of 180, attached to the new
        // site.
        AamSessionQueue queue = new AamSessionQueue();
        queue.setId(1);
        queue.setName("Default");
        queue.setLifetime(180);
        queue.setSiteid(aamSite.getId());
        aamSessionQueueDao.save(queue);

        // Three source categories for the site, with priorities 1,000,000 (Music), 2,000,000
        // (Announcement) and 3,000,000 (Paging). The priorities are spaced a million apart, so
        // values between them stay free.
        Relation<AamCategory> categoryRelation = new Relation<>(AamCategory.class);
        AamCategory musicCategory = new AamCategory();
        musicCategory.setPriority(1_000_000);
        musicCategory.setName("Music");
        musicCategory.setTypeEnum(NetspkEAamSourceCategory.MUSIC);
        musicCategory.setSiteid(aamSite.getId());
        categoryRelation.save(dsConf, musicCategory);

        AamCategory announcementCategory = new AamCategory();
        announcementCategory.setPriority(2_000_000);
        announcementCategory.setName("Announcement");
        announcementCategory.setTypeEnum(NetspkEAamSourceCategory.ANNOUNCEMENT);
        announcementCategory.setSiteid(aamSite.getId());
        categoryRelation.save(dsConf, announcementCategory);

        AamCategory pagingCategory = new AamCategory();
        pagingCategory.setPriority(3_000_000);
        pagingCategory.setName("Paging");
        pagingCategory.setTypeEnum(NetspkEAamSourceCategory.PAGING);
        pagingCategory.setSiteid(aamSite.getId());
        categoryRelation.save(dsConf, pagingCategory);

        // Stores per-category settings on the site's AamProp with default volume 0, max 0, min 0,
        // mute -1 and volume 0. The categories must already be saved, because
        // prepareAndStorePropCat looks each one up by type code.
        prepareAndStorePropCat(0, 0, 0, -1, 0, NetspkEAamSourceCategory.MUSIC, aamProp);
        prepareAndStorePropCat(0, 0, 0, -1, 0, NetspkEAamSourceCategory.ANNOUNCEMENT, aamProp);
        prepareAndStorePropCat(0, 0, 0, -1, 0, NetspkEAamSourceCategory.PAGING, aamProp);

        // The first device is created as the leader of the new site.
        Relation<AamDev> devRelation = new Relation<>(AamDev.class).withNonInsertableNulls();
        AamDev aamDev = new AamDev();
        aamDev.setLeader(true);
        aamDev.setSiteid(aamSite.getId());
        aamDev.setStringid(aamGlobalProp.getUuid().toString());
        aamDev.setUuid(aamGlobalProp.getUuid());
        devRelation.save(dsConf, aamDev);

        // Three interface address types. Only the streaming type is marked implicit, and that type
        // is the one bound to the global property below.
        Relation<NetInterfaceAddrType> atypeRelation = new Relation<>(NetInterfaceAddrType.class);
        NetInterfaceAddrType netInterfaceAddrTypePrim = new NetInterfaceAddrType();
        netInterfaceAddrTypePrim.setName("Streaming interface");
        netInterfaceAddrTypePrim.setImplicit(true);
        netInterfaceAddrTypePrim.setTypeEnum(NetEInterfaceAddrType.STREAMING);
        atypeRelation.save(dsConf, netInterfaceAddrTypePrim);

        NetInterfaceAddrType netInterfaceAddrTypePg = new NetInterfaceAddrType();
        netInterfaceAddrTypePg.setName("Paging interface");
        netInterfaceAddrTypePg.setImplicit(false);
        netInterfaceAddrTypePg.setTypeEnum(NetEInterfaceAddrType.PAGING);
        atypeRelation.save(dsConf, netInterfaceAddrTypePg);

        NetInterfaceAddrType netInterfaceAddrTypeWb = new NetInterfaceAddrType();
        netInterfaceAddrTypeWb.setName("Web interface");
        netInterfaceAddrTypeWb.setImplicit(false);
        netInterfaceAddrTypeWb.setTypeEnum(NetEInterfaceAddrType.WEB);
        atypeRelation.save(dsConf, netInterfaceAddrTypeWb);

        // The bind uses the global property's id, read after its save, together with the streaming
        // type's id.
        Relation<NetInterfaceBind> bindRelation = new Relation<>(NetInterfaceBind.class);
        NetInterfaceBind bind = new NetInterfaceBind();
        bind.setObjecttype(NetEInterfaceBindType.AAM_GLOBAL_PROP.getCode());
        bind.setAddrtypeid(netInterfaceAddrTypePrim.getId());
        bind.setObjectid(aamGlobalProp.getId());
        bindRelation.save(dsConf, bind);

        // Two address containers are owned by the site's AamProp: one for multicast IP addresses
        // and one for UDP ports.
        Relation<NetAddrContainer> contRelation = new Relation<>(NetAddrContainer.class);
        NetAddrContainer conta = new NetAddrContainer();

        conta.setOwnertype(NetEAddrContainerOwnerType.AAM_PROP_MCAST_IP_ADDR.getCode());
        conta.setOwnerid(aamSite.getAamProp().getId());
        contRelation.save(dsConf, conta);

        // The conta variable is reassigned here. The port range below therefore attaches to this
        // UDP-port container, not to the multicast one.
        conta = new NetAddrContainer();
        conta.setOwnertype(NetEAddrContainerOwnerType.AAM_PROP_UDP_PORT.getCode());
        conta.setOwnerid(aamSite.getAamProp().getId());
        contRelation.save(dsConf, conta);

        // The port range has base "49000" and size 1000, and belongs to the UDP-port container
        // saved just above.
        Relation<NetAddrRange> rangeRelation = new Relation<>(NetAddrRange.class);
        NetAddrRange range = new NetAddrRange();

        range.setBase("49000");
        range.setSize(1000);
        range.setContainerid(conta.getId());
        range.setType(NetEAddrRangeType.PORT.getCode());
        rangeRelation.save(dsConf, range);

        // Heap on the port range with distance 0 and range 0xFF (255).
        Relation<NetAddrHeap> heapRelation = new Relation<>(NetAddrHeap.class);
        NetAddrHeap heap = new NetAddrHeap();

        heap.setRangeid(range.getId());
        heap.setDistance(0);
        heap.setRange(0xFF);
        heapRelation.save(dsConf, heap);

        // Two message channels, both named "Speakers". Each gets an app row and a TCP server row
        // that reuse the channel's id as their own id, so each channel must be saved before its
        // dependent rows.
        Relation<MsgbtChan> chanRelation =
                new Relation<>(MsgbtChan.class).withNonInsertableNulls();
        MsgbtChan msgbtChan = new MsgbtChan();
        msgbtChan.setName("Speakers");
        chanRelation.save(dsConf, msgbtChan);

        Relation<MsgbtNspkApp> appRelation = new Relation<>(MsgbtNspkApp.class);
        MsgbtNspkApp msgbtNspkApp = new MsgbtNspkApp();
        msgbtNspkApp.setId(msgbtChan.getId());
        msgbtNspkApp.setCfgTypeEnum(NspkSrvEMsgbChanType.SPEAKER);
        appRelation.save(dsConf, msgbtNspkApp);

        // The first channel listens on port 6999 with TLS off.
        MsgbtLlTcpsrv msgbtLlTcpsrv = new MsgbtLlTcpsrv();
        msgbtLlTcpsrv.setId(msgbtChan.getId());
        msgbtLlTcpsrv.setCfg_port(6999);
        msgbtLlTcpsrv.setCfg_tls_on(false);
        Relation<MsgbtLlTcpsrv> tcpRelation = new Relation<>(MsgbtLlTcpsrv.class);
        tcpRelation.save(dsConf, msgbtLlTcpsrv);

        // The second channel mirrors the first but uses port 6998 with TLS on.
        MsgbtChan msgbtChan2 = new MsgbtChan();
        msgbtChan2.setName("Speakers");
        chanRelation.save(dsConf, msgbtChan2);

        MsgbtNspkApp msgbtNspkApp2 = new MsgbtNspkApp();
        msgbtNspkApp2.setId(msgbtChan2.getId());
        msgbtNspkApp2.setCfgTypeEnum(NspkSrvEMsgbChanType.SPEAKER);
        appRelation.save(dsConf, msgbtNspkApp2);

        MsgbtLlTcpsrv msgbtLlTcpsrv2 = new MsgbtLlTcpsrv();
        msgbtLlTcpsrv2.setId(msgbtChan2.getId());
        msgbtLlTcpsrv2.setCfg_port(6998);
        msgbtLlTcpsrv2.setCfg_tls_on(true);
        tcpRelation.save(dsConf, msgbtLlTcpsrv2);

        // Two instances, "comp1" and "comp2", are created. Only the first is given an
        // active-instance row, and that row takes its id directly from it.
        DbItfInstances dbItfInstances = new DbItfInstances();
        dbItfInstances.setName("comp1");
        Relation<DbItfInstances> dbitRelation = new Relation<>(DbItfInstances.class);
        dbitRelation.save(dsConf, dbItfInstances);
        DbItfInstances dbItfInstances2 = new DbItfInstances();
        dbItfInstances2.setName("comp2");
        dbitRelation.save(dsConf, dbItfInstances2);

        DbItfActiveInstances dbItfActiveInstances = new DbItfActiveInstances();
        dbItfActiveInstances.setId(dbItfInstances.getId());
        dbItfActiveInstances.setLastactivity(LocalDateTime.now());
        Relation<DbItfActiveInstances> dbActiveItRelation =
                new Relation<>(DbItfActiveInstances.class);
        dbActiveItRelation.save(dsConf, dbItfActiveInstances);

        // The licence state is tied to the active instance id, which equals the id of "comp1".
        createLicense(dbItfActiveInstances.getId());

        // Four network interfaces on "comp1". Each id is drawn from net_interface_id_seq before
        // the save and cast to int. Only the first interface is given a name.
        Relation<NetInterface> netiRelation =
                new Relation<>(NetInterface.class).withNonInsertableNulls();
        NetInterface netInterface1 = new NetInterface();
        long netInterfaceId = RsCommand.selectNextSequence(dsConf, "net_interface_id_seq");
        netInterface1.setNodeid(dbItfInstances.getId());
        netInterface1.setId((int)netInterfaceId);
        netInterface1.setName("eth1");
        netiRelation.save(dsConf, netInterface1);

        NetInterface netInterface2 = new NetInterface();
        netInterface2.setNodeid(dbItfInstances.getId());
        netInterface2.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_id_seq"));
        netiRelation.save(dsConf, netInterface2);

        NetInterface netInterface3 = new NetInterface();
        netInterface3.setNodeid(dbItfInstances.getId());
        netInterface3.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_id_seq"));
        netiRelation.save(dsConf, netInterface3);

        NetInterface netInterface4 = new NetInterface();
        netInterface4.setNodeid(dbItfInstances.getId());
        netInterface4.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_id_seq"));
        netiRelation.save(dsConf, netInterface4);

        // One address per interface, with ids drawn from net_interface_addr_id_seq. The address
        // with index 2 has no IP set, while the others get an IPv4, a link-local IPv6 and an
        // all-zero IPv4 value.
        Relation<NetInterfaceAddr> niaRelation =
                new Relation<>(NetInterfaceAddr.class).withNonInsertableNulls();
        NetInterfaceAddr netInterfaceAddr1 = new NetInterfaceAddr();
        netInterfaceAddr1.setNodeid(dbItfInstances.getId());
        netInterfaceAddr1.setItfid(netInterface1.getId());
        netInterfaceAddr1.setIpaddr("10.0.0.1");
        netInterfaceAddr1.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_addr_id_seq"));
        niaRelation.save(dsConf, netInterfaceAddr1);

        NetInterfaceAddr netInterfaceAddr2 = new NetInterfaceAddr();
        netInterfaceAddr2.setNodeid(dbItfInstances.getId());
        netInterfaceAddr2.setItfid(netInterface2.getId());
        netInterfaceAddr2.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_addr_id_seq"));
        niaRelation.save(dsConf, netInterfaceAddr2);

        NetInterfaceAddr netInterfaceAddr3 = new NetInterfaceAddr();
        netInterfaceAddr3.setNodeid(dbItfInstances.getId());
        netInterfaceAddr3.setItfid(netInterface3.getId());
        netInterfaceAddr3.setIpaddr("fe80::ed33:15b1:4c8b:e396");
        netInterfaceAddr3.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_addr_id_seq"));
        niaRelation.save(dsConf, netInterfaceAddr3);

        NetInterfaceAddr netInterfaceAddr4 = new NetInterfaceAddr();
        netInterfaceAddr4.setNodeid(dbItfInstances.getId());
        netInterfaceAddr4.setItfid(netInterface4.getId());
        netInterfaceAddr4.setIpaddr("0.0.0.0");
        netInterfaceAddr4.setId((int) RsCommand.selectNextSequence(dsConf, "net_interface_addr_id_seq"));
        niaRelation.save(dsConf, netInterfaceAddr4);

        // Security user owned by the first message channel, identified by the MSGB_CHAN owner type
        // and the channel's id.
        Relation<SecUsers> secRelation =
                new Relation<>(SecUsers.class).withNonInsertableNulls();
        SecUsers secUsers = new SecUsers();
        secUsers.setLogin("Speaker");
        secUsers.setName("Speaker");
        secUsers.setOwnerTypeEnum(SecEUserOwnerType.MSGB_CHAN);
        secUsers.setOwnerId(msgbtChan.getId());
        secRelation.save(dsConf, secUsers);

        // The digest realm is created only when no realm with this name exists, so running init
        // again does not add a second one. createPublicApiUserAndActivateApi later relies on this
        // realm being present.
        SecDigestRealms realm = realmsDao.getByName("NnLibRealm");
        if (realm==null) {
            realm = new SecDigestRealms();
            realm.setRealm("NnLibRealm");
            realm.setOwnerId(0);
            realm.setOwnerType(0);
            Relation<SecDigestRealms> relation =
                    new Relation<>(SecDigestRealms.class);
            relation.save(dsConf, realm);
        }

        // The root account is split across two rows: a SecUsers row with the MAIN owner type, and
        // an AamUser row that points to it through secuserid.
        SecUsers secUserAdmin = new SecUsers();
        secUserAdmin.setLogin("root");
        secUserAdmin.setName("Root");
        secUserAdmin.setOwnerTypeEnum(SecEUserOwnerType.MAIN);
        secUserAdmin.setOwnerId(0);
        secRelation.save(dsConf, secUserAdmin);

        AamUser aamUser = new AamUser();
        aamUser.setUsername("root");
        aamUser.setFullname("Root");
        aamUser.setIsdomain(false);
        aamUser.setSecuserid(secUserAdmin.getId());
        aamUser.setSid("SID-ROOT");
        new Relation<>(AamUser.class).save(dsConf, aamUser);

        // Four roles are created. Only the first three are marked as web roles. The role named
        // "Playback operators" is held in volumeOperatorRole.
        SecRoles adminRole = new SecRoles();
        adminRole.setWeb(true);
        adminRole.setName("Administrators");
        SecRoles contentManagersRole = new SecRoles();
        contentManagersRole.setWeb(true);
        contentManagersRole.setName("Content managers");
        SecRoles volumeOperatorRole = new SecRoles();
        volumeOperatorRole.setWeb(true);
        volumeOperatorRole.setName("Playback operators");
        SecRoles opApiRole = new SecRoles();
        opApiRole.setName("Operational API");

        // The administrators role gets one permission row for every SecEPermission value. Each row
        // carries the enum name and its code.
        List<SecRolePermissions> rolePermissions = Arrays.stream(SecEPermission.values()).map(
                perm -> {
                    SecRolePermissions rolePerm1 = new SecRolePermissions();
                    rolePerm1.setName(perm.name());
                    rolePerm1.setType(perm.getCode());
                    return rolePerm1;
                }
        ).toList();
        adminRole.setSecRolePermissions(rolePermissions);
        rolesDao.createRoleWithPermissions(adminRole);

        // Content managers get the combined permissions of six tabs, flattened into one list. A
        // permission shared by two tabs would appear twice in the list.
        rolePermissions = Stream.of(
                AamPermissionTabs.DASHBOARD.getPermissions(),
                AamPermissionTabs.SCHEDULING_AND_DESTINATIONS.getPermissions(),
                AamPermissionTabs.OPENING_HOURS.getPermissions(),
                AamPermissionTabs.ANNOUNCEMENTS.getPermissions(),
                AamPermissionTabs.MUSIC.getPermissions(),
                AamPermissionTabs.VOLUMES.getPermissions()
        ).flatMap(Collection::stream).map(
                perm -> {
                    SecRolePermissions rolePerm1 = new SecRolePermissions();
                    rolePerm1.setName(perm.name());
                    rolePerm1.setType(perm.getCode());
                    return rolePerm1;
                }
        ).toList();
        contentManagersRole.setSecRolePermissions(rolePermissions);
        rolesDao.createRoleWithPermissions(contentManagersRole);

        // Playback operators get only the dashboard and volume tab permissions.
        rolePermissions = Stream.of(
                AamPermissionTabs.DASHBOARD.getPermissions(),
                AamPermissionTabs.VOLUMES.getPermissions()
        ).flatMap(Collection::stream).map(
                perm -> {
                    SecRolePermissions rolePerm1 = new SecRolePermissions();
                    rolePerm1.setName(perm.name());
                    rolePerm1.setType(perm.getCode());
                    return rolePerm1;
                }
        ).toList();
        volumeOperatorRole.setSecRolePermissions(rolePermissions);
        rolesDao.createRoleWithPermissions(volumeOperatorRole);

        // The operational API role holds a single permission, AAM_MUTE_API.
        SecRolePermissions rolePerm = new SecRolePermissions();
        rolePerm.setName(SecEPermission.AAM_MUTE_API.name());
        rolePerm.setType(SecEPermission.AAM_MUTE_API.getCode());
        opApiRole.setSecRolePermissions(List.of(rolePerm));
        rolesDao.createRoleWithPermissions(opApiRole);

        // Maps the administrators role to the root user with source type USER. The role must
        // already be created so that adminRole.getId() is set.
        SecRoleMaps secRoleMaps = new SecRoleMaps();
        secRoleMaps.setRoleid(adminRole.getId());
        secRoleMaps.setSrcid(secUserAdmin.getId());
        secRoleMaps.setObjtype(0);
        secRoleMaps.setSrctype(SecESourceType.USER.getCode());
        secRoleMaps.setCreated(LocalDateTime.now());
        new Relation<>(SecRoleMaps.class).save(dsConf, secRoleMaps);

        // The administrators group uses the admin role as its default role. A second map then
        // grants that role to the group with source type GROUP.
        SecGroups adminGroup = new SecGroups();
        adminGroup.setName("Administrators");
        adminGroup.setDefaultroleid(adminRole.getId());
        new Relation<>(SecGroups.class).save(dsConf, adminGroup);

        secRoleMaps = new SecRoleMaps();
        secRoleMaps.setRoleid(adminRole.getId());
        secRoleMaps.setSrcid(adminGroup.getId());
        secRoleMaps.setObjtype(0);
        secRoleMaps.setSrctype(SecESourceType.GROUP.getCode());
        secRoleMaps.setCreated(LocalDateTime.now());
        new Relation<>(SecRoleMaps.class).save(dsConf, secRoleMaps);

        // AamGroup counterpart of the security group, marked as the default group. S-1-5-32-544 is
        // the well-known Windows SID of the built-in Administrators group, which matches its name.
        AamGroup aamAdminGroup = new AamGroup();
        aamAdminGroup.setName("Administrators");
        aamAdminGroup.setSid("S-1-5-32-544");
        aamAdminGroup.setIsdomain(false);
        aamAdminGroup.setIsdefault(true);
        aamAdminGroup.setSecgroupid(adminGroup.getId());
        new Relation<>(AamGroup.class).save(dsConf, aamAdminGroup);

        // Creates two libraries, music with category 1 and announcement with category 3. Each
        // library id equals its category number.
        createAamLibrary(aamSite, 1, "music");
        createAamLibrary(aamSite, 3, "announcement");

        // Two colour rows with explicit ids 1 and 2.
        AamColour color = new AamColour();
        color.setId(1);
        color.setRgb(0xEF5350);
        aamColourDao.save(color);

        AamColour color2 = new AamColour();
        color2.setId(2);
        color2.setRgb(0x9BD845);
        aamColourDao.save(color2);

        // Licence serial row with explicit id 0, tied to the "comp1" instance. The serial strings
        // are stored as they are given.
        Relation<LicSerial> licRelation =
                new Relation<>(LicSerial.class).withNonInsertableNulls();
        LicSerial licSerial = new LicSerial();
        licSerial.setSerial("bf99995a5a-5677-ce97-5872-54f10911e0");
        licSerial.setOldserial("ODNkOThkMjM0MTU5YTVhYw==;MDg0ZGFkN2EzYTNjMDM2Zg==;N2VjMWZhOTJhNzQzYjIxZA==");
        licSerial.setOem(false);
        licSerial.setNodeid(dbItfInstances.getId());
        licSerial.setId(0);
        licRelation.save(dsConf, licSerial);

        // The root physical zone is saved directly. Its property and category rows are then
        // created by PropCategoryUtil, which needs the zone's id from this save.
        AamZone rootZone = new AamZone();
        rootZone.setTypeEnum(NetspkEAamZoneType.PHYSICAL);
        rootZone.setSiteid(aamSite.getId());
        rootZone.setApipriority(0);
        Relation<AamZone> zoneRelation = new Relation<>(AamZone.class);
        zoneRelation.save(dsConf, rootZone);
        PropCategoryUtil.createAndSaveProp(rootZone, aamPropDao, aamPropCategoryDao, aamCategoryDao);

        // A content zone is created through ZoneService rather than directly. The site cache is
        // cleared first, so the service reads the site rows inserted above.
        ZoneCreateData zoneData = new ZoneCreateData();
        zoneData.setName("test content zone 01");
        zoneData.setType(NetspkEAamZoneType.CONTENT);
        aamSiteDao.invalidateCache();
        zoneService.createZone(zoneData);

        // These DAOs hold rows that init wrote directly through Relation objects, so their caches
        // are invalidated before any later reads.
        aamGlobalPropDao.invalidateCache();
        aamSiteDao.invalidateCache();
        aamDevDao.invalidateCache();
        netInterfaceAddrTypeDao.invalidateCache();
    }

    /**
     * Writes one licence state row with explicit id 1 for the given instance. The state is ACTIVE
     * and the expiry is fixed.
     */
    protected void createLicense(int instanceId) {
        Relation<LicAxisLicenceStates> licAxisLicenceStatesRelation =
                new Relation<>(LicAxisLicenceStates.class).withNonInsertableNulls();
        LicAxisLicenceStates licAxisLicenceStates = new LicAxisLicenceStates();
        licAxisLicenceStates.setId(1);
        licAxisLicenceStates.setNodeid(instanceId);
        licAxisLicenceStates.setLicStateEnum(LicEAxisLicenceState.ACTIVE);
        licAxisLicenceStates.setLicExpiry(LocalDateTime.of(2035, 1, 1, 1, 1));
        licAxisLicenceStatesRelation.save(dsConf, licAxisLicenceStates);
    }

    /**
     * Creates a MAIN-owned security user and its AamUser, then maps it to the role whose name
     * equals roleName exactly, with case counting. Both user rows are saved before the role
     * lookup, so an unknown or null roleName throws RuntimeException after they already exist. If
     * several roles share the name, the first one returned by getAllRoles is used.
     */
    @Override
    public void createAamUser(String name, String SID, String roleName) {
        SecUsers secUserAdmin = new SecUsers();
        secUserAdmin.setLogin(name);
        secUserAdmin.setName(name);
        secUserAdmin.setOwnerTypeEnum(SecEUserOwnerType.MAIN);
        secUserAdmin.setOwnerId(0);
        new Relation<>(SecUsers.class).withNonInsertableNulls().save(dsConf, secUserAdmin);

        AamUser aamUser = new AamUser();
        aamUser.setUsername(name);
        aamUser.setFullname(name);
        aamUser.setIsdomain(false);
        aamUser.setSecuserid(secUserAdmin.getId());
        aamUser.setSid(SID);
        new Relation<>(AamUser.class).save(dsConf, aamUser);

        Optional<SecRoles> role = rolesDao.getAllRoles().stream().filter(
                item -> item.getName().equals(roleName)
        ).findFirst();

        if (role.isPresent()) {
            SecRoleMaps secRoleMaps = new SecRoleMaps();
            secRoleMaps.setRoleid(role.get().getId());
            secRoleMaps.setSrcid(secUserAdmin.getId());
            secRoleMaps.setObjtype(0);
            secRoleMaps.setSrctype(SecESourceType.USER.getCode());
            secRoleMaps.setCreated(LocalDateTime.now());
            new Relation<>(SecRoleMaps.class).save(dsConf, secRoleMaps);
        } else {
            throw new RuntimeException("Role does not exists");
        }
    }

    /**
     * Creates a second, physical zone through ZoneService, clearing the site cache first as init
     * does for the content zone.
     */
    @Override
    public void createPhysicalZone() {
        ZoneCreateData zonePhysData = new ZoneCreateData();
        zonePhysData.setName("test physical zone 02");
        zonePhysData.setType(NetspkEAamZoneType.PHYSICAL);
        aamSiteDao.invalidateCache();
        zoneService.createZone(zonePhysData);
    }

    /**
     * Ensures a directory for the library exists under C:\Users\Public\<libdir>\<name>, then saves
     * a library whose root path is that directory's absolute path. For example, with libdir "lib1"
     * and name "music", the path is C:\Users\Public\lib1\music. The library id is set explicitly
     * to the category value, so two calls with the same category share one id.
     */
    private AamLibrary createAamLibrary(AamSite aamSite, int category, String name) {
        final File libDir = new File("C:\\Users\\Public\\" + libDirForked + "\\" + name);
        if (!libDir.exists()) {
            libDir.mkdirs();
        }
        AamLibrary aamLibrary = new AamLibrary();
        aamLibrary.setCategory(category);
        aamLibrary.setName(name);
        File currentDir = new File("C:\\Users\\Public\\" + libDirForked + "\\" + name);
        aamLibrary.setRootpath(currentDir.getAbsolutePath());
        aamLibrary.setSiteid(aamSite.getId());
        aamLibrary.setSyncdel(Boolean.FALSE);
        aamLibrary.setId(category);
        aamLibraryDao.save(aamLibrary);
        return aamLibrary;
    }

    /**
     * Enables the site API through GlobalSettingsService with fixed test credentials.
     * createPublicApiUserAndActivateApi builds the same credentials by hand.
     */
    @Override
    public void createApiUserAndActivateApi() {
        GSSiteApiJson siteApiJson = new GSSiteApiJson();
        siteApiJson.setEnabled(true);
        siteApiJson.setUsername("siteApiTestUsername");
        siteApiJson.setPassword("siteApiTestPassword");
        globalSettingsService.updateSiteApi(siteApiJson);
    }

    /**
     * Builds a site-API user by hand for the site returned by getPrivateLeaderSite. It stores a
     * bcrypt hash, then a digest hash for the "NnLibRealm" realm, then grants roles through the
     * web security DAO, and finally enables the site's third-party API flag.
     */
    @Override
    public void createPublicApiUserAndActivateApi() {
        AamSite aamSite = aamSiteDao.getPrivateLeaderSite();

        SecUsers siteApiSecUser = new SecUsers();
        siteApiSecUser.setOwnerTypeEnum(SecEUserOwnerType.SITE);
        siteApiSecUser.setOwnerId(aamSite.getId());
        siteApiSecUser.setLogin("siteApiTestUsername");
        siteApiSecUser.setName("siteApiTestUsername");
        // saveSecUser must assign the user id here, because the digest hash lookup and the web
        // user copy below both read it.
        siteApiSecUser.setBcrypthash(BCRYPT_PASSWORD_ENCODER.encode("siteApiTestPassword"));
        secUserDao.saveSecUser(siteApiSecUser);

        // The digest hash is computed from the login, the realm name and the plain password. It
        // must use the same realm name that is looked up on the next line.
        String encryptedPwd = EncryptUtils.getDigestHash(siteApiSecUser.getLogin(), "NnLibRealm", "siteApiTestPassword");

        // The realm is expected to exist, as created by init, and a digest hash record is expected
        // to exist for the new user. A null from either lookup would throw on the next use.
        SecDigestRealms realm = realmsDao.getByName("NnLibRealm");
        SecUsersDigestHash hash = userManageDao.getDigestHashRecord(siteApiSecUser.getId(), realm.getId());
        hash.setHash(encryptedPwd);
        userManageDao.saveDigestHash(hash);

        // Copies every field read from the saved user into the web-security SecUsers type, since
        // updateUser takes that type.
        var webSecUser = new cz.nn.common.spring.web.security.model.sub.SecUsers();
        webSecUser.setOwnerType(siteApiSecUser.getOwnerType());
        webSecUser.setLogin(siteApiSecUser.getLogin());
        webSecUser.setName(siteApiSecUser.getName());
        webSecUser.setId(siteApiSecUser.getId());
        webSecUser.setBcrypthash(siteApiSecUser.getBcrypthash());
        webSecUser.setDefaultroleid(siteApiSecUser.getDefaultroleid());
        webSecUser.setEmail(siteApiSecUser.getEmail());
        webSecUser.setExternalid(siteApiSecUser.getExternalid());
        webSecUser.setLanguage(siteApiSecUser.getLanguage());
        webSecUser.setOwnerId(siteApiSecUser.getOwnerId());
        webSecUser.setVerified(siteApiSecUser.isVerified());

        // Assigns roles to the user by name, passing the single name "Public API".
        secUserManageDao.updateUser(webSecUser, Set.of("Public API"));

        // The third-party API flag is set last and saved through the site DAO.
        aamSite.setEnable3rdapi(true);
        aamSiteDao.saveAamSite(aamSite);
    }

    /**
     * Returns the id of the first instance row that loadManyAll returns. With no rows, get(0)
     * throws IndexOutOfBoundsException.
     */
    @Override
    public int getDbItfInstanceId() {
        Relation<DbItfInstances> dbitRelation =
            new Relation<>(DbItfInstances.class);
        var instances =
            dbitRelation.loadManyAll(dsConf);
        return instances.get(0).getId();
    }

    /**
     * Same as getDbItfInstanceId, but reads the active-instance table that init fills from
     * "comp1".
     */
    @Override
    public int getActiveDbItfInstanceId() {
        Relation<DbItfActiveInstances> dbitARelation =
                new Relation<>(DbItfActiveInstances.class);
        var instances =
                dbitARelation.loadManyAll(dsConf);
        return instances.get(0).getId();
    }

    /**
     * Creates or updates the category settings of one source category on the given prop. An
     * existing entry is reused when one of the prop's categories has a matching type. A null
     * category list, or no match, leads to a new AamPropCategory. In both cases populatePropCat
     * links the entry to the prop and category before the five volume values overwrite its fields
     * and it is saved.
     */
    @Override
    public void prepareAndStorePropCat(int defaultVolume, int max, int min, int mute, int volume,
           NetspkEAamSourceCategory categoryType, AamProp aamProp) {
        // Entries whose category is null are skipped by the filter, so they are never matched.
        AamPropCategory aamPropCat = null;
        if (aamProp.getAamPropCategories() != null) {
            aamPropCat =
                    aamProp.getAamPropCategories().stream().filter(
                            propCat -> propCat.getAamCategory() != null
                            && propCat.getAamCategory().getTypeEnum() == categoryType
                    ).findFirst().orElse(null);
        }

        // The category is looked up by type code. It must already be stored, which is why init
        // saves the three categories before calling this method.
        AamCategory aamCategory = aamCategoryDao.getByType(categoryType.getCode());
        if (aamPropCat == null) {
            aamPropCat = new AamPropCategory();
        }
        SiteServiceImpl.populatePropCat(aamProp, aamCategory, aamPropCat);
        aamPropCat.setDefvolume(defaultVolume);
        aamPropCat.setVolume(volume);
        aamPropCat.setMaxvolume(max);
        aamPropCat.setMinvolume(min);
        aamPropCat.setMute(mute);

        aamPropCategoryDao.save(aamPropCat);
    }

    /**
     * Uses the defaults of no discovery rows and SYNCHRONIZED status.
     */
    @Override
    public void createDevices(int count, int sinks, int sources) {
        createDevices(count, sinks, sources, false);
    }

    /**
     * Uses SYNCHRONIZED as the status for the discovery rows.
     */
    @Override
    public void createDevices(int count, int sinks, int sources, boolean disDev) {
        createDevices(count, sinks, sources, disDev, NetspkEAamStatus.SYNCHRONIZED);
    }

    /**
     * Creates count devices on the private leader site, each with its own random UUID and leader
     * set to true. Each device gets sinks sink rows and sources source rows. When disDev is set,
     * it also gets a discovery row with the given status. A count of 0 writes nothing, but the
     * device cache is still invalidated.
     */
    @Override
    public void createDevices(int count, int sinks, int sources, boolean disDev, NetspkEAamStatus status) {
        Integer siteId = aamSiteDao.getPrivateLeaderSite().getId();

        for (int dev=0;dev<count;dev++) {
            UUID uuid = UUID.randomUUID();
            // The device must be saved before its sinks and sources, because they take
            // aamDev.getId() as devid.
            Relation<AamDev> devRelation = new Relation<>(AamDev.class).withNonInsertableNulls();
            AamDev aamDev = new AamDev();
            aamDev.setLeader(true);
            aamDev.setSiteid(siteId);
            aamDev.setStringid(uuid.toString());
            aamDev.setUuid(uuid);
            devRelation.save(dsConf, aamDev);

            for (int sink=0;sink<sinks;sink++) {
                AamDevSink aamDevSink = new AamDevSink();
                aamDevSink.setDevid(aamDev.getId());
                // Sink names are the device UUID plus an index. For example, with sinks = 2 the
                // names are "<uuid>_0" and "<uuid>_1".
                aamDevSink.setName(uuid.toString()+"_"+sink);
                aamDevSinkDao.saveAamDevSink(aamDevSink);
            }

            for (int source=0;source<sources;source++) {
                AamDevSource aamDevSource = new AamDevSource();
                aamDevSource.setDevid(aamDev.getId());
                // Source names use the same "<uuid>_<index>" pattern, so a sink and a source of
                // one device can share a name.
                aamDevSource.setName(uuid.toString()+"_"+source);
                aamDevSource.setTypeEnum(NetspkEAamSourceType.INPUT);
                aamDevSourceDao.saveAamDevSource(aamDevSource);
            }

            if (disDev) {
                var aamDisDev = new AamDisDev();
                // The discovery row is matched to its device by the shared string id. Its type is
                // fixed to C1110_E and its status comes from the status argument.
                aamDisDev.setStringid(aamDev.getStringid());
                aamDisDev.setStatus(status.getCode());
                aamDisDev.setTypeEnum(NetspkEAamDevType.C1110_E);
                new Relation<>(AamDisDev.class).withNonInsertableNulls().save(dsConf, aamDisDev);
            }
        }
        // Runs once after the loop, since devices were inserted directly rather than through
        // aamDevDao.
        aamDevDao.invalidateCache();
    }

}
