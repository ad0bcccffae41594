/*
 * Exposes zone administration as a REST API under /webapi/v1/zones. Each handler binds path ids,
 * query parameters, paging and JSON bodies, passes them to the one ZoneService, and wraps the
 * result in a PagedListWrapper for pages or a SingleWrapper for single objects; write handlers
 * instead return 201 or 204. Content-zone sources are handled under the nested {zoneId}/sources
 * path. Both creation handlers call the service twice in a fixed order: first to create and get
 * the new id, then to read the stored object back for the response. Apart from the service
 * reference, the controller keeps no state between requests.
 */
package com.dortedex.aam.admin.apiweb.v1.controller.zone;

import com.dortedex.aam.admin.annotation.Authorize;
import com.dortedex.aam.admin.annotation.ConfigurationLog;
import com.dortedex.aam.admin.api.json.DeviceJson;
import com.dortedex.aam.admin.api.json.ZoneCreateData;
import com.dortedex.aam.admin.api.json.ZoneJson;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.service.ZoneService;
import com.dortedex.aam.admin.validation.annotation.ZoneExists;
import com.dortedex.aam.admin.validation.annotation.ZoneSourceExists;

import cz.nn.common.enums.DbitfEUpdateEvent;
import cz.nn.common.enums.DbitfEUpdateType;
import cz.nn.common.spring.web.page.PagedListWrapper;
import cz.nn.common.spring.web.page.SingleWrapper;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamConfigLogType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.SecEPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.json.JsonMergePatch;
import javax.json.JsonPatch;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *     <b>List of zone types</b>
 *     <dl>
 *         <dt>PHYSICAL</dt>
 *         <dd>physical zones</dd>
 *         <dt>CONTENT</dt>
 *         <dd>content zones</dd>
 *     </dl>
 * </p>
 */
@RestController
@RequestMapping( "/webapi/v1/zones")
@Tag(name = "Zone",
    description =
        """
        `zone` resource is used to create, modify and list of zones.

        NOTE: Zone API is preliminary and subject to possible change.

        There are two types of zones:

        * physical
        * content

        *Physical zones* describes physical location of the hardware - i.e. devices' sinks
        (e.g. "Building 1", "Floor 1 West", "Office 324"), but does not specify a content
        being played.
        Physical zones may form
        a tree hierarchy (e.g. a building contains floors and floors contain rooms).

        *Content zones* describes a content which should be played. A content zone
        may have assigned prioritized *sources* of the content.
        It also includes a scheduler.
        Content zones
        structure is flat - they have no parents nor children.

        Physical zones and devices/sinks may assigned to a content zone,
        which describes both
        *what* should be played *where*. We can assign several content zones to
        a single physical zone. Content to physical zones relation is M:N.

        Zones have `enabled` and `muted` string attributes. They can have values: `TRUE`, `FALSE` and `DEFAULT`.
        The `DEFAULT` value means that the real value of the attribute is obtained from an ancestor.
        It also means that top-level physical zones should use only `TRUE` or `FALSE` values.
        """
)
@Validated
public class ZoneController {

    // The only collaborator; every handler delegates its work here, so all business rules and
    // persistence sit behind this reference.
    private final ZoneService zoneService;

    // As the single constructor, Spring uses it for injection without needing @Autowired; the
    // field stays final, so it is never reassigned after construction.
    public ZoneController(ZoneService zoneService) {
        this.zoneService = zoneService;
    }

