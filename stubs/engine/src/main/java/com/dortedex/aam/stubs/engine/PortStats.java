// Part of the engine stand-in (see EngineStandIn): stands in for the engine's port survey, which
// fills net_ip_port_stat with the ports in use on this machine when the server asks for it with
// aam_maintenance command 12 (NetIpPortStatServiceImpl.updateUsedPorts).
package com.dortedex.aam.stubs.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads this machine's listening TCP sockets and bound UDP sockets from /proc/net/tcp, tcp6, udp
 * and udp6, and makes net_ip_port_stat hold exactly those of the active node
 * (db_itf_active_instances): one row per address, protocol (6 TCP, 17 UDP) and port, range 1,
 * addrid the node's net_interface_addr with that address (none for a wildcard or unknown address),
 * own true when a socket on it belongs to the user this stand-in runs as, and "update" the time
 * of the survey. Rows still in use are updated, new ones inserted, gone ones deleted.
 */
final class PortStats {

    private static final int TCP = 6;

    private static final int UDP = 17;

    /**
     * /proc/net/tcp state of a listening socket.
     */
    private static final String TCP_LISTEN = "0A";

    private static final Path PROC_NET = Path.of("/proc/net");

    /**
     * One port in use: address (null for a wildcard), protocol and port.
     */
    private record Use(InetAddress address, int protocol, int port) {
    }

    /**
     * Key of a net_ip_port_stat row.
     */
    private record Key(Integer addrId, Integer protocol, Integer port) {
    }

    /**
     * Surveys the ports and returns the command's result: OK, or NOT_SUPPORTED without /proc/net.
     */
    int refresh(Db db) throws Exception {
        if (!Files.isRegularFile(PROC_NET.resolve("tcp"))) {
            return Commands.NOT_SUPPORTED;
        }
        Map<Use, Boolean> uses = new LinkedHashMap<>();
        String uid = ownUid();
        read("tcp", TCP, uid, uses);
        read("tcp6", TCP, uid, uses);
        read("udp", UDP, uid, uses);
        read("udp6", UDP, uid, uses);

        Object nodeId = db.value("select id from db_itf_active_instances order by lastactivity desc nulls last limit 1");
        Map<InetAddress, Integer> addrIds = new HashMap<>();
        for (Map<String, Object> addr : db.rows("select id, ipaddr from net_interface_addr where nodeid is not distinct from ?::int"
                + " order by id desc", nodeId)) {
            InetAddress address = literal((String) addr.get("ipaddr"));
            if (address != null) {
                addrIds.put(address, ((Number) addr.get("id")).intValue());
            }
        }
        Map<Key, Boolean> wanted = new LinkedHashMap<>();
        uses.forEach((use, own) -> wanted.merge(new Key(use.address() == null ? null : addrIds.get(use.address()),
                use.protocol(), use.port()), own, Boolean::logicalOr));

        List<Integer> gone = new ArrayList<>();
        for (Map<String, Object> row : db.rows("select id, addrid, protocol, port from net_ip_port_stat"
                + " where nodeid is not distinct from ?::int", nodeId)) {
            Boolean own = wanted.remove(new Key(Db.integer(row.get("addrid")), Db.integer(row.get("protocol")), Db.integer(row.get("port"))));
            if (own == null) {
                gone.add(((Number) row.get("id")).intValue());
            } else {
                db.change("net_ip_port_stat", Db.UPDATE, "update net_ip_port_stat s set own = ?, range = 1, \"update\" = localtimestamp"
                        + " where s.id = ? returning s.id, row_to_json(s)::text as j", own, row.get("id"));
            }
        }
        db.change("net_ip_port_stat", Db.DELETE, "delete from net_ip_port_stat s where s.id = any(?)"
                + " returning s.id, row_to_json(s)::text as j", db.intArray(gone));
        for (Map.Entry<Key, Boolean> use : wanted.entrySet()) {
            db.change("net_ip_port_stat", Db.INSERT, "insert into net_ip_port_stat as s (nodeid, addrid, protocol, port, range, own, \"update\")"
                    + " values (?::int, ?::int, ?, ?, 1, ?, localtimestamp) returning s.id, row_to_json(s)::text as j",
                    nodeId, use.getKey().addrId(), use.getKey().protocol(), use.getKey().port(), use.getValue());
        }
        return Commands.OK;
    }

    /**
     * Adds the file's sockets in use; the value tells whether one of them is the given user's.
     */
    private static void read(String file, int protocol, String uid, Map<Use, Boolean> uses) throws IOException {
        Path path = PROC_NET.resolve(file);
        if (!Files.isRegularFile(path)) {
            return;
        }
        List<String> lines = Files.readAllLines(path);
        for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length < 8) {
                continue;
            }
            String[] local = fields[1].split(":");
            boolean inUse = protocol == TCP ? TCP_LISTEN.equals(fields[3]) : fields[2].matches("0+:0+");
            if (!inUse || local.length != 2) {
                continue;
            }
            InetAddress address = address(local[0]);
            int port = Integer.parseInt(local[1], 16);
            Use use = new Use(address == null || address.isAnyLocalAddress() ? null : address, protocol, port);
            uses.merge(use, fields[7].equals(uid), Boolean::logicalOr);
        }
    }

    /**
     * The kernel writes addresses as hex 32-bit words in host (little-endian) byte order.
     */
    private static InetAddress address(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int word = 0; word < bytes.length / 4; word++) {
            for (int i = 0; i < 4; i++) {
                bytes[word * 4 + i] = (byte) Integer.parseInt(hex.substring(word * 8 + (3 - i) * 2, word * 8 + (3 - i) * 2 + 2), 16);
            }
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * An address written as an IP literal; null for anything else (no name is looked up).
     */
    private static InetAddress literal(String text) {
        if (text == null || !text.matches("[0-9A-Fa-f:.]+")) {
            return null;
        }
        try {
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private static String ownUid() throws IOException {
        for (String line : Files.readAllLines(Path.of("/proc/self/status"))) {
            if (line.startsWith("Uid:")) {
                return line.split("\\s+")[1];
            }
        }
        return "";
    }
}
