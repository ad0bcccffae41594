// Part of the engine stand-in (see EngineStandIn): the identity of the machine that the engine runs
// on, from which it derives what the engine takes from the machine (the machine serial of
// LicenceSerial, the names and addresses of the stand-in devices of Devices).
package com.dortedex.aam.stubs.engine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The machine's host name and digests of its identity (/etc/machine-id, else the host name).
 */
final class Machine {

    private static final Path MACHINE_ID = Path.of("/etc/machine-id");

    private Machine() {
    }

    /**
     * The host name; "localhost" when the machine cannot name itself.
     */
    static String host() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    /**
     * SHA-256 of the machine's identity and a purpose: the same on every start of this machine,
     * different for each purpose and machine, and the identity cannot be read back from it.
     */
    static byte[] digest(String purpose) throws IOException, NoSuchAlgorithmException {
        String id = Files.isReadable(MACHINE_ID) ? Files.readString(MACHINE_ID).trim() : host();
        return MessageDigest.getInstance("SHA-256").digest((id + "/" + purpose).getBytes(StandardCharsets.UTF_8));
    }
}
