/*
 * Exposes the global settings REST API under /webapi/v1/globalSettings. Most endpoints hand a JSON
 * DTO straight to GlobalSettingsService or DisplaySettingsService, and GET results are either
 * returned bare or wrapped in SingleWrapper. The license endpoints do more. An upload reads the
 * multipart file as UTF-8 text and passes it to LicenseService, which returns a record id. The
 * controller then polls that record every 500 ms until it becomes VALID, fails with a 422 for a
 * missing record or any other state, or gives up with a 408 after WAIT_FOR_LIC_MILLIS. Download
 * endpoints share prepareFileDownloadResponse, which returns non-empty byte arrays as uncached
 * text attachments and returns 404 for empty ones.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import static com.dortedex.aam.admin.error.AppErrorUtil.reportException;
import static com.dortedex.aam.admin.error.AppReasonType.INVALID_LICENCE;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_COMPUTER_ID_NOT_FOUND;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_NOT_FOUND;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_NOT_PROCESSED;
import static com.dortedex.aam.admin.error.GlobalSettingsExceptionCodes.AXIS_AAM_LICENSE_STATUS;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_GLOBAL_SETTINGS_READ;
import static cz.nn.netspeaker.common.gen.enums.SecEPermission.AAM_GLOBAL_SETTINGS_WRITE;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.ContactJson;
import com.dortedex.aam.admin.api.json.LocalDateTimeJson;
import com.dortedex.aam.admin.api.json.visualprofile.GlobalDisplayProfileJson;
import com.dortedex.aam.admin.api.json.visualprofile.GlobalVisualProfileJson;
import com.dortedex.aam.admin.apiweb.v1.controller.license.LicenseWrapperJson;
import com.dortedex.aam.admin.apiweb.v1.controller.sipport.VoipJson;
import com.dortedex.aam.admin.db.model.sub.LicSourcesInstalled;
import com.dortedex.aam.admin.error.LicenseExceptionCodes;
import com.dortedex.aam.admin.service.DisplaySettingsService;
import com.dortedex.aam.admin.service.GlobalSettingsService;
import com.dortedex.aam.admin.service.LicenseService;
import com.dortedex.aam.admin.util.TimeUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.LicEState;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Controller for global settings
 */
@RestController
@RequestMapping("/webapi/v1/globalSettings")
@Validated
@RequiredArgsConstructor
@Tag(name = "Global settings",
        description = "Global settings resource is used select events based on scheduler definitions. See also " +
                "`schedulers` resource..")
public class GlobalSettingsController {

    /**
     * Time limit for the polling loop in finalizeProcessingLegacyLicense. With the 500 ms sleep
     * before each check, this allows about 20 status reads before an upload that is still being
     * processed ends in a 408 error.
     */
    private static final long WAIT_FOR_LIC_MILLIS = 10_000;

    /**
     * Backs every settings group except the display and visual profiles and the license. DTOs pass
     * through this controller unchanged in both directions.
     */
    private final GlobalSettingsService globalSettingsService;
    /**
     * Used only by the license and computer-id endpoints: download, upload, polling by record id,
     * and the final license state lookup.
     */
    private final LicenseService licenseService;
    /**
     * Serves only the global display profile and visual profile endpoints. Lombok's generated
     * constructor injects it along with the other two final fields.
     */
    private final DisplaySettingsService displaySettingsService;

    /**
     * Returns the service's audio DTO inside a SingleWrapper. There is no null check, so whatever
     * the service returns is wrapped as is.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "audio", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get audio settings",
            description = "A GET request to get the audio setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSAudioJson> getAudio(){
        GSAudioJson gsAudioJson= globalSettingsService.getAudio();
        return new SingleWrapper<>(gsAudioJson);
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "audio", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update audio settings",
            description = "A PUT request to update the audio setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.AUDIO_SETTINGS)
    public void updateAudio(@Valid @RequestBody GSAudioJson gsAudioJson) throws Exception {
        globalSettingsService.updateAudio(gsAudioJson);
    }

    /**
     * Same pattern as getAudio: the libraries DTO from the service is wrapped in SingleWrapper
     * without any check.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "libraries", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get libraries settings",
            description = "A GET request to get the libraries setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSLibrariesJson> getLibraries(){
        GSLibrariesJson gsLibrariesJson= globalSettingsService.getLibraries();
        return new SingleWrapper<>(gsLibrariesJson);
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "libraries", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update libraries settings",
            description = "A PUT request to update the libraries setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateLibraries(@RequestBody GSLibrariesJson gsLibrariesJson){
        globalSettingsService.updateLibraries(gsLibrariesJson);
    }

    /**
     * Calendar settings are read from the service and wrapped in SingleWrapper with no
     * transformation.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "calendar", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get calendar settings",
            description = "A GET request to get the calendar settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSCalendarJson> getCalendar(){
        GSCalendarJson gsCalendarJson= globalSettingsService.getCalendar();
        return new SingleWrapper<>(gsCalendarJson);
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "calendar", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update calendar settings",
            description = "A PUT request to update the calendar setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.CALENDAR_SETTINGS)
    public void updateCalendar(@RequestBody GSCalendarJson gsCalendarJson){
        globalSettingsService.updateCalendar(gsCalendarJson);
    }

    /* LICENSE */

