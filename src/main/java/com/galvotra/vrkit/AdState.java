package com.galvotra.vrkit;

public enum AdState {
    None(Integer.valueOf(0)),
    Loading(Integer.valueOf(1)),
    Ready(Integer.valueOf(2)),
    Showing(Integer.valueOf(3)),
    Completed(Integer.valueOf(4)),
    Failed(Integer.valueOf(-1));
    
    private Integer value;

    private AdState(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * Returns null when value is null or matches no state's value; Failed uses -1 rather than
     * following the sequence.
     */
    public static AdState fromInteger(Integer value) {
        if (value != null) {
            for (AdState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
        }
        return null;
    }
}
