/*
 * Lists the three quality levels, each tied to the integer the player page uses for it;
 * fromInteger maps such an integer back to its level.
 */
package com.galvotra.vrkit;

public enum Quality {
    Low(0),
    Medium(1),
    High(2);

    private Integer value;

    private Quality(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * Returns null when value is null or matches no level's value.
     */
    public static Quality fromInteger(Integer value) {
        // A null argument skips the search and yields null.
        if (value != null) {
            for (Quality quality : values()) {
                if (quality.value == value) {
                    return quality;
                }
            }
        }
        return null;
    }
}
