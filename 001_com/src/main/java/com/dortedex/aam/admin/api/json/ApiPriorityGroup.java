/*
 * Three priority levels for the API with ids 0 to 2, and conversion to SourcePriorityGroup and
 * from numeric source priorities.
 */
package com.dortedex.aam.admin.api.json;

public enum ApiPriorityGroup {
    HIGH(0),
    MEDIUM(1),
    LOW(2);

    final int id;

    ApiPriorityGroup(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * An unknown id such as 7 or -1 does not throw; it falls back to LOW.
     */
    public static ApiPriorityGroup getById(int id) {
        for (ApiPriorityGroup item : values()) {
            if (item.id == id) {
                return item;
            }
        }
        return LOW;
    }

    /**
     * The default arm covers LOW; a null group makes the switch throw a NullPointerException.
     */
    public static SourcePriorityGroup convertToSourcePriority(ApiPriorityGroup group) {
        return switch (group) {
            case HIGH -> SourcePriorityGroup.HIGH;
            case MEDIUM -> SourcePriorityGroup.MEDIUM;
            default -> SourcePriorityGroup.LOW;
        };
    }

    /**
     * Source ids are a different space from getId(): 0 to 3 give HIGH and 4 gives MEDIUM, so 1
     * becomes HIGH here though getById(1) is MEDIUM; 5 or -1 give LOW.
     */
    public static ApiPriorityGroup convertToApiPriority(int sourcePriorityId) {
        return switch (sourcePriorityId) {
            case 0, 1, 2, 3 -> HIGH;
            case 4 -> MEDIUM;
            default -> LOW;
        };
    }
}