    // The type parameter is required and binds to a list, so both "type=PHYSICAL,CONTENT" and
    // repeated "type" parameters work. An unknown enum name or a missing type fails binding with a
    // 400 before the body runs. When the client gives no sort, @PageableDefault sorts by name
    // ascending, while sort=id,desc replaces that default.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a List of Physical/Content Zones",
            description = "A GET request lists of physical or content zones. Zones are sorted by ascending name by default. Using sort query parameter you ask for the list sorted by name or ID, ascending or descending (e.g. sort=id,desc). "
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(produces = "application/json")
    public PagedListWrapper<ZoneJson> listZones(
            @PageableDefault(sort = "name") Pageable pageable,
            @RequestParam(value = "withControlled", required = false, defaultValue = "true") boolean withControlled,
            @RequestParam("type") List<NetspkEAamZoneType> types,
            @RequestParam(value = "query", required = false) String query
    ) {
        // Argument order matters here because the service takes types first and the pageable
        // third, unlike the parameter order of this method. The optional query is null when
        // absent.
        Page<ZoneJson> zones = zoneService.listZones(types, withControlled, pageable, query);
        // PagedListWrapper is built from the whole Page, so the paging metadata comes from the
        // service result, not from the request pageable.
        return new PagedListWrapper<>(zones);
    }