    /**
     * Retrieve license for download
     *
     * @return license JSON as file download
     * @throws IOException on failure
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(path = "license/download")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get local license",
            description = "A GET request to get local license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Resource> downloadLicense()throws IOException {
        LicenseWrapperJson licenseWrapperJson = licenseService.getLicense();
        // A new ObjectMapper is built on every call, so serialization uses Jackson's defaults
        // rather than any mapper configured elsewhere in the application.
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(licenseWrapperJson);
        // String.getBytes() with no argument encodes with the platform default charset. The length
        // of the resulting array becomes the Content-Length, and an empty array turns into a 404.
        return prepareFileDownloadResponse(json.getBytes(), "license.json");
    }

    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(path = "license/downloadADF")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get local license",
            description = "A GET request to get current ADF file")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Resource> downloadADF() {
        // The ADF content comes back from the service as a String. If it is empty,
        // prepareFileDownloadResponse answers 404 instead of sending an empty attachment.
        String json = licenseService.getADF();
        return prepareFileDownloadResponse(json.getBytes(), "aampro-system.adf");
    }

    /**
     * Upload license
     *
     * @param file ALF file to upload
     * @return license state
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PostMapping(value = "license/uploadALF")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Upload licence",
            description = "A POST request to upload state of new license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Unprocessable entity",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.LICENCE_UPLOAD)
    public SingleWrapper<LicenseStateJson> uploadALF(@RequestParam("file") MultipartFile file) {
        // Extraction failures never reach the service: an unreadable multipart body becomes an
        // invalid-value error on the "file" parameter.
        String text = extractText(file);

        // Initialized so the variable is definitely assigned. Both catch branches throw, so the
        // null is never passed on.
        Integer id = null;
        try {
            id = licenseService.uploadALF(text);

        } catch (AxisErrorException aex) {
            // AxisErrorException is rethrown unchanged so the service's own error code and status
            // reach the client. This catch has to come before the general catch: in the reverse
            // order it would be unreachable and would not compile.
            throw aex;

        } catch (Exception e) {
            // Any other failure in the service is reduced to the generic invalid-license error on
            // "file", which hides the original exception from the client.
            throw reportException("file", LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, INVALID_LICENCE);
        }
        // At this point the service has only accepted the text. Whether the license actually
        // becomes VALID is decided by the polling in finalizeProcessingLegacyLicense.
        return finalizeProcessingLegacyLicense(id);
    }

    /**
     * Shared by both upload endpoints so that an IOException while reading the upload becomes the
     * same invalid-value error on "file" in both places.
     */
    private static String extractText(MultipartFile file) {
        String text = null;
        try {
            text = extractDeliveredLicenseText(file);

        } catch (IOException e) {
            throw AxisErrorException.reportInvalidValue("file", "Unable to extract data from multipart content");
        }
        return text;
    }

    /**
     * Retrieve current license for download
     *
     * @return license file download
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(path = "currentlicense/download")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get current license",
            description = "A GET request to get current license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ResponseEntity<Resource> downloadCurrentLicense() {
        // The service supplies the raw bytes directly, so they are sent without any conversion. An
        // empty array yields a 404 rather than an empty license.key file.
        byte[] bytes = licenseService.findBestLicenseFile();
        return prepareFileDownloadResponse(bytes, "license.key");
    }

    /* /LICENSE */

    private ResponseEntity<Resource> prepareFileDownloadResponse(byte[] bytes, String fileName) {
        ByteArrayResource resource = new ByteArrayResource(bytes);
        HttpHeaders header = new HttpHeaders();
        header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName);
        header.add(HttpHeaders.CACHE_CONTROL, "no-cache, no-store, must-revalidate");
        header.add(HttpHeaders.PRAGMA, "no-cache");
        header.add(HttpHeaders.EXPIRES, "0");

