package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;

import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

/**
 * Priorities of zone sources (aam_prop_source). Priorities are compared among the zone sources
 * whose source has the same category; each priority group owns a range of values (see
 * SourcePriorityGroup), a higher value playing first.
 */
public interface SourcePriorityGroupService {

    /**
     * A free priority at the bottom of the group, for a zone source newly placed in it.
     */
    Integer newPriority(SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory category);

    /**
     * The priority halfway between the zone source precedingId and the next lower priority of its
     * group in the category, so that a source given it is listed right after precedingId.
     */
    PriorityComputationResult computePriorityByHalving(Integer precedingId, Integer categoryCode);

    /**
     * Spreads the priorities of the group in the category evenly over the group's range, keeping
     * their order.
     */
    void renumberPriorities(Integer categoryCode, SourcePriorityGroup priorityGroup);
}
