/*
 * Maps a raw zone-source row plus its already built source into the zone-source JSON, copying ids,
 * names and flags and deriving two fields. The zone type comes from the stored code unless the row
 * is the zone-less paging call. The priority group is taken from the raw priority but can be
 * raised to HIGH depending on the source's category and type. Spring injects it as a component,
 * and it keeps no state.
 */
package com.dortedex.aam.admin.mapper;

import com.dortedex.aam.admin.api.json.SourceJson;
import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.api.json.ZoneSourceGlobJson;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceType;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamZoneType;
import cz.nn.netspeaker.common.gen.enums.converter.NetspkEAamZoneTypeConverter;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ZoneSourceGlobMapper {

    public ZoneSourceGlobJson asJson(AamPropSourceDao.ZoneSourceGlobRaw zoneSourceRaw, SourceJson sourceJson) {
        return ZoneSourceGlobJson.builder()
                .id(zoneSourceRaw.getId())
                .sourceId(zoneSourceRaw.getSourceId())
                .sourceName(zoneSourceRaw.getSourceName())
                .contentZoneId(zoneSourceRaw.getZoneId())
                .zoneType(
                        (zoneSourceRaw.getZoneId() == 0
                                && "Paging interface - Call".equals(
                                        zoneSourceRaw.getSourceName())
                        ? NetspkEAamZoneType.WEB_AUDIO_SESSION
                        : new NetspkEAamZoneTypeConverter()
                                .convertToEntityAttribute(
                                        zoneSourceRaw.getZoneType())))
                .zoneName(
                        zoneSourceRaw.getZoneName())
                .priorityGroup(
                        prepareSourcePriorityGroup(zoneSourceRaw, sourceJson))
                .precedingId(zoneSourceRaw.getPrecedingId())
                .hasScheduler(zoneSourceRaw.getSchedsCount() > 0)
                .hasControlFunc(zoneSourceRaw.getCtrlsCount() > 0)
                .source(sourceJson)
                .build();
    }

    private SourcePriorityGroup prepareSourcePriorityGroup(AamPropSourceDao.ZoneSourceGlobRaw zoneSourceRaw,
            SourceJson sourceJson) {
        // Outside the PAGING category, a priority that falls in any of the three operator groups
        // is shown as plain HIGH.
        if (sourceJson.getCategory() != NetspkEAamSourceCategory.PAGING
                && (SourcePriorityGroup.priorityGroup(zoneSourceRaw.getPriority())
                        .equals(SourcePriorityGroup.HIGH_OPERATOR_CALL)
                        || SourcePriorityGroup.priorityGroup(zoneSourceRaw.getPriority())
                                .equals(SourcePriorityGroup.HIGH_OPERATOR_SPEAK)
                        || SourcePriorityGroup.priorityGroup(zoneSourceRaw.getPriority())
                                .equals(SourcePriorityGroup.HIGH_OPERATOR_FILE))) {
            return SourcePriorityGroup.HIGH;
        } else if (sourceJson.getCategory() == NetspkEAamSourceCategory.PAGING
                && List.of(
                                NetspkEAamSourceType.PAGING,
                                NetspkEAamSourceType.PAGING_2WAY,
                                NetspkEAamSourceType.RTP)
                        .contains(sourceJson.getSourceType())
                && zoneSourceRaw.getPriority() > SourcePriorityGroup.MEDIUM.upperBoundary()) {
            // A PAGING-category source of type PAGING, PAGING_2WAY or RTP whose priority is above
            // MEDIUM's upper boundary is also shown as HIGH, whatever high group it falls in.
            return SourcePriorityGroup.HIGH;
        }
        // Any other case keeps the group derived from the raw priority unchanged.
        return SourcePriorityGroup.priorityGroup(zoneSourceRaw.getPriority());
    }
}
