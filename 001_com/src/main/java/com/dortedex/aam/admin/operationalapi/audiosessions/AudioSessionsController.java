/*
 * Exposes audio session operations as Spring REST endpoints. Each handler binds a path variable or
 * a JSON body, passes it unchanged to AudioSessionsService, and returns the service's result, if
 * any, which Spring serializes as JSON. A session can be addressed by its id or by a custom id,
 * and each way has its own play, stop and delete routes that call the matching service method.
 * Most routes are mapped under both /api/v1.0 and /api/v1.1, while the upload, status and
 * websocket routes exist only under v1.1. The upload and websocket handlers never read audio: they
 * resolve the current site user through SecUserService, write it to the AamUserId response header,
 * then look the session up. The controller holds no state of its own beyond the two injected
 * services.
 */
package com.dortedex.aam.admin.operationalapi.audiosessions;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.SecUserService;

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

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController("AudioSessionsControllerApi")
@RequiredArgsConstructor
@Tag(name = "Audio sessions", description = "An audio session is used to play an announcement, live or pre-recorded," +
    " to all or a part of a site.\n" +
    "The session has a list of designated targets and a priority." +
    " An audio session can be used one time or saved for future use.\n")
public class AudioSessionsController {

    /**
     * Target of every session operation. The controller does no lookup, mapping or filtering of
     * its own, so all lookups, 404 cases and playback effects originate behind this service.
     */
    private final AudioSessionsService audioSessionsService;
    /**
     * Used only to resolve the current site user id that the upload and websocket handlers write
     * to the AamUserId header. The CRUD and playback routes never touch it.
     */
    private final SecUserService secUserService;

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "List audio sessions",
        description = "Get a list of audio sessions."
    )
    @GetMapping(value = {"/api/v1.0/audioSessions", "/api/v1.1/audioSessions"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            // These ApiResponse entries only feed the generated OpenAPI document, and Spring does
            // not enforce them. A normal return yields 200, and every other status depends on how
            // a failure thrown by the service is turned into a response.
            @ApiResponse(responseCode = "200", description = "Operation successful", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public List<AudioSessionBaseType> getAudioSessions() {
        // Spring writes the returned list as a JSON array, so an empty result reaches the client
        // as [] rather than as an error; nothing in this method checks for emptiness.
        return audioSessionsService.getAudioSessions();
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Get a specific audio session",
        description = "Get an existing audio session."
    )
    @GetMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}", "/api/v1.1/audioSessions/{audioSessionId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    public AudioSessionBaseType getAudioSession(@PathVariable @Valid @Schema(description = "The id of the audio session") String audioSessionId) {
        // This method returns whatever getAudioSession yields, so the declared 404 can only arise
        // from the service throwing. A null return would reach the client as 200 with an empty
        // body.
        return audioSessionsService.getAudioSession(audioSessionId);
    }

    /**
     * Creates a session from a polymorphic AudioSessionBaseType body; the operation text lists
     * HTTP, RTP and SIP as the types. It is logged as an INSERT of type AAM_ZONE with digest =
     * true and no specific event type, unlike the play and stop routes.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Create an audio session",
        description = "Create an audio sessions." +
            " Available types are HTTP, RTP, and SIP."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions", "/api/v1.1/audioSessions"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Audio session created", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes for particular AudioSession type. See the schema of this request for more details.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing targets.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, digest = true, type = DbitfEUpdateType.AAM_ZONE)
    public AudioSessionBaseType createAudioSession(@RequestBody @Valid AudioSessionBaseType audioSession) {
        // Because of @Valid on the body, Spring runs bean validation on the deserialized session
        // before this line. A constraint failure throws MethodArgumentNotValidException and the
        // service is never reached. Otherwise the object goes to the service, and the session it
        // returns is sent back as the response.
        return audioSessionsService.createAudioSession(audioSession);
    }

    /**
     * Deletes by session id. The log entry is a DELETE that records the name and type attributes.
     * Unlike the custom-id delete below, it sets neither digest nor identityInSpecific.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Delete an existing audio session",
        description = "Delete an existing audio session, cancelling any ongoing audio playback."
    )
    @DeleteMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}","/api/v1.1/audioSessions/{audioSessionId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_ZONE, specificAttributes = {"name", "type"})
    public void deleteAudioSession(@PathVariable @Valid @Schema(description = "The id of the audio session") String audioSessionId) {
        // A void handler: when the service returns without throwing, Spring answers 200 with an
        // empty body, which matches the declared response. Any cancelling of ongoing playback
        // happens inside the service.
        audioSessionsService.deleteAudioSession(audioSessionId);
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Play audio files in session",
        description =
            "Trigger playback of an array of audio files from the content library of the site to an audio session." +
                " If called while an audio file is being played in the audio session, the current playback will be replaced."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}/playAudioFiles", "/api/v1.1/audioSessions/{audioSessionId}/playAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing files.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_FILE)
    public void playAudioSessionFile(@PathVariable @Valid @Schema(description = "The id of the HTTP audio session") String audioSessionId, @RequestBody AudioSessionPlayFile files) {
        // The id and the file list are forwarded together in one call. Whether a running playback
        // is replaced is decided by the service, since this method neither checks nor stops
        // anything first.
        audioSessionsService.playAudioSessionFile(audioSessionId, files);
    }

    /**
     * Stops playback in the session with the given id. The route takes no body, and it is logged
     * as an UPDATE with event type AUDIO_SESSION_STOP_FILE and digest = true.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Stop playing audio files in session.",
        description = "Stop playing audio files on session."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions/{audioSessionId}/stopAudioFiles", "/api/v1.1/audioSessions/{audioSessionId}/stopAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_STOP_FILE)
    public void stopAudioSessionFile(@PathVariable @Valid @Schema(description = "The id of the HTTP audio session") String audioSessionId) {
        // Forwards only the id. The session itself stays in place; removing it is the job of the
        // DELETE route.
        audioSessionsService.stopAudioSessionFile(audioSessionId);
    }


    /**
     * The custom-id routes mirror the id-based play, stop and delete routes. The literal custom
     * segment gives each path one more segment than its id-based twin, so Spring never matches one
     * for the other. For example, /audioSessions/custom/abc/playAudioFiles cannot bind abc as an
     * audioSessionId. All custom-id routes add identityInSpecific = true to their log annotation.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Play audio files in session by customId",
        description =
            "Trigger playback of an array of audio files from the content library of the site to an audio session." +
                " If called while an audio file is being played in the audio session, the current playback will be replaced."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions/custom/{customId}/playAudioFiles", "/api/v1.1/audioSessions/custom/{customId}/playAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing files.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_FILE,  digest = true, identityInSpecific = true)
    public void playAudioSessionFileCustom(@PathVariable @Valid @Schema(description = "The custom id of the HTTP audio session") String customId, @RequestBody AudioSessionPlayFile files) {
        // Calls the ByCustomId service method. Passing customId to playAudioSessionFile instead
        // would make the service treat it as a session id.
        audioSessionsService.playAudioSessionFileByCustomId(customId, files);
    }

    /**
     * Stops playback in the session found by custom id, logged with the same
     * AUDIO_SESSION_STOP_FILE event type as the id-based stop.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Stop playing audio files in session by customId.",
        description = "Stop playing audio files on session."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions/custom/{customId}/stopAudioFiles", "/api/v1.1/audioSessions/custom/{customId}/stopAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_STOP_FILE, digest = true, identityInSpecific = true)
    public void stopAudioSessionFileCustom(@PathVariable @Valid @Schema(description = "The custom id of the HTTP audio session") String customId) {
        // Delegates to the ByCustomId stop method. As with the id-based stop, no body is read and
        // a normal return gives 200 with an empty body.
        audioSessionsService.stopAudioSessionFileByCustomId(customId);
    }

    /**
     * Deletes the session found by custom id. It records the same name and type attributes as the
     * id-based delete, but also sets digest and identityInSpecific.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Delete an existing audio session by customId",
        description = "Delete an existing audio session, cancelling any ongoing audio playback by customId."
    )
    @DeleteMapping(value = {"/api/v1.0/audioSessions/custom/{customId}", "/api/v1.1/audioSessions/custom/{customId}"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful"),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_ZONE, specificAttributes = {"name", "type"}, digest = true , identityInSpecific = true)
    public void deleteAudioSessionCustom(@PathVariable @Valid String customId) {
        // Delegates to the ByCustomId delete method. The customId parameter has no @Schema text,
        // so the generated document shows it without the description its sibling routes carry.
        audioSessionsService.deleteAudioSessionByCustomId(customId);
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Play one-shot audio files",
        description =
            "Create a temporary audio session and trigger playback of an array of audio files to it." +
                " After playback the audio session is deleted. Playback can be stopped by deleting the audio session returned in this call."
    )
    @PostMapping(value = {"/api/v1.0/audioSessions/oneshotPlayAudioFiles", "/api/v1.1/audioSessions/oneshotPlayAudioFiles"}, produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Audio session created", content = @Content(array = @ArraySchema(schema = @Schema(type = "object", implementation = AudioSession.class)))),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "400", description = "Invalid parameters. For example wrong type of attributes or not filled required attributes", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Invalid parameters. Some of the referenced objects not found or session not found. For example non-existing targets.", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_ONE_SHOT_FILE)
    public AudioSessionBaseType playOneShotAudioSessionFile(@RequestBody AudioSessionOneShot oneshotPlay) {
        // The returned session is the caller's only handle on the playback: its id is what the
        // DELETE /audioSessions/{audioSessionId} route takes to stop it early.
        return audioSessionsService.playOneShotAudioSessionFile(oneshotPlay);
    }

    /**
     * Three handlers share POST /api/v1.1/audioSessions/{audioSessionId}/upload and differ only in
     * consumes. Spring chooses among them by the request Content-Type (audio/mpeg, audio/webm or
     * audio/axis-mulaw-128). A request with any other type matches none of them and is rejected
     * with 415. This first handler serves audio/mpeg and holds the shared logic.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Post audio data to a specific HTTP audio session. Expected Transfer-Encoding: chunked or Connection: upgrade.",
        description = "Expecting continuous audio stream of the encoding specified by content type for example: Content-Type: audio/mpeg;codecs=\"opus\""
    )
    @PostMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/upload", consumes = "audio/mpeg", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_UPLOAD)
    public void uploadAudioSession(@PathVariable String audioSessionId,
                                   @io.swagger.v3.oas.annotations.parameters.RequestBody(
                                        description = "MPEG stream.",
                                        required = true,
                                        content = @Content(
                                            mediaType = "audio/mpeg",
                                            schema = @Schema(type = "string", format = "binary")
                                        )
                                   )
                                   byte[] stream, HttpServletResponse response) {
        // The stream is not read here; only the user id header is set and the session is looked up
        final var userId = secUserService.getCurrentSiteUserId();
        // The user id is resolved and written before the session lookup, so the header is already
        // on the response when getSession runs. If getCurrentSiteUserId returned null, toString
        // would throw a NullPointerException and the lookup would never happen.
        response.setHeader("AamUserId", userId.toString());
        // The returned session is discarded. The only effect visible to the client is whether the
        // lookup completes or throws.
        audioSessionsService.getSession(audioSessionId);
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Post audio data to a specific HTTP audio session. Expected Transfer-Encoding: chunked or Connection: upgrade",
        description = "Expecting continuous audio stream of the encoding specified by content type for example: Content-Type: audio/webm;codecs=\"opus\""
    )
    @PostMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/upload", consumes = "audio/webm", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_UPLOAD)
    public void uploadAudioSessionWebm(@PathVariable String audioSessionId,
                                   @io.swagger.v3.oas.annotations.parameters.RequestBody(
                                       description = "WEBM stream.",
                                       required = true,
                                       content = @Content(
                                           mediaType = "audio/webm",
                                           schema = @Schema(type = "string", format = "binary")
                                       )
                                   )
                                   byte[] stream, HttpServletResponse response) {
        // Delegates through a plain call on this instance, which does not pass through a Spring
        // proxy. Annotations on uploadAudioSession are therefore not applied a second time; for
        // this route Spring sees only the annotations on this method.
        uploadAudioSession(audioSessionId, stream, response);
    }


    /**
     * Mu-law variant of the upload route, selected when the Content-Type matches
     * audio/axis-mulaw-128. It is annotated the same way as the other two upload handlers.
     */
    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(
        summary = "Post audio data to a specific HTTP audio session. Expected Transfer-Encoding: chunked or Connection: upgrade",
        description = "Expecting continuous audio stream of the encoding specified by content type for example: Content-Type: audio/webm;codecs=\"opus\""
    )
    @PostMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/upload", consumes = "audio/axis-mulaw-128", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_UPLOAD)
    public void uploadAudioSessionMulaw(@PathVariable String audioSessionId,
                                   @io.swagger.v3.oas.annotations.parameters.RequestBody(
                                       description = "MULAW stream.",
                                       required = true,
                                       content = @Content(
                                           mediaType = "audio/axis-mulaw-128",
                                           schema = @Schema(type = "string", format = "binary")
                                       )
                                   )
                                   byte[] stream, HttpServletResponse response) {
        // Uses the same direct delegation as the WebM handler, so all three upload routes behave
        // the same apart from the media type each accepts.
        uploadAudioSession(audioSessionId, stream, response);
    }

    @Authorize(SecEPermission.AAM_MUTE_API)
    @Operation(summary = "Get the status of an existing audio session.",
            description = "Status of the playback and availability of devices in this session.")
    @GetMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/status", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "200", description = "Operation successful."),
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))})
    public AudioSessionStatus statusAudioSession(@PathVariable @Valid @Schema(description = "The id of the HTTP audio session") String audioSessionId) {
        // Whatever AudioSessionStatus the service builds is serialized as JSON unchanged; this
        // method adds nothing to it and does not check it.
        return audioSessionsService.getAudioSessionStatus(audioSessionId);
    }

    @Operation(
            summary = "Dynamic websocket topic. Will send and receive audio stream in binary format."
    )
    @GetMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/ws/sendrecv", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_UPLOAD)
    public void sendrecvWsAudioSession(@PathVariable String audioSessionId, HttpServletResponse response) {
        // The user is resolved before the session is touched, so if resolving the user throws, the
        // request ends without any session lookup.
        final var userId = secUserService.getCurrentSiteUserId();
        // Writes the same AamUserId header name as the upload and other websocket handlers, so a
        // change to the name must be made in all of them together.
        response.setHeader("AamUserId", userId.toString());
        // Only sets the user id header and looks up the session; no audio is handled here
        audioSessionsService.getSession(audioSessionId);
    }

    /**
     * One-way inbound counterpart of sendrecv. It has the same mapping shape, log annotation and
     * header-then-lookup sequence, differing only in the path suffix.
     */
    @Operation(
            summary = "Dynamic websocket topic. You can send audio data to a specific audio session. Endpoint will receive audio stream in binary format."
    )
    @GetMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/ws/send", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE, digest = true, specificEventType = NetspkEAamConfigLogType.AUDIO_SESSION_PLAY_UPLOAD)
    public void sendWsAudioSession(@PathVariable String audioSessionId, HttpServletResponse response) {
        // The same user lookup as sendrecv. A null id would fail in the toString call on the next
        // line.
        final var userId = secUserService.getCurrentSiteUserId();
        response.setHeader("AamUserId", userId.toString());
        // Only sets the user id header and looks up the session; no audio is handled here
        audioSessionsService.getSession(audioSessionId);
    }

    @Operation(
            summary = "Dynamic websocket topic. You can receive audio data from a specific audio session if duplex device is set. Will send audio stream in binary format."
    )
    @GetMapping(value = "/api/v1.1/audioSessions/{audioSessionId}/ws/recv", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses({
            @ApiResponse(responseCode = "401", description = "Unauthorized", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "404", description = "Session not found", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "500", description = "Internal server error", content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))) })
    public void recvWsAudioSession(@PathVariable String audioSessionId, HttpServletResponse response) {
        // Resolves the current site user exactly as the other websocket handlers do, before any
        // session work.
        final var userId = secUserService.getCurrentSiteUserId();
        // The header is written in the same way as in send and sendrecv, so all three websocket
        // routes return an identical AamUserId value for the same user.
        response.setHeader("AamUserId", userId.toString());
        // Only sets the user id header and looks up the session; no audio is handled here
        audioSessionsService.getSession(audioSessionId);
    }
}