        // The resource was constructed just above and is never null, so in practice the array
        // length decides. For example, 0 bytes gives a 404 and 1200 bytes gives a 200 text/plain
        // response with Content-Length 1200.
        if (resource != null && bytes.length > 0) {
            return ResponseEntity.ok()
                    .headers(header)
                    .contentLength(bytes.length)
                    .contentType(MediaType.TEXT_PLAIN)
                    .body(resource);
        } else {
            // The prepared no-cache and disposition headers are not attached to the 404 response;
            // it carries no body and no headers.
            return ResponseEntity.notFound().build();
        }
    }

    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "computerid", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get computer",
            description = "A GET request to get computerId (sometimes called machineId, deviceId or CpuId) for " +
                    "generating old (*.key) format of the license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<ComputerIdJson> getComputerId(){
        // A null computer id is turned into a 404 with AXIS_AAM_COMPUTER_ID_NOT_FOUND, so clients
        // never receive a wrapper around null.
        ComputerIdJson computerIdJson = licenseService.getComputerId();
        if (computerIdJson == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AXIS_AAM_COMPUTER_ID_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value()));
        }
        return new SingleWrapper<>(computerIdJson);
    }

    /**
     * Upload license file
     *
     * @param file *.key file to be changed
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PostMapping(value = "license/upload")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Upload licence",
            description = "A POST request to upload state of new license")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class))),
            @ApiResponse(responseCode = "422", description = "Unprocessable entity",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.LICENCE_UPLOAD)
    public SingleWrapper<LicenseStateJson> uploadLicense(@RequestParam("file") MultipartFile file) {
        // Shares extractText with uploadALF, so both license formats are read the same way: the
        // whole file as UTF-8 text.
        String text = extractText(file);

        Integer id;
        try {
            // Unlike uploadALF, there is no separate AxisErrorException branch here. Every
            // exception from the service, including a specific AxisErrorException, becomes the
            // generic invalid-license error on "file".
            id = licenseService.upload(text);

        } catch (Exception e) {
            throw reportException("file", LicenseExceptionCodes.AXIS_AAM_LICENSE_INVALID, INVALID_LICENCE);
        }
        // The record id returned by the service is the only link between the upload and the
        // polling that follows.
        return finalizeProcessingLegacyLicense(id);
    }

    /**
     * Turns the asynchronous installation of an uploaded license into a synchronous answer by
     * polling the record for the given id. For example, a record that is INSTALLED on the first
     * two checks and VALID on the third returns after about 1.5 s. A record that stays INSTALLED
     * fails with 408 after about 20 checks.
     */
    private SingleWrapper<LicenseStateJson> finalizeProcessingLegacyLicense(Integer id) {
        // Set only when a VALID state is seen. If it is still false after the loop, time ran out
        // while the record stayed INSTALLED.
        boolean notTimeout = false;

        // Check immediate processing state
        long start = System.currentTimeMillis();
        // Elapsed time is measured with the wall clock. The check happens after the sleep, so the
        // last read can fall slightly past the 10 s limit, and no answer comes sooner than 500 ms.
        while (System.currentTimeMillis() - start < WAIT_FOR_LIC_MILLIS) {
            try {
                // The sleep comes before the first read, which gives the service time to process
                // the record before it is inspected.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt stops the wait with an unchecked exception instead of one of the
                // license error responses.
                throw new RuntimeException("Interrupted");
            }

            // The record is reloaded from the service on every pass, so each check sees the latest
            // state for the same id.
            LicSourcesInstalled licSourcesInstalled = licenseService.loadLicense(id);
            // A missing record is treated as final rather than retried: the response is an
            // immediate 422 with FILE=INVALID_LICENSE_KEY.
            if (licSourcesInstalled == null) {
                AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(
                        AXIS_AAM_LICENSE_NOT_PROCESSED, HttpStatus.UNPROCESSABLE_ENTITY.value());
                axisErrorResponse.getError().addParameterError("FILE", "INVALID_LICENSE_KEY");
                throw new AxisErrorException(axisErrorResponse);

            } else {
                // INSTALLED is the only state that keeps the loop running. It is read as still in
                // progress, and the record is checked again after the next sleep.
                if (licSourcesInstalled.getStateEnum() == LicEState.INSTALLED) {
                    // continue
                } else {
                    // VALID is the only successful outcome. It breaks out of the loop with
                    // notTimeout set.
                    if (licSourcesInstalled.getStateEnum() == LicEState.VALID) {
                        notTimeout = true;
                        break;
                    } else {
                        // Every state other than INSTALLED or VALID ends the request with a 422.
                        // The state is passed both as a message argument and as the STATE
                        // parameter error next to FILE=INVALID_LICENSE_KEY.
                        AxisErrorResponse axisErrorResponse = ExceptionCodesUtils.prepareAxisErrorResponse(
                                AXIS_AAM_LICENSE_STATUS, HttpStatus.UNPROCESSABLE_ENTITY.value(), licSourcesInstalled.getStateEnum());
                        axisErrorResponse.getError().addParameterError("FILE", "INVALID_LICENSE_KEY");
                        axisErrorResponse.getError().addParameterError("STATE", licSourcesInstalled.getStateEnum().toString());

                        // overwrite message key
                        axisErrorResponse.getError().setMessageKey(axisErrorResponse.getError().getMessageKey() + "."
                                + licSourcesInstalled.getStateEnum().toString().toLowerCase().replace("_", "."));

                        throw new AxisErrorException(axisErrorResponse);
                    }
                }
            }
        }
        // Reached only when the time limit ran out while the record stayed INSTALLED, because the
        // other outcomes either throw or set the flag. The response is a 408 with
        // AXIS_AAM_LICENSE_NOT_PROCESSED.
        if (!notTimeout) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AXIS_AAM_LICENSE_NOT_PROCESSED,
                    HttpStatus.REQUEST_TIMEOUT.value()));
        }

        // The response reports the overall license state from the service, not the record that was
        // just polled.
        return getLicenseState();
    }

    /**
     * Called only after a successful poll. If the service has no license state even then, the
     * request fails with a 404 carrying AXIS_AAM_LICENSE_NOT_FOUND.
     */
    private SingleWrapper<LicenseStateJson> getLicenseState() {
        LicenseStateJson licenseStateJson = licenseService.getLicenseState();
        if (licenseStateJson == null) {
            throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(AXIS_AAM_LICENSE_NOT_FOUND,
                    HttpStatus.NOT_FOUND.value()));
        }
        return new SingleWrapper<>(licenseStateJson);
    }

    /**
     * Reads the entire upload into memory as UTF-8 in 8192-char chunks. A 20000-char file takes
     * three reads of 8192, 8192 and 3616, and an empty file gives an empty string. Malformed byte
     * sequences are replaced by InputStreamReader's default decoding rather than raising an error.
     * Both the stream and the reader are closed by try-with-resources even if reading fails.
     */
    public static String extractDeliveredLicenseText(MultipartFile file) throws IOException, UnsupportedEncodingException {
        String text = null;
        try (InputStream inputStream = file.getInputStream()) {
            StringBuilder sb = new StringBuilder();
            try (InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8")) {
                char[] buffer = new char[8192];
                int len;
                // read returns -1 only at the end of the stream. Only the first len chars of the
                // buffer are appended, so stale data from a previous, longer read is never copied.
                while ((len = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, len);
                }
            }
            text = sb.toString();
        }
        return text;
    }



    /**
     * Proxy settings are returned wrapped in SingleWrapper, unchanged from the service.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "proxy", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get proxy settings",
            description = "A GET request to get the proxy setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSProxyJson> getProxy() {
        GSProxyJson proxyJson = globalSettingsService.getProxy();
        return new SingleWrapper<>(proxyJson);
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "proxy", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update proxy settings",
            description = "A PUT request to update the proxy setting")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.PROXY_SETTINGS)
    public void updateProxy(@RequestBody GSProxyJson gsProxyJson) {
        globalSettingsService.updateProxy(gsProxyJson);
    }

    @GetMapping(value = "localDateTime", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get server time",
            description = "A GET request to get server time")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public LocalDateTimeJson getServerTime() {
        return TimeUtil.getServerTime();
    }

    /**
     * The local variable is named proxyJson, but it holds the site API settings.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "siteApi", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get site API settings",
            description = "A GET request to get the SiteApi settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public SingleWrapper<GSSiteApiJson> getSiteApi() {
        GSSiteApiJson proxyJson = globalSettingsService.getSiteApi();
        return new SingleWrapper<>(proxyJson);
    }

    /**
     * The endpoint only accepts application/merge-patch+json, but the body is bound to a plain
     * GSSiteApiJson. How absent fields are handled therefore depends on updateSiteApi.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping(value = "siteApi", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update site API settings",
            description = "A PATCH request to update the SiteApi settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.API_SETTINGS)
    public void updateSiteApi(@RequestBody GSSiteApiJson gsSiteApiJson) {
        globalSettingsService.updateSiteApi(gsSiteApiJson);
    }

    @GetMapping(value = "paging", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get global paging setting",
            description = "A GET request to get global paging setting")
    public VoipJson getPagingGlobal() {
        return globalSettingsService.getPagingGlobal();
    }

    /**
     * A merge-patch body bound to VoipJson. The configuration log records the change as
     * PAGING_SETTINGS.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping(value = "paging", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update global paging setting",
            description = "A PATCH request to update global paging setting")
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.PAGING_SETTINGS)
    public void updatePagingGlobal(@RequestBody VoipJson voipJson) {
        globalSettingsService.updatePagingGlobal(voipJson);
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping(value = "schedulingAndContent",
            consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update scheduling and content data",
            description = "A PATCH request to update scheduling and content data")
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.SCHEDULING_AND_CONTENT_SETTINGS)
    public void updateSchedulingAndContent(@RequestBody SchedulingAndContentJson schedulingAndContentJson) {
        globalSettingsService.updateSchedulingAndContent(schedulingAndContentJson);
    }

    @GetMapping(value = "contact", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get contacts",
            description = "A GET request to get the contacts")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public ContactJson getContacts() {
        return globalSettingsService.getContacts();
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "contact", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update contacts",
            description = "A PUT request to update contacts")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.CONTACT_SETTINGS)
    public void updateContacts(@RequestBody @Valid ContactJson contactJson) {
        globalSettingsService.updateContacts(contactJson);
    }



    /**
     * Returns the PTP settings bare, like the other newer endpoints, rather than inside
     * SingleWrapper.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "ptp", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get PTP settings",
            description = "A GET request to get the PTP settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public PtpJson getPtp() {
        return globalSettingsService.getPtp();
    }

    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value = "ptp", consumes = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update PTP settings",
            description = "A PUT request to update PTP settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updatePtp(@RequestBody @Valid PtpJson ptpJson) {
        globalSettingsService.updatePtp(ptpJson);
    }

    /**
     * A validated merge-patch body is forwarded to DisplaySettingsService rather than
     * GlobalSettingsService. The change is logged as DISPLAY_PROFILE_SETTINGS.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping( value = "displayProfile", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update global display profile",
            description = "A PATCH request to update global display profile")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.DISPLAY_PROFILE_SETTINGS)
    public void updateDisplaySettings(@RequestBody @Valid GlobalDisplayProfileJson globalProfileJson) {
        displaySettingsService.updateGlobalDisplaySettings(globalProfileJson);
    }

    /**
     * The global display profile is read from DisplaySettingsService and returned without
     * SingleWrapper.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping( value = "displayProfile", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get global display profile",
            description = "A GET request to get global display profile")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public GlobalDisplayProfileJson getDisplaySettings() {
        return displaySettingsService.getGlobalDisplaySettings();
    }

    /**
     * Same flow as the display profile update, but it targets the visual profile and is logged as
     * VISUAL_PROFILE_SETTINGS.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping(value = "visualProfile", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Update global display profile",
            description = "A PATCH request to update global visual profile settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.VISUAL_PROFILE_SETTINGS)
    public void updateVisualProfileSettings(@RequestBody @Valid GlobalVisualProfileJson globalProfileJson) {
        displaySettingsService.updateGlobalVisualProfileSettings(globalProfileJson);
    }

    /**
     * Returns the global visual profile settings from DisplaySettingsService without
     * SingleWrapper.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "visualProfile", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "Get global visual profile settings",
            description = "A GET request to get global visual profile settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "OK"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public GlobalVisualProfileJson getVisualProfileSettings() {
        return displaySettingsService.getGlobalVisualProfileSettings();
    }

    /**
     * The documented 204 response does not match this method, which returns a body and is
     * annotated with status 200.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(value = "network/advanced", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Operation(summary = "GETch Network advanced settings",
            description = "A GET request to load PTP and bonjour settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public NetworkAdvancedJson getNetworkAdvanced() {
        return globalSettingsService.getNetworkAdvanced();
    }

    /**
     * A validated merge-patch body is forwarded to the service. No configuration log entry is
     * declared for this endpoint.
     */
    @Authorize(AAM_GLOBAL_SETTINGS_WRITE)
    @PatchMapping(value = "network/advanced", consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(summary = "Patch Network advanced settings",
            description = "A PATCH request to update PTP and bonjour settings")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "No content"),
            @ApiResponse(responseCode = "401", description = "Unauthorized",
                    content = @Content(schema = @Schema(type = "object", implementation = AxisErrorResponse.class)))
    })
    public void updateNetworkAdvanced(@RequestBody @Valid NetworkAdvancedJson networkAdvancedJson) {
        globalSettingsService.updateNetworkAdvanced(networkAdvancedJson);
    }
}
