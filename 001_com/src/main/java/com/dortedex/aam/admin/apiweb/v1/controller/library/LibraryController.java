/*
 * Exposes REST endpoints for libraries: listing and reading libraries; browsing, searching,
 * uploading, downloading and deleting their files; creating directories; and managing URL items
 * and item IDs. Each handler makes a single call to the injected LibraryService, except
 * uploadFiles, which calls it once per file. The result is returned wrapped in a SingleWrapper or
 * PagedListWrapper, as a ResponseEntity or a Flux, or not at all. The controller keeps no state
 * besides the service reference, so its handlers do not depend on one another or on call order.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.library;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.LibraryDeleteFileResultJson;
import com.dortedex.aam.admin.api.json.LibraryDeleteFilesJson;
import com.dortedex.aam.admin.api.json.LibraryItemJson;
import com.dortedex.aam.admin.api.json.LibraryJson;
import com.dortedex.aam.admin.api.json.LibrarySearchJson;
import com.dortedex.aam.admin.api.json.LibraryUrlItemJson;
import com.dortedex.aam.admin.service.LibraryService;
import com.dortedex.aam.admin.validation.annotation.DirTraversal;
import com.dortedex.aam.admin.validation.annotation.LibraryExists;
import com.dortedex.aam.admin.validation.annotation.LibraryItemExists;
import com.dortedex.aam.admin.validation.annotation.MultipartFiles;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import reactor.core.publisher.Flux;

@RestController
@RequestMapping("/webapi/v1/libraries")
@Validated
@Slf4j
@Tag(
        name = "Libraries",
        description = "Libraries resource is used to manage libraries and their content"
)
class LibraryController
{
    /**
     * The only field: it is set once by constructor injection and shared by every request, so
     * handlers keep all per-request data in local variables.
     */
    private final LibraryService libraryService;

    LibraryController(LibraryService libraryService)
    {
        this.libraryService = libraryService;
    }

    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List libraries",
            description = "A GET request for retrieving list of libraries"
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public PagedListWrapper<LibraryJson> listLibraries()
    {
        // The service returns the whole list, and the wrapper is built from a List rather than a
        // Page, so this endpoint takes no paging or sorting parameters.
        List<LibraryJson> libraries = libraryService.listLibraries();
        return new PagedListWrapper<>(libraries);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(value = "{libId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Get library",
            description = "A GET request to retrieve a single library"
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public SingleWrapper<LibraryJson> getLibrary(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId)
    {
        // libId has already been accepted by @LibraryExists before this line runs; the service
        // result is wrapped unchanged.
        LibraryJson library = libraryService.getLibrary(libId);
        return new SingleWrapper<>(library);
    }

    /**
     * The libPath query parameter has no default, so a request without it is rejected before the
     * handler runs.
     */
    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(value = "{libId}/files", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List files of library",
            description =
                    """
                    A GET request to retrieve files of a specific path (folder) of the library.
                    The result is not paged.
                    If directories contain some unsupported files then those files are not returned.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public PagedListWrapper<LibraryItemJson> listFiles(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestParam String libPath,
            final @PageableDefault(sort = "name") Pageable pageable)
    {
        // Page number, size and sort come from the query string; with no sort given,
        // @PageableDefault sorts by name. The service returns a Page, so the wrapper receives a
        // Page here rather than a plain List as in listLibraries.
        Page<LibraryItemJson> files = libraryService.listFiles(libId, libPath, pageable);
        return new PagedListWrapper<>(files);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/hasfiles", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Try if library has files",
            description =
                    """
                    A POST request to try to find any file in the library.
                    The search is performed recursively, starting with the given library path.
                    The result is not paged.
                    If directories contain some unsupported files then those files are ignored.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public SingleWrapper<Boolean> hasFiles(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody(required = false) @Valid LibrarySearchJson searchJson)
    {
        // The body is optional (required = false), so a request without one reaches the service
        // with searchJson as null; @Valid checks the body only when one is present.
        Boolean result = libraryService.hasFiles(libId, searchJson);
        return new SingleWrapper<>(result);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Search files",
            description =
                    """
                    A POST request to retrieve files containing a specified pattern (substring) in their name.
                    The search is performed recursively, starting with the given library path.
                    The result is not paged.
                    If directories contain some unsupported files then those files are not returned.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public PagedListWrapper<LibraryItemJson> searchFiles(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody @Valid LibrarySearchJson searchJson,
            final @RequestParam MultiValueMap<String, String> allRequestParams,
            final @PageableDefault(sort = "source.name") Pageable pageable)
    {
        // Binding @RequestParam to a MultiValueMap collects every query-string parameter, repeated
        // keys included, so paging keys such as page or sort also arrive in allRequestParams.
        List<LibraryItemJson> files = libraryService.searchFiles(libId, searchJson, allRequestParams);
        return new PagedListWrapper<>(files);
    }

    /**
     * There is no produces attribute, so the response Content-Type is the one chosen in the method
     * body rather than JSON.
     */
    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(value = "{libId}/downloadFile")
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Download file",
            description = "A GET request to download a file of the library"
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(
                                    schema = @Schema(
                                            type = "object",
                                            implementation = AxisErrorResponse.class)))
            }
    )
    public ResponseEntity<Resource> downloadFile(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestParam @DirTraversal String file,
            final HttpServletRequest request)
    {
        // Load file as Resource
        Resource resource = libraryService.loadFileAsResource(libId, file);

        // Try to determine file's content type
        String contentType = null;
        // getFile throws IOException when the Resource cannot be resolved to a file on disk. The
        // catch only logs, so the download still goes ahead with the fallback type below.
        try
        {
            // The servlet container maps the file name's extension to a MIME type and returns null
            // when it has no mapping; a name ending in an extension the container does not know
            // gives null here.
            contentType = request.getServletContext().getMimeType(resource.getFile().getAbsolutePath());
        }
        catch (IOException ex)
        {
            log.warn("Could not determine a content type of file: {}", file);
        }

        // Fallback to the default content type if type could not be determined
        if (contentType == null)
        {
            // Reached both after an IOException and for an unmapped extension, so parseMediaType
            // below always receives a non-null, well-formed type.
            contentType = "application/octet-stream";
        }

        // Content-Disposition "attachment" asks the client to save the body under the resource's
        // own file name instead of displaying it. Spring writes the Resource content as the body,
        // so the file is not read into memory in this method.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(contentType))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + resource.getFilename() + "\"")
                .body(resource);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/uploadFiles")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Upload files",
            description =
                    """
                    A POST request to upload a file into the library.
                    The maximal file(s) size is 300 MB.
                    An attempt to send bigger files results as an error with the 400 status code.
                    An attempt to send unsupported file (checked by file extension) will result in 415 status code.
                    Supported file formats (file extensions) are mp3, mp4, mpeg, aac, wma, ogg, flac, wav
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No content"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE,
            type = DbitfEUpdateType.AAM_LIBRARY,
            specificEventType = NetspkEAamConfigLogType.LIBRARY_FILES_UPLOAD)
    public void uploadFiles(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestParam(defaultValue = "") String libPath,
            final @RequestParam @MultipartFiles(supportedSuffixes = {"mp3", "mp4", "mpeg", "aac", "wma", "ogg", "flac", "wav"}) MultipartFile[] files)
    {
        // forEachOrdered stores the files in request order. If storeFile throws for one file, the
        // exception leaves the loop: earlier files stay stored and later ones are not attempted.
        // Without a libPath parameter, the default empty string is passed to every call.
        Stream.of(files).forEachOrdered(file -> libraryService.storeFile(libId, libPath, file));
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/createDirectory")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Create directory",
            description = "A POST request to create a folder (directory) in the library"
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No content"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE,
            type = DbitfEUpdateType.AAM_LIBRARY,
            specificEventType = NetspkEAamConfigLogType.LIBRARY_DIRECTORY_CREATE)
    public void createDirectory(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestParam String libPath)
    {
        // The method returns void, so the 204 status from @ResponseStatus is the whole success
        // response; an exception from the service ends the request before that.
        libraryService.createDirectory(libId, libPath);
    }

    /**
     * produces NDJSON, so the Flux result is written as newline-delimited JSON objects instead of
     * one JSON array.
     */
    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/batchDelete", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_NDJSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Delete files or directories",
            description =
                    """
                    A POST request to batch recursive deletion of files and directories in a library.
                    The response content type is `application/x-ndjson` - a stream of new-line delimited JSONs.
                    Each line contains a JSON object with the result of a particular file/directory deletion."""
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE,
            type = DbitfEUpdateType.AAM_LIBRARY,
            specificEventType = NetspkEAamConfigLogType.LIBRARY_FILES_DELETE)
    public Flux<LibraryDeleteFileResultJson> deleteFilesOrDirectories(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody LibraryDeleteFilesJson filesToDelete)
    {
        // The Flux is returned without being subscribed here. Spring subscribes and writes each
        // emitted result as its own line as it arrives, so clients can read per-item outcomes
        // before the whole batch finishes. The body carries no @Valid, so only libId is
        // constraint-checked.
        return libraryService.deleteFilesDirs(libId, filesToDelete);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(value = "{libId}/items", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "List files of library",
            description =
                    """
                    A GET request to retrieve files of a specific path (folder) of the library.
                    The result is not paged.
                    If directories contain some unsupported files then those files are not returned.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public PagedListWrapper<LibraryItemJson> listItemsAndFiles(
            final @PathVariable @LibraryExists int libId,
            final @RequestParam String path,
            final @PageableDefault(sort = "name") Pageable pageable)
    {
        // Makes the same service call as listFiles; only the query parameter name differs (path
        // instead of libPath). For the same folder and paging, both endpoints return the same
        // page, sorted by name by default.
        Page<LibraryItemJson> files = libraryService.listFiles(libId, path, pageable);
        return new PagedListWrapper<>(files);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/items/acquireIds", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Acquire ids",
            description =
                    """
                    A POST request to acquire library item IDs for a batch of file paths.
                    As a side effect, it creates DB records for files, which are not in the DB yet.

                    The operation skips file paths which do not relate to real physical files.
                    In such case, the response contains less IDs than the number of file paths in the request.

                    WARNING: It is very important to use *exact* file paths, as they are returned from the
                    `GET library/{libId}/items` endpoint.
                    Especially the path separator has to be preserved.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public SingleWrapper<List<Integer>> acquireIds(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody List<String> filePaths)
    {
        // The paths go to the service exactly as sent. Paths without a physical file are skipped,
        // so the result can be shorter than the input: three paths with one missing file give two
        // IDs. An ID's list position therefore does not reliably identify its path.
        List<Integer> ids = libraryService.acquireIds(libId, filePaths);
        return new SingleWrapper<>(ids);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/createUrl", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Create URL",
            description =
                    """
                    A POST request to create a URL item in the library.
                    The library item ID is returned.
                    """
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE,
            type = DbitfEUpdateType.AAM_LIBRARY,
            specificEventType = NetspkEAamConfigLogType.LIBRARY_URL_CREATE,
            specificBody = true,
            specificAttributes = "url")
    public SingleWrapper<LibraryUrlItemJson> createUrl(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody LibraryUrlItemJson urlJson)
    {
        // The service's result, not the request body, is wrapped and returned to the caller.
        LibraryUrlItemJson url = libraryService.createUrl(libId, urlJson);
        return new SingleWrapper<>(url);
    }

    @Authorize(SecEPermission.AAM_LIBRARY_WRITE)
    @PostMapping(value = "{libId}/deleteUrl", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
            summary = "Delete URL",
            description = "A POST request to delete a URL item in the library."
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "204",
                            description = "No content"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE,
            type = DbitfEUpdateType.AAM_LIBRARY,
            specificEventType = NetspkEAamConfigLogType.LIBRARY_URL_DELETE,
            specificBody = true,
            specificAttributes = "url")
    public void deleteUrl(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @RequestBody LibraryUrlItemJson urlJson)
    {
        // Only libItemId is taken from the body; no other field of it is passed to the service.
        libraryService.deleteUrl(libId, urlJson.getLibItemId());
    }

    @Authorize(SecEPermission.AAM_LIBRARY_READ)
    @GetMapping(value = "{libId}/items/{itemId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary = "Get library item",
            description = "A GET request to load library item"
    )
    @ApiResponses(
            {
                    @ApiResponse(
                            responseCode = "200",
                            description = "OK"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Unauthorized",
                            content = @Content(schema = @Schema(
                                    type = "object",
                                    implementation = AxisErrorResponse.class))
                    )
            }
    )
    public SingleWrapper<LibraryItemJson> getItem(
            final @Parameter(description = "ID of library") @PathVariable @LibraryExists int libId,
            final @PathVariable @LibraryItemExists int itemId)
    {
        // Both the library ID and the item ID go to the service, and each was checked by its own
        // constraint annotation before this call.
        LibraryItemJson item = libraryService.getItem(libId, itemId);
        return new SingleWrapper<>(item);
    }
}
