/*
 * Chooses priorities for zone sources inside a priority group: newPriority appends below the
 * lowest, computePriorityByHalving fits one between a given source and the next lower one, and
 * renumberPriorities spreads them out again through AamPropSourceDao. Placement only reads, so
 * gaps shrink as sources are added. newPriority renumbers by itself when its step finds no room,
 * while computePriorityByHalving only reports needsRecompute and leaves renumbering to its caller.
 */
package com.dortedex.aam.admin.service;

import com.dortedex.aam.admin.api.json.SourcePriorityGroup;
import com.dortedex.aam.admin.db.model.sub.AamPropSource;
import com.dortedex.aam.admin.error.SourceExceptionCodes;
import com.dortedex.aam.admin.error.ZoneExceptionCodes;
import com.dortedex.aam.admin.orm.dao.AamPropSourceDao;
import com.dortedex.aam.admin.service.dto.PriorityComputationResult;

import cz.nn.common.spring.web.error.AxisErrorException;
import cz.nn.common.spring.web.error.ExceptionCodesUtils;
import cz.nn.netspeaker.common.gen.enums.NetspkEAamSourceCategory;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * An implementation of {@link SourcePriorityGroupService}.
 */
@Slf4j
@Service
public class SourcePriorityGroupServiceImpl implements SourcePriorityGroupService {

    /**
     * Highest priority below :priority and not below :lower among the zone sources whose source
     * has the category :category.
     */
    private static final String NEXT_LOWER_PRIORITY = "select max(aps.priority) from aam_prop_source aps"
            + " join aam_dev_source ads on ads.id = aps.sourceid"
            + " join aam_category ac on ac.id = ads.categoryid"
            + " where ac.type = :category and aps.priority < :priority and aps.priority >= :lower";

    /**
     * Supplies the lowest priority of a group, zone sources by id and the renumbering itself.
     */
    private final AamPropSourceDao aamPropSourceDao;

    /**
     * Runs NEXT_LOWER_PRIORITY, the one query this class writes in SQL.
     */
    private final NamedParameterJdbcTemplate jdbc;

    public SourcePriorityGroupServiceImpl(AamPropSourceDao aamPropSourceDao, NamedParameterJdbcTemplate jdbc) {
        this.aamPropSourceDao = aamPropSourceDao;
        this.jdbc = jdbc;
    }

    /**
     * Takes the step below the group's lowest priority (or the group's start value when the group
     * is empty). When the group has no room left below, it is renumbered once and the step is
     * taken again; still no room answers 503 AXIS_AAM_PRIORITIES_RENUMBERED.
     */
    @Override
    public Integer newPriority(SourcePriorityGroup priorityGroup, NetspkEAamSourceCategory category) {
        // Two passes at most: the first on the current numbering, the second after a single
        // renumbering, so the group is never renumbered twice in one call.
        for (int attempt = 0; attempt < 2; attempt++) {
            Integer lowest = aamPropSourceDao.findLowestPriorityByCategoryAndPriorityGroup(category, priorityGroup);
            // An empty Optional means no room is left below lowest in the group, the only case
            // that leads to renumbering.
            Optional<Integer> priority = SourcePriorityGroup.prevPriority(priorityGroup, lowest);
            if (priority.isPresent()) {
                return priority.get();
            }
            log.info("No free priority in group {} of category {}, renumbering", priorityGroup, category);
            // Renumbering changes the lowest priority, so the next pass queries it again instead
            // of reusing lowest.
            renumberPriorities(category.getCode(), priorityGroup);
        }
        throw new AxisErrorException(ExceptionCodesUtils.prepareAxisErrorResponse(SourceExceptionCodes.AXIS_AAM_PRIORITIES_RENUMBERED,
                HttpStatus.SERVICE_UNAVAILABLE.value()));
    }

    /**
     * An unknown precedingId answers 400 AXIS_AAM_ZONE_SOURCE_NOT_EXISTS. When the preceding
     * source is the lowest of its group, the group's lower boundary is the other end.
     */
    @Override
    public PriorityComputationResult computePriorityByHalving(Integer precedingId, Integer categoryCode) {
        AamPropSource preceding = aamPropSourceDao.findById(precedingId).orElseThrow(() -> new AxisErrorException(
                ExceptionCodesUtils.prepareAxisErrorResponse(ZoneExceptionCodes.AXIS_AAM_ZONE_SOURCE_NOT_EXISTS,
                        HttpStatus.BAD_REQUEST.value(), precedingId)));
        int upper = preceding.getPriority();
        // The group comes from the preceding source's own priority, not from the caller, so the
        // search stays inside that group's range.
        SourcePriorityGroup group = SourcePriorityGroup.priorityGroup(upper);
        // A max() query always returns one row; with no match its value is null, which the next
        // line turns into the fallback boundary.
        Integer nextLower = jdbc.queryForObject(NEXT_LOWER_PRIORITY,
                Map.of("category", categoryCode, "priority", upper, "lower", group.lowerBoundary()), Integer.class);
        // Exclusive lower end: one below the group's range when nothing lies below the preceding.
        int lower = nextLower != null ? nextLower : group.lowerBoundary() - 1;
        // A gap under 2 leaves no integer strictly between the ends: upper 10 and lower 9 give
        // needsRecompute and no priority.
        if (upper - lower < 2) {
            return new PriorityComputationResult(null, true);
        }
        // Rounds toward lower: upper 10, lower 3 gives 3 + 7 / 2 = 6. With nothing below,
        // lowerBoundary 100 and upper 104 give lower 99 and 99 + 5 / 2 = 101.
        return new PriorityComputationResult(lower + (upper - lower) / 2, false);
    }

    @Override
    public void renumberPriorities(Integer categoryCode, SourcePriorityGroup priorityGroup) {
        // Delegates entirely to the DAO; the retry in newPriority depends on this changing the
        // group's lowest priority.
        aamPropSourceDao.renumberPriorities(categoryCode, priorityGroup);
    }
}
