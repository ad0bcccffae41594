/*
 * Exercises the visual profile REST resource end to end as an admin client: create, list, read,
 * full replace, JSON merge patch and delete, then validation and the guard on a profile that is an
 * announcement default. Each test makes its own profiles by name and reads their ids from the
 * created body. Those ids feed later paths, so the steps within a test must run in order. Merge
 * patches go through the helper shared with the global settings tests.
 */
package com.dortedex.aam.admin.jobs;

import static com.dortedex.aam.admin.jobs.GlobalSettingsTest.mergePatch;
import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.aam.admin.ServerTestBase;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Visual profiles (text and light shown with announcements and paging).
 */
class VisualProfilesTest extends ServerTestBase {

    /**
     * Base path of the collection; a single profile lives at VP + "/" + id.
     */
    private static final String VP = "/webapi/v1/visualProfiles";

    @Test
    void createEditAndDelete() {
        Client admin = admin();
        Answer created = admin.post(VP, Map.of("name", "test visual", "description", "first"));
        assertThat(created.status()).isEqualTo(201);
        long id = created.json().path("id").asLong();
        // A profile created with only a name and a description still comes back with a light
        // profile holding at least one colour.
        assertThat(created.json().path("lightProfile").path("colours").size()).isPositive();
        assertThat(list(admin.get(VP).json())).anyMatch(p -> p.path("id").asLong() == id);

        // The web client sends the whole profile back with its changes.
        ObjectNode full = (ObjectNode) admin.get(VP + "/" + id).json();
        full.put("text", "Evacuate").put("scrollSpeed", 7);
        ((ObjectNode) full.path("lightProfile")).put("pattern", "BLINK");
        Answer updated = admin.put(VP + "/" + id, full);
        assertThat(updated.status()).isEqualTo(200);
        assertThat(updated.json().path("text").asText()).isEqualTo("Evacuate");
        // lightEnabled was never sent; the response reports it true once the pattern is BLINK, and
        // the patch below shows it false for OFF.
        assertThat(updated.json().path("lightEnabled").asBoolean()).isTrue();

        // A merge patch changes only what it names, nested light settings included.
        Answer patched = mergePatch(admin, VP + "/" + id, "{\"description\":\"second\",\"lightProfile\":{\"pattern\":\"OFF\"}}");
        assertThat(patched.status()).isEqualTo(200);
        assertThat(patched.json().path("description").asText()).isEqualTo("second");
        // scrollSpeed 7 from the PUT survives because the patch does not name it.
        assertThat(patched.json().path("scrollSpeed").asInt()).isEqualTo(7);
        assertThat(patched.json().path("lightEnabled").asBoolean()).isFalse();

        assertThat(admin.delete(VP + "/" + id).status()).isEqualTo(204);
        Answer gone = admin.get(VP + "/" + id);
        assertThat(gone.status()).isEqualTo(404);
        // After deletion the 404 body carries a message key as well as the status.
        assertThat(gone.json().path("error").path("messageKey").asText()).isEqualTo("axis.aam.visual.profile.not.found");
    }

    @Test
    void invalidProfilesAreRefused() {
        Client admin = admin();
        assertThat(admin.post(VP, Map.of("description", "no name")).status()).isEqualTo(400);
        long id = admin.post(VP, Map.of("name", "test visual checks")).json().path("id").asLong();
        Answer speed = mergePatch(admin, VP + "/" + id, "{\"scrollSpeed\":11}");
        // A scrollSpeed of 11 is refused, and the error text names the offending field.
        assertThat(speed.status()).isEqualTo(400);
        assertThat(speed.text()).contains("scrollSpeed");
        // -1 repeats the text without end, as the schema says.
        Answer endless = mergePatch(admin, VP + "/" + id, "{\"repetition\":-1}");
        assertThat(endless.status()).as(endless.text()).isEqualTo(200);
        assertThat(endless.json().path("repetition").asInt()).isEqualTo(-1);
    }

    @Test
    void aDefaultProfileIsDeletedOnlyWithAReplacement() {
        Client admin = admin();
        long old = admin.post(VP, Map.of("name", "test default")).json().path("id").asLong();
        long replacement = admin.post(VP, Map.of("name", "test replacement")).json().path("id").asLong();
        // Making the profile the announcement default in the global settings is what blocks the
        // plain delete below.
        mergePatch(admin, "/webapi/v1/globalSettings/visualProfile", "{\"announcement\":{\"visualProfileId\":" + old + "}}");
        assertThat(admin.get(VP + "/" + old).json().path("announcementDefault").asBoolean()).isTrue();

        Answer refused = admin.delete(VP + "/" + old);
        assertThat(refused.status()).isEqualTo(400);
        assertThat(refused.json().path("error").path("messageKey").asText()).isEqualTo("axis.aam.visual.profile.default");

        // The replacement id travels in the DELETE body; once the delete succeeds, the global
        // announcement setting points at the replacement.
        Answer deleted = admin.json("DELETE", VP + "/" + old, Map.of("replacementId", replacement));
        assertThat(deleted.status()).isEqualTo(204);
        assertThat(admin.get("/webapi/v1/globalSettings/visualProfile").json().path("announcement").path("visualProfileId").asLong())
                .isEqualTo(replacement);
    }
}