    // @Valid makes Spring run bean validation on the body before the method runs, so a constraint
    // failure rejects the request without reaching the service. The type comes from the query
    // string rather than the body.
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(
            summary = "Create a Physical/Content Zone",
            description =
                """
                A POST request to create a physical/content zone
                When number of parent levels of physical zones would exceed 10 the error with status 422 and reason MAX_ZONES_LEVELS_REACHED is returned. Example:


                {"error":{"message":"Maximum levels number 10 would exceed","code":422,"errors":[{"reason":"MAX_ZONES_LEVELS_REACHED","location":"parentZoneId","locationType":"DATA_FIELD"}]}}

                """
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "201", description = "Created") })
    @PostMapping(consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = DbitfEUpdateEvent.INSERT, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = "name", specificBody = true, specificParamNames = "type")
    public SingleWrapper<ZoneJson> createZone(
            @Valid @RequestBody ZoneCreateData zone,
            @RequestParam("type") NetspkEAamZoneType type
    ) {
        // The query parameter overwrites whatever type the body carried, so the URL alone decides
        // whether a physical or a content zone is created.
        zone.setType(type);
        // The service returns only the generated id. Must run before the read below, which needs
        // that id.
        int createdZoneId = zoneService.createZone(zone);
        // Reads the zone back by the new id so the 201 body shows the stored state, including
        // fields filled on the server, rather than echoing the request.
        ZoneJson createdZone = zoneService.getZone(createdZoneId);
        return new SingleWrapper<>(createdZone);
    }

    // No type parameter is needed; the id alone picks out the zone, whichever kind it is.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a Zone",
            description = "A GET request to get a zone. It returns either a physical or content one."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}", produces = "application/json")
    public SingleWrapper<ZoneJson> getZone(@PathVariable int zoneId) {
        // The id is a plain int with no @ZoneExists check here, so handling of an unknown id is
        // left to the service.
        ZoneJson zone = zoneService.getZone(zoneId);
        return new SingleWrapper<>(zone);
    }

    // The literal "rootZone" segment is a different mapping from "{zoneId}". Spring prefers the
    // more specific literal pattern, so this path never reaches getZone, and since zoneId is an
    // int it could not bind there anyway.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a Root Zone",
            description = "A GET request to get a special root zone. Root zone is parent to all other physical zones. Only name, Id and type is retrieved for this zone."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "rootZone", produces = "application/json")
    public SingleWrapper<ZoneJson> getRootZone() {
        // Takes no arguments; which zone counts as root is decided entirely by the service.
        ZoneJson zone = zoneService.getRootZone();
        return new SingleWrapper<>(zone);
    }

    // Sorted by name by default like the zone list. withControlled defaults to true when omitted,
    // matching listZones.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a list of devices assigned to the zone",
               description = "A GET request to retrieve a list of devices with at least one sink assigned to the zone."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}/devices", produces = "application/json")
    public PagedListWrapper<DeviceJson> listZoneDevices(
            @PageableDefault(sort = "name") Pageable pageable,
            @PathVariable int zoneId,
            @RequestParam(value = "withControlled", required = false, defaultValue = "true") boolean withControlled
    ) {
        // The service takes the pageable first, so keep this argument order if the signature
        // changes.
        return new PagedListWrapper<>(zoneService.listZoneDevices(pageable, zoneId, withControlled));
    }

    // Unlike listZoneDevices, this variant has no withControlled flag and passes only paging and
    // the zone id.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a list of devices assigned to zone recursively",
        description = "A GET request to retrieve a list of devices with at least one sink assigned to a child zone or its successor."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}/devicesRec", produces = "application/json")
    public PagedListWrapper<DeviceJson> listZoneDevicesRec(
        @PageableDefault(sort = "name") Pageable pageable,
        @PathVariable int zoneId
    ) {
        // Delegates the recursive search to the service and wraps the resulting page unchanged.
        return new PagedListWrapper<>(zoneService.listZoneDevicesRec(pageable, zoneId));
    }

    // params = "type" makes the type query parameter a matching condition, so a PUT without it
    // does not select this handler. @ZoneExists is a method-parameter constraint, checked because
    // the class carries @Validated, and a failure raises a constraint violation before the body
    // runs.
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Update a Physical/Content Zone",
               description = """
                                 A PUT request for updating an existing physical/content zone.
                                 When number of parent and child levels of physical zones would exceed 10 the error with status 422 and reason MAX_ZONES_LEVELS_REACHED is returned. Example:


                                 {"error":{"message":"Maximum levels number 10 would exceed","code":422,"errors":[{"reason":"MAX_ZONES_LEVELS_REACHED","location":"parentZoneId","locationType":"DATA_FIELD"}]}}

                                 """
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @PutMapping(value = "{zoneId}", consumes = "application/json", params = "type")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = "name", specificParamNames = "type")
    public void updateZone(@PathVariable @ZoneExists int zoneId,
                           @RequestParam("type") NetspkEAamZoneType type,
                           @Valid @RequestBody ZoneJson zoneJson
    ) {
        // The whole replacement JSON, the path id and the query type go to the service together;
        // nothing is merged here.
        zoneService.updateZone(zoneId, type, zoneJson);
    }

    // This mapping and patchZone share the same path and method and differ only by their consumes
    // media type. application/merge-patch+json lands here and application/json-patch+json lands on
    // patchZone; other content types match neither.
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Merge Patch or Patch a Physical/Content Zone",
            description =
                """
                A PATCH request for updating an existing physical/content zone using:

                Merge patch (https://tools.ietf.org/html/rfc7386[RFC7386])

                JSON patch (https://tools.ietf.org/html/rfc6902[RFC6902])

                Merge patch example:


                $ curl 'https://localhost:8080/webapi/v1/zones/23?type=PHYSICAL' -i -X PATCH \\
                    -H 'Content-Type: application/merge-patch+json' \\
                    -d '{
                  "muted" : "TRUE",
                  "parentZoneId" : null
                }'


                """
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @PatchMapping(value = "{zoneId}", consumes = "application/merge-patch+json", params = "type")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = "name", specificParamNames = "type")
    public void mergeZone(@PathVariable @ZoneExists int zoneId,
                          @RequestParam("type") NetspkEAamZoneType type,
                          @Schema(example = """
                                              {
                                                "physicalZoneIds": [3]
                                              }
                                              """) @RequestBody JsonMergePatch jsonMergePatch
    ) {
        // The merge patch is passed on unapplied, so applying it to the current zone happens in
        // the service.
        zoneService.mergeZone(zoneId, type, jsonMergePatch);
    }
    // JSON Patch counterpart of mergeZone, selected by the application/json-patch+json content
    // type; it also requires the type query parameter.
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @PatchMapping(value = "{zoneId}", consumes = "application/json-patch+json", params = "type")
    @Operation(summary = "Patch a Physical/Content Zone",
            description =
                    """
                    A PATCH request for updating an existing physical/content zone using:
                    """
    )
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = "name", specificParamNames = "type")
    public void patchZone(@PathVariable @ZoneExists int zoneId,
                          @RequestParam("type") NetspkEAamZoneType type,
                          @Schema(example = """
                                                 [
                                                     {
                                                       "op": "add",
                                                       "path": "/physicalZoneIds/-",
                                                       "value": 3
                                                     }
                                                 ]
                                                 """
                          ) @RequestBody JsonPatch jsonPatch
    ) {
        // The list of patch operations is passed on as received, and applying it happens in the
        // service.
        zoneService.patchZone(zoneId, type, jsonPatch);
    }

    // Unlike update and patch, deletion takes no type parameter, so the mapping matches on the
    // path alone. The @ConfigurationLog attribute list includes "type" alongside "name".
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Delete a Zone",
            description =
                """
                A DELETE request for deleting an existing zone.

                WARNING: Deleting a physical zone is recursive - it also deletes
                all the successors of the zone. Sinks assigned to deleted zones
                will be released.

                Deleting a content zone deletes only the zone itself.
                Relations between the content zone and physical zones
                and between the content zone and sources
                are released.
                """
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @DeleteMapping("{zoneId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = {"name", "type"})
    public void deleteZone(@PathVariable @ZoneExists int zoneId) {
        // A single service call; any recursive removal of child zones happens inside the service.
        zoneService.deleteZone(zoneId);
    }

    // Requires both an existing zone id and a type query parameter, which are passed on together.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Get a Maximal Relative Depth of Zone Children",
            description = "A GET request to retrieve a maximal relative depth of children of a zone."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}/maxChildDepth", produces = "application/json")
    public SingleWrapper<Map<String, Integer>> findMaxChildZoneDepth(@PathVariable @ZoneExists int zoneId,
                                                                     @RequestParam("type") NetspkEAamZoneType type) {
        // The depth comes back as a primitive int, so a zone with no children still yields a
        // number rather than null.
        int maxDepth = zoneService.findMaxChildZoneDepth(zoneId, type);
        // Map.of builds an immutable single-entry map, so a returned depth of 3 serializes as a
        // JSON object with the key "maxDepth" and the value 3 inside the SingleWrapper.
        return new SingleWrapper<>(Map.of("maxDepth", maxDepth));
    }

    // The date parameter is optional and must be in ISO date-time form, because
    // @DateTimeFormat(ISO.DATE_TIME) drives its conversion. It is null when omitted, and a
    // malformed value fails binding with a 400.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a List of Zone Sources",
            description = """
                          A GET request lists of sources assignments to a particular content zone.

                          Source selections are always ordered by decreasing priority.
                          """

    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}/sources", produces = "application/json")
    public PagedListWrapper<ZoneSourceJson> listZoneSources(
            @PathVariable @ZoneExists int zoneId,
            @PageableDefault(sort = "name") Pageable pageable,
            @RequestParam(value = "query", required = false) String query,
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @RequestParam(value = "date", required = false) LocalDateTime date
    ) {
        // Ordering of source selections is described above as decreasing priority. The pageable,
        // which defaults to sorting by name, is passed to the service alongside the query and the
        // date.
        Page<ZoneSourceJson> zoneSources = zoneService.listZoneSources(zoneId, pageable, query, date);
        // Wraps the service page as is; sort handling beyond passing the pageable happens in the
        // service.
        return new PagedListWrapper<>(zoneSources);
    }

    // @ConfigurationLog here records an UPDATE of the zone rather than an INSERT. Its
    // specificReturn flag and "source.id"/"source.name" attributes point at the returned
    // ZoneSourceJson, which this method obtains by reading back.
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Create a Zone Source",
            description = "A POST request to create a new zone source of a particular content zone. I.e. to assign a source to a particular content zone."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "201", description = "Created") })
    @PostMapping(value = "{zoneId}/sources", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    @ConfigurationLog(value = DbitfEUpdateEvent.UPDATE, type = DbitfEUpdateType.AAM_ZONE,
            specificAttributes = { "source.id", "source.name"}, specificReturn = true,
            specificEventType = NetspkEAamConfigLogType.ZONE_SOURCE_ADD)
    public SingleWrapper<ZoneSourceJson> createZoneSource(@PathVariable @ZoneExists int zoneId,
                                                          @Valid @RequestBody ZoneSourceJson zoneSourceJson) {
        // Creates the assignment and returns its new id; this must run before the read-back below.
        int zoneSourceId = zoneService.createZoneSource(zoneId, zoneSourceJson);
        // Reads back using both the zone id and the new source id, so the 201 body is the stored
        // assignment rather than the request body.
        ZoneSourceJson sourceSelect = zoneService.getZoneSource(zoneId, zoneSourceId);
        return new SingleWrapper<>(sourceSelect);
    }

    // Both path ids carry their own existence constraints, @ZoneExists and @ZoneSourceExists,
    // which are checked independently before the lookup.
    @Authorize(SecEPermission.AAM_ZONE_READ)
    @Operation(summary = "Retrieve a Zone Source",
            description = "A GET request to get a particular zone source assigned to a particular content zone"
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "200", description = "OK") })
    @GetMapping(value = "{zoneId}/sources/{zoneSrcId}", produces = "application/json")
    public SingleWrapper<ZoneSourceJson> getZoneSource(@PathVariable @ZoneExists int zoneId,
                                                       @PathVariable @ZoneSourceExists int zoneSrcId) {
        // Passes both ids so the service can find the source within the given zone.
        ZoneSourceJson zoneSource = zoneService.getZoneSource(zoneId, zoneSrcId);
        return new SingleWrapper<>(zoneSource);
    }

    // Java annotation order has no effect, so placing @ConfigurationLog first changes nothing.
    // specificType narrows the logged type to AAM_PROP_SOURCE, while the main type stays AAM_ZONE.
    @ConfigurationLog(value = DbitfEUpdateEvent.DELETE, type = DbitfEUpdateType.AAM_ZONE,
            specificType = DbitfEUpdateType.AAM_PROP_SOURCE, specificAttributes = {"source.id","source.name"},
            specificEventType = NetspkEAamConfigLogType.ZONE_SOURCE_REMOVE)
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Delete a Zone Source",
            description = """
                          A DELETE request for deleting an existing zone source of a particular content zone.

                          I.e. to unassign the source from the content zone.

                          Deletes also all schedulers and events associated with this zonesource.
                          """
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @DeleteMapping("{zoneId}/sources/{zoneSrcId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteZoneSource(@PathVariable @ZoneExists int zoneId,
                                 @PathVariable @ZoneSourceExists int zoneSrcId) {
        // Removal of related schedulers and events happens inside the service, not in this
        // controller.
        zoneService.deleteZoneSource(zoneId, zoneSrcId);
    }

    // Marked @Deprecated, so Java tooling flags callers. The mapping still routes PUT requests on
    // the source path to the service.
    @Deprecated(since = "4.8")
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Update a Zone Source",
            description = "A PUT request for updating an existing zone source of a particular content zone."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @PutMapping("{zoneId}/sources/{zoneSrcId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateZoneSource(@PathVariable @ZoneExists int zoneId,
                                 @PathVariable @ZoneSourceExists int zoneSrcId,
                                 @Valid @RequestBody ZoneSourceJson zoneSourceJson) {
        // Replaces the source with the validated body. Both ids and the body are passed straight
        // to the service.
        zoneService.updateZoneSource(zoneId, zoneSrcId, zoneSourceJson);
    }

    // Also deprecated. It takes no type parameter and accepts only application/merge-patch+json
    // bodies.
    @Deprecated(since = "4.8")
    @Authorize(SecEPermission.AAM_ZONE_WRITE)
    @Operation(summary = "Merge patch a Zone Source",
            description = "A PATCH request for updating an existing zone source of a particular content zone using Merge patch."
    )
    @ApiResponses(value = { @ApiResponse(responseCode = "204", description = "No Content") })
    @PatchMapping(value = "{zoneId}/sources/{zoneSrcId}",
                  consumes = "application/merge-patch+json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void mergeZoneSource(@PathVariable @ZoneExists int zoneId,
                                @PathVariable int zoneSrcId,
                                @RequestBody JsonMergePatch jsonMergePatch) {
        // The merge patch goes to the service unapplied, together with both ids.
        zoneService.mergeZoneSource(zoneId, zoneSrcId, jsonMergePatch);
    }

}
