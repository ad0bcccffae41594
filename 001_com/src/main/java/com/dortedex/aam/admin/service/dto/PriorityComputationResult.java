/*
 * An immutable pair that computePriorityByHalving builds; newPriority is null exactly when
 * needsRecompute is true. Lombok supplies the getters, toString and the all-arguments constructor.
 */
package com.dortedex.aam.admin.service.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of placing a zone source between two priorities: the new priority, or needsRecompute
 * when the two priorities are too close to fit one between them.
 */
@Getter
@AllArgsConstructor
@ToString
public class PriorityComputationResult {

    private final Integer newPriority;

    private final boolean needsRecompute;
}
