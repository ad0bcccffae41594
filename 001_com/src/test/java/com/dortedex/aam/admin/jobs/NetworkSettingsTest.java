/*
 * Checks the network settings over the REST API as admin. One test assigns the WEB address type to
 * node 1's first interface address and reads it back, another sets HTTP access and rejects an
 * unknown certificate, and the last expects 403 from the endpoints the licence gate keeps closed.
 * Node 1 must have at least one interface address.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Network settings. Nodes, their interfaces, addresses, address types and web access are
 * open without a licence; the full address list, Bonjour and the multicast and port ranges are not.
 */
class NetworkSettingsTest extends ServerTestBase {

    @Test
    void nodesAndInterfaces() {
        Client admin = admin();
        JsonNode types = admin.get("/webapi/v1/network/netInterfaceAddrTypes").json().path("data");
        // Finds the id of the address type named WEB; orElseThrow fails the test if the server
        // lists no such type.
        int web = list(types).stream().filter(t -> "WEB".equals(t.path("type").asText())).findFirst().orElseThrow().path("id").asInt();
        JsonNode addr = admin.get("/webapi/v1/network/netInterfaceAddrs?nodeId=1").json().path("data").get(0);
        assertThat(addr.path("nodeId").asInt()).isEqualTo(1);

        // The body holds a single entry that pairs the address with the WEB type; the array is
        // sent as a JSON list.
        Answer assigned = admin.put("/webapi/v1/globalSettings/nodes/1/interface", Map.of("netInterfaceAddrList",
                new Object[]{Map.of("netInterfaceAddrId", addr.path("netInterfaceAddrId").asInt(), "netInterfaceAddrTypeId", web)}));
        assertThat(assigned.status()).isEqualTo(204);
        JsonNode node = list(admin.get("/webapi/v1/globalSettings/nodes").json().path("data")).stream()
                .filter(n -> n.path("id").asInt() == 1).findFirst().orElseThrow();
        // Reads the node list back rather than trusting the 204, and accepts the pair anywhere in
        // the node's list.
        assertThat(list(node.path("netInterfaceAddrList"))).anyMatch(a -> a.path("netInterfaceAddrTypeId").asInt() == web
                && a.path("netInterfaceAddrId").asInt() == addr.path("netInterfaceAddrId").asInt());
    }

    @Test
    void webAccess() {
        Client admin = admin();
        assertThat(admin.put("/webapi/v1/network/webAccess", Map.of("httpEnabled", true, "httpPort", 8086)).status()).isEqualTo(204);
        JsonNode access = admin.get("/webapi/v1/network/webAccess").json().path("data");
        assertThat(access.path("httpEnabled").asBoolean()).isTrue();
        assertThat(access.path("httpPort").asInt()).isEqualTo(8086);
        // HTTPS is expected to be on even though the PUT sent only HTTP fields, so the PUT changes
        // only the fields it carries.
        assertThat(access.path("httpsEnabled").asBoolean()).isTrue();

        // The id 987654 names no certificate; the 404 body must name the offending field.
        Answer unknownCert = admin.put("/webapi/v1/network/webAccess", Map.of("tlsCertId", 987654));
        assertThat(unknownCert.status()).isEqualTo(404);
        assertThat(unknownCert.text()).contains("tlsCertId");
        // Turns HTTP back off so the setting does not carry into other tests; the status of this
        // call is not checked.
        admin.put("/webapi/v1/network/webAccess", Map.of("httpEnabled", false));
    }

    @Test
    void rangesBonjourAndFullListNeedALicence() {
        Client admin = admin();
        for (String path : new String[]{"network/netInterfaces", "network/bonjourGlob", "globalSettings/mcastRange", "globalSettings/portRange"}) {
            // as(path) puts the failing path in the assertion message.
            assertThat(admin.get("/webapi/v1/" + path).status()).as(path).isEqualTo(403);
        }
    }
}
