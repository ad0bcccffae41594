/*
 * Shows that one signed-in administrator without a licence gets 403 on each form of the device,
 * assigned device and media hardware endpoints: reads, merge-patch updates of one device and of
 * many, a DELETE carrying a JSON body, and assigned-zone PUT and DELETE. The last request, to
 * sources, gets 200 from the same client. That shows the 403s come from the licence gate and not
 * from a failed sign-in.
 */
package com.dortedex.aam.admin.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;

import java.net.http.HttpRequest;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Devices, assigned devices and media hardware lie outside the licence gate's
 * granted paths, so without a licence a signed-in administrator gets 403 on each of them.
 */
class DevicesTest extends ServerTestBase {

    @Test
    void devicesAndMediaHardwareNeedALicence() {
        Client client = admin();
        String patch = "application/merge-patch+json";
        assertThat(client.get("/webapi/v1/devices").status()).isEqualTo(403);
        assertThat(client.get("/webapi/v1/devices/00408c123456").status()).isEqualTo(403);
        assertThat(client.send("PATCH", "/webapi/v1/devices/00408c123456", patch, HttpRequest.BodyPublishers.ofString("{\"name\":\"x\"}")).status())
                .isEqualTo(403);
        // This is the bulk form, which selects devices by the sinkIds query and sends an empty
        // patch.
        assertThat(client.send("PATCH", "/webapi/v1/devices?sinkIds=1", patch, HttpRequest.BodyPublishers.ofString("{}")).status())
                .isEqualTo(403);
        // This DELETE carries a JSON body, so it goes through client.json rather than
        // client.delete.
        assertThat(client.json("DELETE", "/webapi/v1/assignedDevices", Map.of()).status()).isEqualTo(403);
        assertThat(client.get("/webapi/v1/mediaHws").status()).isEqualTo(403);
        assertThat(client.put("/webapi/v1/mediaHws/1/assignedzones/1", Map.of()).status()).isEqualTo(403);
        assertThat(client.delete("/webapi/v1/mediaHws/1/assignedzones/1").status()).isEqualTo(403);
        // The same client reaches a granted path.
        assertThat(client.get("/webapi/v1/sources").status()).isEqualTo(200);
    }
}
