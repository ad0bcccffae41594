/*
 * Splits source priorities from 100000 to 999999 into six adjacent bands, one per enum constant:
 * LOW is lowest, MEDIUM next, then the three operator sub-bands of 75000 values each, with HIGH at
 * the top. Each constant returns its band through lowerBoundary and upperBoundary. The static
 * helpers use those bounds to map a priority to its band, pick a neighbouring priority inside a
 * band, or look a constant up by its numeric id.
 */
package com.dortedex.aam.admin.api.json;

import java.util.Optional;
import java.util.stream.Stream;

public enum SourcePriorityGroup {

    HIGH(0) {
        @Override
        public int lowerBoundary() {
            return HIGH_LOWER;
        }

        @Override
        public int upperBoundary() {
            return HIGH_UPPER;
        }
    },
    HIGH_OPERATOR_CALL(1) {
        @Override
        public int lowerBoundary() {
            return HIGH_OPERATOR_CALL_INTERFACE_LOWER;
        }

        @Override
        public int upperBoundary() {
            return HIGH_OPERATOR_CALL_INTERFACE_UPPER;
        }
    },
    HIGH_OPERATOR_SPEAK(2) {
        @Override
        public int lowerBoundary() {
            return HIGH_OPERATOR_SPEAK_INTERFACE_LOWER;
        }

        @Override
        public int upperBoundary() {
            return HIGH_OPERATOR_SPEAK_INTERFACE_UPPER;
        }
    },
    HIGH_OPERATOR_FILE(3) {
        @Override
        public int lowerBoundary() {
            return HIGH_OPERATOR_FILE_INTERFACE_LOWER;
        }

        @Override
        public int upperBoundary() {
            return HIGH_OPERATOR_FILE_INTERFACE_UPPER;
        }
    },
    MEDIUM(4) {
        @Override
        public int lowerBoundary() {
            return MEDIUM_LOWER;
        }

        @Override
        public int upperBoundary() {
            return MEDIUM_UPPER;
        }
    },
    LOW(5) {
        @Override
        public int lowerBoundary() {
            return LOW_LOWER;
        }

        @Override
        public int upperBoundary() {
            return LOW_UPPER;
        }
    };

    /**
     * Numeric id passed by each constant, running from 0 for HIGH to 5 for LOW in declaration
     * order; getById maps it back to the constant.
     */
    final int id;
    private static final int STEP = 100;
    private static final int INTERVAL = 299999;
    private static final int LOW_LOWER = 100000;
    private static final int LOW_UPPER = 399999;
    private static final int MEDIUM_LOWER = 400000;
    private static final int MEDIUM_UPPER = 699999;
    private static final int SUB_INTERVAL = 74999;
    private static final int HIGH_OPERATOR_FILE_INTERFACE_LOWER = 700000;
    private static final int HIGH_OPERATOR_FILE_INTERFACE_UPPER = 774999;
    private static final int HIGH_OPERATOR_SPEAK_INTERFACE_LOWER = 775000;
    private static final int HIGH_OPERATOR_SPEAK_INTERFACE_UPPER = 849999;
    private static final int HIGH_OPERATOR_CALL_INTERFACE_LOWER = 850000;
    private static final int HIGH_OPERATOR_CALL_INTERFACE_UPPER = 924999;
    private static final int HIGH_LOWER = 925000;
    private static final int HIGH_UPPER = 999999;

    public abstract int lowerBoundary();

    public abstract int upperBoundary();

    SourcePriorityGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * Tests the lower bounds in ascending order and lets each later match overwrite the earlier
     * one, so the highest band whose lower bound is reached wins. For example, 780000 passes the
     * MEDIUM, FILE and SPEAK bounds but not 850000, giving HIGH_OPERATOR_SPEAK. Values below
     * 100000 or above 999999 throw IllegalArgumentException.
     */
    public static SourcePriorityGroup priorityGroup(int priority) {
        if (priority <= HIGH_UPPER && priority >= LOW_LOWER) {
            SourcePriorityGroup priorityGroup = LOW;

            if (priority >= MEDIUM_LOWER) {
                priorityGroup = MEDIUM;
            }
            if (priority >= HIGH_OPERATOR_FILE_INTERFACE_LOWER) {
                priorityGroup = HIGH_OPERATOR_FILE;
            }
            if (priority >= HIGH_OPERATOR_SPEAK_INTERFACE_LOWER) {
                priorityGroup = HIGH_OPERATOR_SPEAK;
            }
            if (priority >= HIGH_OPERATOR_CALL_INTERFACE_LOWER) {
                priorityGroup = HIGH_OPERATOR_CALL;
            }
            if (priority >= HIGH_LOWER) {
                priorityGroup = HIGH;
            }
            return priorityGroup;
        }
        throw new IllegalArgumentException("Source assignment priority out of boundary");
    }

    /**
     * Simple algorithm to guess next available priority in certain priority group.
     *
     * @param group          instance of SourcePriorityGroup
     * @param currentPriority current priority
     * @return Optional of next priority
     */
    public static Optional<Integer> nextPriority(SourcePriorityGroup group, Integer currentPriority) {
        // A missing or zero priority starts 1000 above the group's lower bound, e.g. 401000 for
        // MEDIUM.
        if (currentPriority == null || currentPriority == 0)
            return Optional.of(group.lowerBoundary() + 1000);
        if (currentPriority < group.lowerBoundary())
            throw new IllegalArgumentException("Current priority " + currentPriority + " is out of boundary for group " + group);
        // Tries steps from largest to smallest and keeps the first that stays within the upper
        // bound. MEDIUM at 699960 rejects +100 and +50 (700060, 700010) and returns 699980; at
        // 699999 every step overshoots and the Optional is empty.
        return Stream.of(100, 50, 20, 10, 5, 2, 1)
            .map(step -> currentPriority + step)
            .filter(priority -> priority <= group.upperBoundary())
            .findFirst();
    }

    public static Optional<Integer> prevPriority(SourcePriorityGroup group, Integer currentPriority) {
        // Same start value as nextPriority for null or zero: the lower bound plus 1000, not a
        // value below it.
        if (currentPriority == null || currentPriority == 0)
            return Optional.of(group.lowerBoundary() + 1000);
        if (currentPriority < group.lowerBoundary())
            throw new IllegalArgumentException("Current priority " + currentPriority + " is out of boundary for group " + group);
        // Mirrors nextPriority downward. LOW at 100030 rejects -100 and -50 and returns 100010,
        // and at exactly 100000 the result is empty.
        return Stream.of(100, 50, 20, 10, 5, 2, 1)
            .map(step -> currentPriority - step)
            .filter(priority -> priority >= group.lowerBoundary())
            .findFirst();
    }

    /**
     * Unknown ids, such as 9 or -1, fall back to LOW instead of failing.
     */
    public static SourcePriorityGroup getById(int id) {
        for (SourcePriorityGroup item : SourcePriorityGroup.values())
            if (item.id == id)
                return item;
        return LOW;
    }
}
