/*
 * Copies ids and the enabled and muted states between AamPropSource and ZoneSourceJson. Toward
 * JSON, the numeric priority becomes its group and the source JSON built by the caller is
 * attached; toward the entity, the prop id comes from the caller.
 */
package com.dortedex.aam.admin.mapper;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceJson;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;

import org.springframework.stereotype.Component;

/**
 * Converts a zone source, the assignment of a source to a zone (an aam_prop_source row on the
 * zone's prop), to and from its JSON form. The priority itself is not mapped: the JSON shows its
 * group, and the callers compute the number (SourcePriorityGroupService).
 */
@Component
public class ZoneSourceMapper {

    /**
     * The assignment with its already built source. Assignments hold no queue setting (queueing
     * is set per scheduler), so queueable is always false.
     */
    public ZoneSourceJson asJson(AamPropSource propSource, SourceJson sourceJson) {
        ZoneSourceJson json = new ZoneSourceJson();
        json.setId(propSource.getId());
        json.setSourceId(propSource.getSourceid());
        // A row with no priority shows no group; otherwise priorityGroup maps the number to the
        // group it falls in.
        json.setPriorityGroup(propSource.getPriority() != null ? SourcePriorityGroup.priorityGroup(propSource.getPriority()) : null);
        // Enabled and muted pass through the enum accessors in both directions, so the JSON and
        // the row carry the same enum values.
        json.setEnabled(propSource.getEnableEnum());
        json.setMuted(propSource.getMuteEnum());
        json.setQueueable(Boolean.FALSE);
        json.setSource(sourceJson);
        return json;
    }

    /**
     * A new assignment of the JSON's source to the prop; id and priority are left for the caller.
     */
    public AamPropSource asEntity(ZoneSourceJson json, int propId) {
        AamPropSource propSource = new AamPropSource();
        // The prop comes from the parameter, never from the JSON.
        propSource.setPropid(propId);
        propSource.setSourceid(json.getSourceId());
        propSource.setEnableEnum(json.getEnabled());
        propSource.setMuteEnum(json.getMuted());
        return propSource;
    }
}
