/*
 * Zone bean used to read, create and update both zone kinds; fields that belong to the other kind
 * stay null. Every field is a wrapper type or a collection, so an unset value stays null and can
 * be told apart from FALSE or 0. Lombok generates the accessors that the Jackson round trip of a
 * merge or patch relies on.
 */
package com.dortedex.aam.admin.api.json;

import com.dortedex.aam.admin.api.json.template.UsedTemplateJson;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamDefaultBool;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A physical or content zone. A physical zone fills parentZoneId, parentZone, childZoneIds,
 * childZones, contentZones and volumeControls; a content zone fills physicalZoneIds,
 * physicalZones, sinkPaths and deviceGroups. The id sets are the ones read on update; the zone
 * lists beside them are read only. A merge or JSON patch is applied to this object's JSON form, so
 * every field must survive a round trip through Jackson.
 */
@Getter
@Setter
public class ZoneJson extends DirtyFieldJson {

    @Schema(example = "1", description = "ID of the zone (read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private Integer id;

    /**
     * Pattern accepts null, so NotNull is what rejects a missing name. The pattern needs non-space
     * characters at both ends with only whitespace runs between words: 'Zone A' passes, while '
     * Zone A' and 'Zone A ' fail.
     */
    @Schema(example = "Zone A", description = "Name of the zone")
    @NotNull
    @Pattern(regexp = "^[^\\s]+(\\s+[^\\s]+)*$")
    private String name;

    /**
     * On update the type parameter decides, not this field; it is still filled when a zone is
     * read.
     */
    @Schema(example = "PHYSICAL", description = "Type of the zone. Taken from the type parameter on update.")
    private NetspkEAamZoneType type;

    /**
     * DEFAULT here and in the next three flags is a third state besides TRUE and FALSE, which a
     * plain boolean could not hold.
     */
    @Schema(example = "TRUE", description = "Returns whether zone is enabled, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool enabled;

    @Schema(example = "FALSE", description = "Returns whether zone is muted, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool muted;

    @Schema(example = "DEFAULT", description = "Multicast of the zone, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool hasMulticast;

    @Schema(example = "DEFAULT", description = "Sink statistics of the zone, possible values: DEFAULT, FALSE, TRUE")
    private NetspkEAamDefaultBool sinkStats;

    /**
     * A set, so a sink id sent twice counts once.
     */
    @Schema(example = "[1, 3]", description = "IDs of sinks assigned to the zone")
    private Set<Integer> sinkIds;

    /**
     * The writable side of the parent link; parentZone beside it is only filled on output.
     */
    @Schema(example = "2", description = "ID of the physical parent zone (physical zone only)")
    private Integer parentZoneId;

    @Schema(description = "Physical parent zone (physical zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private ZoneShortJson parentZone;

    @Schema(description = "IDs of physical child zones (physical zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private Set<Integer> childZoneIds;

    @Schema(description = "Physical child zones (physical zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private List<ZoneShortJson> childZones;

    @Schema(description = "Content zones the zone is assigned to (physical zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private List<ZoneShortJson> contentZones;

    /**
     * Not marked read only, unlike the other zone lists of a physical zone, and each entry holds
     * only an id and a name.
     */
    @Schema(description = "Volume controls of the zone (physical zone only)")
    private List<VolumeControlShortJson> volumeControls;

    /**
     * The writable counterpart of physicalZones; as a set, repeated ids collapse.
     */
    @Schema(example = "[3, 4, 7]", description = "IDs of the assigned physical zones (content zone only)")
    private Set<Integer> physicalZoneIds;

    @Schema(description = "Assigned physical zones with their paths (content zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private List<ZoneShortJson> physicalZones;

    /**
     * A set, so duplicates are dropped according to SinkPathJson equality.
     */
    @Schema(description = "Sinks of the zone with their physical paths (content zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private Set<SinkPathJson> sinkPaths;

    /**
     * Each entry groups the zone's sinks by physical path.
     */
    @Schema(description = "Devices of the zone grouped by physical path (content zone only, read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private List<DeviceGroupJson> deviceGroups;

    /**
     * Not limited to one zone kind, unlike the kind-specific lists above.
     */
    @Schema(description = "Templates scheduled in the zone (read-only)", accessMode = Schema.AccessMode.READ_ONLY)
    private List<UsedTemplateJson> templatesUsed;
}
