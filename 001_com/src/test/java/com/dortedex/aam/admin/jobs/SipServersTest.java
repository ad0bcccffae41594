/*
 * Creates SIP servers through the API on a random odd port, checks the defaults filled in, and
 * checks the refusal of a port already held on both TCP and UDP. It also checks the validation
 * errors for a blank name and for a low registrar minimum expiry. Calls on one server by id answer
 * 403 without a licence.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;

/**
 * SIP servers. List and create are open without a licence; the calls on one server are not.
 */
class SipServersTest extends ServerTestBase {

    /**
     * Odd, so no RTP source holds it, and below the RTP interface and the machine's ephemeral
     * range, where sockets of this machine would make it a used port.
     */
    private final int sipPort = 2 * ThreadLocalRandom.current().nextInt(10000, 15000) + 1;

    @Test
    void createAndList() {
        Client admin = admin();
        // ipFilterEnabled and registrarMaxExpiry are left out so that the answer shows their
        // defaults; the same port serves TCP and UDP.
        Answer created = admin.post("/webapi/v1/sipServers", Map.of("name", "test sip " + sipPort, "domain", "sip.test.example",
                "authRequired", false, "tcpEnabled", true, "tcpPort", sipPort, "udpEnabled", true, "udpPort", sipPort,
                "srtpMode", "DISABLE"));
        assertThat(created.status()).isEqualTo(201);
        JsonNode server = created.json().path("data");
        // Fields sent as false or set are kept; those left out take the service's defaults.
        assertThat(server.path("authRequired").asBoolean()).isFalse();
        assertThat(server.path("srtpMode").asText()).isEqualTo("DISABLE");
        assertThat(server.path("tcpPort").asInt()).isEqualTo(sipPort);
        assertThat(server.path("ipFilterEnabled").asBoolean()).isTrue();
        assertThat(server.path("registrarMaxExpiry").asInt()).isEqualTo(180);

        Answer list = admin.get("/webapi/v1/sipServers");
        assertThat(list.status()).isEqualTo(200);
        // The server is matched by id and domain, so other servers in the list don't matter.
        assertThat(list(list.json().path("data"))).anyMatch(s -> s.path("id").asInt() == server.path("id").asInt()
                && s.path("domain").asText().equals("sip.test.example"));

        // A port that a server already holds is refused, TCP and UDP alike.
        Answer taken = admin.post("/webapi/v1/sipServers", Map.of("name", "test sip taken", "domain", "t.test.example",
                "tcpEnabled", true, "tcpPort", sipPort, "udpEnabled", true, "udpPort", sipPort));
        // The error body names both fields, so each protocol's clash is reported, not only the
        // first.
        assertThat(taken.status()).isEqualTo(400);
        assertThat(taken.text()).contains("tcpPort", "udpPort");
    }

    @Test
    void invalidServersAreRefused() {
        Client admin = admin();
        // A name made only of spaces counts as empty and is reported with messageKey value.empty.
        Answer blank = admin.post("/webapi/v1/sipServers", Map.of("name", "  ", "domain", "b.test.example"));
        assertThat(blank.status()).isEqualTo(400);
        assertThat(blank.json().path("error").path("messageKey").asText()).isEqualTo("value.empty");

        // A registrarMinExpiry of 10 is refused, and the body names that field.
        Answer expiry = admin.post("/webapi/v1/sipServers", Map.of("name", "test sip e", "domain", "e.test.example",
                "registrarMinExpiry", 10));
        assertThat(expiry.status()).isEqualTo(400);
        assertThat(expiry.text()).contains("registrarMinExpiry");
    }

    @Test
    void oneServerNeedsALicence() {
        Client admin = admin();
        // The id need not exist; 403 is expected whatever it is.
        assertThat(admin.get("/webapi/v1/sipServers/1").status()).isEqualTo(403);
        assertThat(admin.put("/webapi/v1/sipServers/1", Map.of("name", "x")).status()).isEqualTo(403);
        assertThat(admin.delete("/webapi/v1/sipServers/1").status()).isEqualTo(403);
    }
}
