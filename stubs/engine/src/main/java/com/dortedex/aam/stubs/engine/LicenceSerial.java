// Part of the engine stand-in (see EngineStandIn): stands in for the engine's machine serial, the
// lic_serial row that licences are bound to and that the licence requests read
// (LicenseServiceImpl: computerid, license/download, license/downloadADF). It writes no licence
// state: the licence gate stays closed.
package com.dortedex.aam.stubs.engine;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * Once the active node (db_itf_active_instances) exists, writes its lic_serial row when it has
 * none: serial 16 bytes of the machine's digest (see {@link Machine}) as hex in groups of 10, 4,
 * 4, 4 and 10 digits; oldserial three older forms, each 8 bytes of another digest as hex, Base64
 * encoded and separated by ";"; oem false. Runs once per start.
 */
final class LicenceSerial implements EngineStandIn.Task {

    private static final HexFormat HEX = HexFormat.of();

    private boolean done;

    @Override
    public void runOnce(Db db) throws Exception {
        if (done) {
            return;
        }
        Object node = db.value("select id from db_itf_active_instances order by lastactivity desc nulls last limit 1");
        if (node == null) {
            return;
        }
        if (db.value("select 1 from lic_serial where nodeid = ?", node) == null) {
            String hex = HEX.formatHex(Machine.digest("serial"), 0, 16);
            String serial = String.join("-", hex.substring(0, 10), hex.substring(10, 14), hex.substring(14, 18),
                    hex.substring(18, 22), hex.substring(22));
            List<String> oldSerials = new ArrayList<>();
            for (int i = 1; i <= 3; i++) {
                byte[] old = HEX.formatHex(Machine.digest("old serial " + i), 0, 8).getBytes(StandardCharsets.US_ASCII);
                oldSerials.add(Base64.getEncoder().encodeToString(old));
            }
            db.change("lic_serial", Db.INSERT, "insert into lic_serial as l (id, nodeid, serial, oldserial, oem)"
                    + " select coalesce(max(id) + 1, 0), ?, ?, ?, false from lic_serial returning l.id, row_to_json(l)::text as j",
                    node, serial, String.join(";", oldSerials));
            db.commit();
            EngineStandIn.log("machine serial of node %s: %s", node, serial);
        }
        done = true;
    }
}
