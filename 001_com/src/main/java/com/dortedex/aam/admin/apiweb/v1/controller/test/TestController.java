/*
 * Offers a test endpoint that plays audio files through a short-lived one-shot audio session. The
 * handler binds the JSON body into AudioSessionOneShotTest, which adds a source category to the
 * normal one-shot request. It then passes that body straight to the test variant of one-shot
 * playback in AudioSessionsService and returns the session object the service produces. Access
 * requires the zone write permission, and each call is recorded in the configuration log.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.test;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSession;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionBaseType;
import com.dortedex.aam.admin.operationalapi.audiosessions.AudioSessionsService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import lombok.AllArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class has no Validated annotation and the body parameter has no Valid, so no bean validation
 * runs here. Any checking of the request happens inside the service.
 */
@RestController
@RequestMapping(path = "/webapi/v1/testapi")
@Tag(name = "Test functions", description = "Varoius test functions for testing purposes.\n")
@AllArgsConstructor
public class TestController {

    /**
     * The only dependency, injected through the constructor that AllArgsConstructor generates.
     */
    private final AudioSessionsService audioSessionsService;

    /**
     * The log entry is typed as an INSERT on AAM_ZONE with AUDIO_SESSION_PLAY_ONE_SHOT_FILE as its
     * specific event. No identity field is configured for it.
     */
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Play one-shot audio files", description = "Create a temporary audio session " +
            "and trigger playback of an array of audio files to it. After playback the audio session " +
            "is deleted. Playback can be stopped by deleting the audio session returned in this call.")
    @PostMapping(path = "/audioSessions/oneshotPlayAudioFiles", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description="Audio session created", 
					content = @Content(
							array = @ArraySchema(schema = @Schema(type = "object",
							implementation = AudioSession.class)))),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "400", description = "Invalid parameters. " +
                    "For example wrong type of attributes or not filled required attributes",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Invalid parameters. " +
                    "Some of the referenced objects not found or session not found. " +
                    "For example non-existing targets.",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error",
                    content = @Content(schema = @Schema(type = "object",
                            implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(type = DbitfEUpdateType.AAM_ZONE, value = DbitfEUpdateEvent.INSERT,
        specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_ONE_SHOT_FILE)
    public AudioSessionBaseType playOneShotAudioSessionFile(@RequestBody AudioSessionOneShotTest oneshotPlay) {
        // The declared return type is the session base type, so the JSON carries whatever concrete
        // session the service builds. The caller needs that returned session to stop playback
        // early.
        return audioSessionsService.playOneShotAudioSessionTestFile(oneshotPlay);
    }

}
