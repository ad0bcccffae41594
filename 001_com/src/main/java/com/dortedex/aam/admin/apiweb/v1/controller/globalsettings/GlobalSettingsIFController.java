/*
 * Exposes REST endpoints under /webapi/v1 for reading and changing global settings: detected
 * nodes, network interface addresses and types, bonjour advertisement, multicast and port ranges,
 * and web access. Every handler makes a single call to the injected GlobalSettingsIFService, and
 * nothing in this class ties one endpoint's call to another. Reads carry the global-settings read
 * permission and wrap lists in UnpagedCollectionWrapper and single objects in SingleWrapper,
 * except the port range, which is returned bare. Writes carry the write permission plus a
 * ConfigurationLog annotation recording an AAM site update of a specific kind, and answer 204 with
 * no body.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.globalsettings;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.service.GlobalSettingsIFService;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.error.AxisErrorResponse;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.common.spring.web.page.UnpagedCollectionWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Global settings", description = "Global settings resource is used to get or update a global configuration")
@RestController
@RequestMapping("/webapi/v1")
public class GlobalSettingsIFController {

    //region Initialization

    private final GlobalSettingsIFService globalSettingsIFService;

    /**
     * Spring injects the service through this single constructor; the final field is assigned once
     * and then only read, so the controller holds no mutable state between requests.
     */
    public GlobalSettingsIFController(GlobalSettingsIFService globalSettingsIFService) {
		this.globalSettingsIFService = globalSettingsIFService;
	}

    //endregion

    //region CRUD

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/globalSettings/nodes",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
        summary     = "Get a detected nodes",
        description = "A GET request to get detected nodes"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type           = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public UnpagedCollectionWrapper<NodeInfoJson> getNodes() {
    	// Passes the service's list straight through; UnpagedCollectionWrapper sends the whole
    	// list in one response, with no paging parameters to limit it.
    	final List<NodeInfoJson> nodes = globalSettingsIFService.getNodes();
        // An empty list still gives status 200 with an empty wrapper; nothing here turns an empty
        // result into an error.
        return new UnpagedCollectionWrapper<>(nodes);
    }

    /**
     * Writes the interface assignment for one node and is logged as a NETWORK_SETTINGS update of
     * the AAM site. nodeId is a primitive int, so a non-numeric path segment fails Spring's type
     * conversion before the service runs. Unlike the other PUTs this mapping declares no consumes
     * type, so request matching does not filter on Content-Type; the body still needs a converter
     * able to read it.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(value    = "/globalSettings/nodes/{nodeId}/interface")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @Operation(
        summary     = "Assign network interface",
        description = "A PUT request to assign network interface"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "204",
            description  = "No content"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    @ConfigurationLog(
        value             = DbitfEUpdateEvent.UPDATE,
        type              = DbitfEUpdateType.AAM_SITE,
        specificEventType = NetspkEAamConfigLogType.NETWORK_SETTINGS
    )
    public void assignInterfaces(@PathVariable int nodeId,
    		@RequestBody NetInterfaceAddrAssignListJson netInterfaceAddrId) {
		// Node id and the full assignment body go to the service in one call; with no @Valid on
		// the body, no bean validation runs here first.
		globalSettingsIFService.assignInterfaces(nodeId, netInterfaceAddrId);
    }
    
    /**
     * Lists interface addresses; the optional nodeId query parameter is the only filter this
     * endpoint takes.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/network/netInterfaceAddrs",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary     = "Get network interfaces",
            description = "A GET request to get the network interfaces"
        )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public UnpagedCollectionWrapper<NetInterfaceAddrJson> getNetInterfaceAddrs(
    		@RequestParam(value = "nodeId", required = false) Integer nodeId) {
    	// With nodeId absent from the query, required = false makes it null and that null is
    	// handed to the service as is; with ?nodeId=3 the service gets 3. A non-numeric value
    	// fails conversion to Integer before this line.
    	final List<NetInterfaceAddrJson> netInterfaceAddrs = globalSettingsIFService.getNetInterfaceAddrs(nodeId);
        // Any list, empty included, is returned with status 200 inside an unpaged wrapper.
        return new UnpagedCollectionWrapper<>(netInterfaceAddrs);
    }

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/network/netInterfaceAddrTypes",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary     = "Get network interfaces types",
            description = "A GET request to get the network interface types"
        )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public UnpagedCollectionWrapper<NetInterfaceAddrTypeJson> getNetInterfaceAddrTypes() {
    	// Takes no parameters, so every caller gets the same full list of types; each entry's
    	// assignments field is left as the service set it and is omitted from the JSON while null.
    	final List<NetInterfaceAddrTypeJson> netInterfaceAddrs = globalSettingsIFService.getNetInterfaceAddrTypes();
        return new UnpagedCollectionWrapper<>(netInterfaceAddrs);
    }
    
    /**
     * Same area as /network/netInterfaceAddrs but with no node filter, and each element is a
     * NetInterfaceAddrFullJson, the form the summary describes as carrying the services actually
     * assigned.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/network/netInterfaces",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
            summary     = "Get network interfaces with actual services assigned",
            description = "A GET request to get the network interfaces with actual services assigned"
        )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public UnpagedCollectionWrapper<NetInterfaceAddrFullJson> getNetInterfaceAddrsFull() {
    	// The service call takes no argument, so the list cannot be narrowed by node here.
    	final List<NetInterfaceAddrFullJson> netInterfaceAddrFullJsons = globalSettingsIFService.getNetInterfaceAddrsFull();
        return new UnpagedCollectionWrapper<>(netInterfaceAddrFullJsons);
    }

    /**
     * Sets whether bonjour advertisement is on, logged as BONJOUR_SETTINGS. GET and PUT share
     * /network/bonjourGlob and BonjourJson, so a client can send back the shape it read.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(
        value    = "/network/bonjourGlob",
        consumes = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(
            value             = DbitfEUpdateEvent.UPDATE,
            type              = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.BONJOUR_SETTINGS
            )
    @Operation(
        summary     = "Enable or disable bonjour advertisement",
        description = "A PUT request to enable or disable bonjour advertisement"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "204",
            description  = "No content"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type           = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public void setBonjourGlob(@RequestBody BonjourJson bonjourJson) {
    	// Delegates to setBonjourGlobal with the body as Jackson bound it; with no @Valid, no bean
    	// validation happens first.
    	globalSettingsIFService.setBonjourGlobal(bonjourJson);
    }

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/network/bonjourGlob",
        produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.OK)
    @Operation(
        summary     = "Get status of enabled bonjour advertisements",
        description = "A GET request to get status of enabled bonjour advertisements"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type           = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public SingleWrapper<BonjourJson> getBonjourGlob() {
        // Wraps the service result in SingleWrapper directly, with no local handling for an empty
        // result.
        return new SingleWrapper<>(globalSettingsIFService.getBonjourGlobal());
    }

    /**
     * Reads the multicast range; GET and PUT share /globalSettings/mcastRange and MCastRangeJson.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/globalSettings/mcastRange",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.OK)
    @Operation(
        summary     = "Get multicast range",
        description = "A GET request to get multicast range"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public SingleWrapper<MCastRangeJson> getMCastRange() {
    	final MCastRangeJson mcastRangeJson = globalSettingsIFService.getMCastRange();
        // Wrapped in SingleWrapper like the bonjour and web access reads, whereas the port range
        // read returns its object bare.
        return new SingleWrapper<>(mcastRangeJson);
    }

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(
        value    = "/globalSettings/portRange",
        consumes = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(
            value             = DbitfEUpdateEvent.UPDATE,
            type              = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.PORT_RANGE_SETTINGS
            )
    @Operation(
        summary     = "Update port range",
        description = "A PUT request to update port range config"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "204",
            description  = "No content"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public void updatePortRange(@Valid @RequestBody PortRangeJson range) {
    	// Reached only with a body that passed those checks.
    	globalSettingsIFService.setPortRange(range);
    }

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/globalSettings/portRange",
        produces = { MediaType.APPLICATION_JSON_VALUE }
    )
    @Operation(
        summary     = "Get port range",
        description = "A GET request to get port range config"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public PortRangeJson getPortRange() {
        return globalSettingsIFService.getPortRange();
    }
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(
        value    = "/globalSettings/mcastRange",
        consumes = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(
            value             = DbitfEUpdateEvent.UPDATE,
            type              = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.MULTICAST_RANGE_SETTINGS
            )
    @Operation(
        summary     = "Update multicast range",
        description = "A PUT request to update multicast range"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "204",
            description  = "No content"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public void updateMcast(@RequestBody MCastRangeJson range) {
    	// No check runs in this method before setMCastRange receives the range.
    	globalSettingsIFService.setMCastRange(range);
    }

    /**
     * Reads the settings for web access to the server as an HttpProxyJson inside a SingleWrapper;
     * the PUT on the same path accepts the same type.
     */
    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_READ)
    @GetMapping(
        value    = "/network/webAccess",
        produces = { MediaType.APPLICATION_JSON_VALUE })
    @ResponseStatus(HttpStatus.OK)
    @Operation(
        summary     = "Get web access settings",
        description = "A GET request to get settings for web access to the server"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "200",
            description  = "OK"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type           = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public SingleWrapper<HttpProxyJson> getWebAccess() {
        return new SingleWrapper<>(globalSettingsIFService.getWebAccess());
    }

    @Authorize(SecEPermission.AAM_GLOBAL_SETTINGS_WRITE)
    @PutMapping(
        value    = "/network/webAccess",
        consumes = { MediaType.APPLICATION_JSON_VALUE }
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(
            value             = DbitfEUpdateEvent.UPDATE,
            type              = DbitfEUpdateType.AAM_SITE,
            specificEventType = NetspkEAamConfigLogType.WEB_ACCESS_SETTINGS)
    @Operation(
        summary     = "Update web access settings",
        description = "A PUT request to update settings for web access to the server"
    )
    @ApiResponses(value = {
        @ApiResponse(
            responseCode = "204",
            description  = "No content"),
        @ApiResponse(
            responseCode = "401",
            description  = "Unauthorized",
            content = {
                @Content(
                    schema = @Schema(
                        type           = "object",
                        implementation = AxisErrorResponse.class
                    )
                )
            }
        )
    })
    public void updateWebAccess(@RequestBody @Valid HttpProxyJson httpProxyJson) {
    	// Only a body that passed validation reaches updateWebAccess, and it is handed over
    	// unchanged.
    	globalSettingsIFService.updateWebAccess(httpProxyJson);
    }

    //endregion

}
