// Part of the engine stand-in (see EngineStandIn): stands in for the engine's device discovery, its
// survey of this machine's sound hardware and the SIP stack's registrations, which write the
// devices, media hardware endpoints and SIP microphones that the server lists and assigns (zone
// devices, source media hardware, devices, media hardware, SIP microphones) and the DEV_SCREENING
// user notification that tells users of new devices. Here one plain device set of this machine
// stands for them; it plays nothing.
package com.dortedex.aam.stubs.engine;

import java.util.HexFormat;

/**
 * Once the baseline (professional site, active node, leader device, identities) is written,
 * writes in one transaction whatever of this machine's device set is absent:
 * <ul>
 *   <li>a speaker "HOST speaker" (aam_dev type C1004_E (1)) with one OUTPUT (1) sink at volume 0
 *   and the sink's prop (aam_prop DEV_SINK (3)), as InitializerServiceImpl.initializeDevice
 *   writes a device;</li>
 *   <li>the node's sound hardware: media_hw_endpoint "HOST line in" and "HOST line out", the
 *   latter with its monitor sink, a HW_ENDPOINT (0x21) sink of the leader device bound to it
 *   (media_hw_endpoint_bind AAM_DEV_SINK (0x0F0001));</li>
 *   <li>a SIP microphone "HOST microphone" (aam_dev type SIP_MIC (9)) as it registers: its SIP
 *   account (sip_stack_users AOR (0), user its MAC) and its registration (sip_stack_registrar, user
 *   agent NN_SIP_MIC (0), from the node's first address, for an hour, at the active node).</li>
 * </ul>
 * Devices get locally administered MAC addresses from the machine's digest (see {@link Machine}).
 * When it adds a device it raises one DEV_SCREENING (1) user notification (aam_user_notify).
 * Runs once per start.
 */
final class Devices implements EngineStandIn.Task {

    private static final int PROFESSIONAL_SITE = 2;

    private static final int SPEAKER = 1;

    private static final int SIP_MIC = 9;

    private static final int OUTPUT_SINK = 1;

    private static final int HW_ENDPOINT_SINK = 0x21;

    private static final int DEV_SINK_PROP = 3;

    private static final int BIND_DEV_SINK = 0x0F0001;

    private static final int AOR = 0;

    private static final int NN_SIP_MIC = 0;

    private static final int DEV_SCREENING = 1;

    private boolean done;

    @Override
    public void runOnce(Db db) throws Exception {
        if (done) {
            return;
        }
        // The baseline (db/data.sql) sets the identities last: an id generated before could take
        // the id of one of its rows.
        if (!Boolean.TRUE.equals(db.value("select is_called from aam_dev_id_seq"))) {
            return;
        }
        Object site = db.value("select id from aam_site where type = ? order by id limit 1", PROFESSIONAL_SITE);
        Object node = db.value("select id from db_itf_active_instances order by lastactivity desc nulls last limit 1");
        Object leader = db.value("select nnf_aam_get_default_dev_id()");
        if (site == null || node == null || leader == null) {
            return;
        }
        String host = Machine.host();
        boolean added = false;

        String speakerMac = mac("speaker");
        if (absent(db, speakerMac)) {
            int speaker = device(db, speakerMac, site, host + " speaker", SPEAKER, null);
            int sink = sink(db, speaker, null, OUTPUT_SINK);
            db.change("aam_prop", Db.INSERT, "insert into aam_prop as p (objectid, objecttype) values (?, ?)"
                    + " returning p.id, row_to_json(p)::text as j", sink, DEV_SINK_PROP);
            added = true;
        }

        endpoint(db, node, host + " line in");
        Integer lineOut = endpoint(db, node, host + " line out");
        if (lineOut != null) {
            db.change("media_hw_endpoint_bind", Db.INSERT, "insert into media_hw_endpoint_bind as b (endpointid, nodeid, objecttype, objectid)"
                    + " values (?, ?, ?, ?) returning b.id, row_to_json(b)::text as j",
                    lineOut, node, BIND_DEV_SINK, sink(db, leader, host + " line out", HW_ENDPOINT_SINK));
        }

        String micMac = mac("microphone");
        if (absent(db, micMac)) {
            String user = micMac.toLowerCase();
            Object address = db.value("select ipaddr from net_interface_addr where nodeid = ? order by id limit 1", node);
            int account = db.change("sip_stack_users", Db.INSERT, "insert into sip_stack_users as u (type, descr, userinfo)"
                    + " values (?, ?, ?) returning u.id, row_to_json(u)::text as j", AOR, host + " microphone", user).getFirst();
            db.change("sip_stack_registrar", Db.INSERT, "insert into sip_stack_registrar as r (ua_name, ua_type, ua_mac,"
                    + " uri_hostname, uri_ipaddr, uri_userinfo, userid, validto, balancerid)"
                    + " values (?, ?, ?, ?, ?, ?, ?, localtimestamp + interval '1 hour', ?) returning r.id, row_to_json(r)::text as j",
                    host + " microphone", NN_SIP_MIC, micMac, address, address, user, account, node);
            device(db, micMac, site, host + " microphone", SIP_MIC, account);
            added = true;
        }

        if (added) {
            db.change("aam_user_notify", Db.INSERT, "insert into aam_user_notify as n (type) values (?)"
                    + " returning n.id, row_to_json(n)::text as j", DEV_SCREENING);
        }
        db.commit();
        if (added || lineOut != null) {
            EngineStandIn.log("devices of %s written (speaker %s, microphone %s, media hardware of node %s)", host, speakerMac, micMac, node);
        }
        done = true;
    }

    /**
     * A unicast, locally administered MAC address as the server stores them: 12 upper-case hex
     * digits.
     */
    private static String mac(String device) throws Exception {
        byte[] digest = Machine.digest(device);
        digest[0] = (byte) ((digest[0] & 0xFE) | 0x02);
        return HexFormat.of().withUpperCase().formatHex(digest, 0, 6);
    }

    private static boolean absent(Db db, String mac) throws Exception {
        return db.value("select 1 from aam_dev where stringid = ?", mac) == null;
    }

    private static int device(Db db, String mac, Object site, String name, int type, Integer sipUser) throws Exception {
        return db.change("aam_dev", Db.INSERT, "insert into aam_dev as d (stringid, siteid, name, type, sipuserid)"
                + " values (?, ?, ?, ?, ?) returning d.id, row_to_json(d)::text as j", mac, site, name, type, sipUser).getFirst();
    }

    private static int sink(Db db, Object device, String name, int type) throws Exception {
        return db.change("aam_dev_sink", Db.INSERT, "insert into aam_dev_sink as s (devid, name, type, volume) values (?, ?, ?, 0)"
                + " returning s.id, row_to_json(s)::text as j", device, name, type).getFirst();
    }

    /**
     * Writes the node's endpoint of that name when it has none; returns its id, or null when it
     * was there.
     */
    private static Integer endpoint(Db db, Object node, String name) throws Exception {
        if (db.value("select 1 from media_hw_endpoint where nodeid = ? and name = ?", node, name) != null) {
            return null;
        }
        return db.change("media_hw_endpoint", Db.INSERT, "insert into media_hw_endpoint as e (nodeid, name) values (?, ?)"
                + " returning e.id, row_to_json(e)::text as j", node, name).getFirst();
    }
}
