package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Job 24: SIP microphones, the engine stand-in's among them. The list is open without a licence;
 * one microphone, its functions and the brief lists are not.
 */
class SipMicsTest extends ServerTestBase {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void registeredMicsAndConsolesAreListed() {
        // A microphone registered with the engine (user, live registration, device) and a paging
        // console whose registration has lapsed and that has no device.
        jdbc.update("delete from sip_stack_registrar where userid in (9601, 9602)");
        jdbc.update("delete from aam_dev where stringid = '00:06:06:06:06:01'");
        jdbc.update("insert into sip_stack_users (id, type, port, userinfo) values (9601, 0, 2, 'g6mic') on conflict (id) do nothing");
        jdbc.update("insert into sip_stack_registrar (ua_name, ua_type, uri_hostname, userid, validto, balancerid)"
                + " values ('NN SIP MIC', 0, '10.6.0.1', 9601, localtimestamp + interval '1 hour', 1)");
        jdbc.update("insert into aam_dev (stringid, siteid, name, type, sipuserid) values ('00:06:06:06:06:01', 1, 'g6 mic', 0, 9601)");
        jdbc.update("insert into sip_stack_registrar (ua_name, ua_type, uri_ipaddr, userid, validto, balancerid)"
                + " values ('g6 C6110 console', 1, '10.6.0.2', 9602, '1601-01-01', 1)");

        Answer answer = admin().get("/webapi/v1/sipMics");
        assertThat(answer.status()).isEqualTo(200);
        JsonNode mic = list(answer.json().path("data")).stream()
                .filter(m -> "00:06:06:06:06:01".equals(m.path("mac").asText())).findFirst().orElseThrow();
        assertThat(mic.path("name").asText()).isEqualTo("g6 mic");
        assertThat(mic.path("status").asText()).isEqualTo("REGISTERED");
        assertThat(mic.path("ipAddress").asText()).isEqualTo("10.6.0.1");
        assertThat(mic.path("isSipMic").asBoolean()).isTrue();
        JsonNode console = list(answer.json().path("data")).stream()
                .filter(m -> "g6 C6110 console".equals(m.path("name").asText())).findFirst().orElseThrow();
        assertThat(console.path("status").asText()).isEqualTo("UNREGISTERED");
        assertThat(console.path("isChangeable").asBoolean()).isFalse();
    }

    @Test
    void theMicrophoneOfThisMachineIsRegistered() throws Exception {
        String name = InetAddress.getLocalHost().getHostName() + " microphone";
        JsonNode mic = list(admin().get("/webapi/v1/sipMics").json().path("data")).stream()
                .filter(m -> name.equals(m.path("name").asText())).findFirst().orElseThrow();
        assertThat(mic.path("status").asText()).isEqualTo("REGISTERED");
        assertThat(mic.path("isSipMic").asBoolean()).isTrue();
        assertThat(mic.path("ipAddress").asText()).isNotEmpty();
    }

    @Test
    void oneMicAndTheBriefListsNeedALicence() {
        Client admin = admin();
        assertThat(admin.get("/webapi/v1/sipMics/00:06:06:06:06:01").status()).isEqualTo(403);
        assertThat(admin.delete("/webapi/v1/sipMicFuncs?sourceId=1").status()).isEqualTo(403);
        assertThat(admin.get("/webapi/v1/briefContentZones?sourceId=1").status()).isEqualTo(403);
        assertThat(admin.get("/webapi/v1/briefSources").status()).isEqualTo(403);
    }
}
