/*
 * Checks the SIP microphone list against rows read straight from the database. A microphone the
 * engine registered is looked up through its device row and registrar entry, and a console is
 * inserted into the registrar with no device. The list must show the microphone as registered,
 * with its name and address, and the console as unregistered and not changeable. The other test
 * confirms that the single-microphone, function and brief-list paths answer 403 without a licence.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SIP microphones. The list is open without a licence;
 * one microphone, its functions and the brief lists are not.
 */
class SipMicsTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void registeredMicsAndConsolesAreListed() {
        // The microphone that registered with the engine (stand-in) and a paging console whose
        // registration has lapsed and that has no device.
        Map<String, Object> registered = standInRow("select d.stringid, d.name, r.uri_ipaddr from aam_dev d"
                + " join sip_stack_registrar r on r.userid = d.sipuserid where d.type = 9 and d.name like '% microphone' order by d.id");
        // Deleting first lets the test run again without a row left by an earlier run lying beside
        // the new one.
        jdbc.update("delete from sip_stack_registrar where userid = 9602");
        jdbc.update("insert into sip_stack_registrar (ua_name, ua_type, uri_ipaddr, userid, validto, balancerid)"
                + " values ('test C6110 console', 1, '10.6.0.2', 9602, '1601-01-01', 1)");

        Answer answer = admin().get("/webapi/v1/sipMics");
        assertThat(answer.status()).isEqualTo(200);
        // orElseThrow fails the test if no listed entry carries the device's stringid as its mac.
        JsonNode mic = list(answer.json().path("data")).stream()
                .filter(m -> registered.get("stringid").equals(m.path("mac").asText())).findFirst().orElseThrow();
        assertThat(mic.path("name").asText()).isEqualTo(registered.get("name"));
        assertThat(mic.path("status").asText()).isEqualTo("REGISTERED");
        assertThat(mic.path("ipAddress").asText()).isEqualTo(registered.get("uri_ipaddr"));
        assertThat(mic.path("isSipMic").asBoolean()).isTrue();
        // The console is found by name, because it has no device row to give it a mac.
        JsonNode console = list(answer.json().path("data")).stream()
                .filter(m -> "test C6110 console".equals(m.path("name").asText())).findFirst().orElseThrow();
        assertThat(console.path("status").asText()).isEqualTo("UNREGISTERED");
        assertThat(console.path("isChangeable").asBoolean()).isFalse();
    }

    @Test
    void oneMicAndTheBriefListsNeedALicence() {
        Client admin = admin();
        // The 403 is expected whatever the id, so none of these calls needs existing rows.
        assertThat(admin.get("/webapi/v1/sipMics/00:06:06:06:06:01").status()).isEqualTo(403);
        assertThat(admin.delete("/webapi/v1/sipMicFuncs?sourceId=1").status()).isEqualTo(403);
        assertThat(admin.get("/webapi/v1/briefContentZones?sourceId=1").status()).isEqualTo(403);
        assertThat(admin.get("/webapi/v1/briefSources").status()).isEqualTo(403);
    }
}
