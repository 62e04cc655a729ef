/*
 * Lists the states an ad moves through, each tied to an integer code, with Failed at -1.
 * fromInteger maps a code back to its state, or returns null when the code is null or unmatched.
 */
package com.galvotra.vrkit;

public enum AdState {
    None(0),
    Loading(1),
    Ready(2),
    Showing(3),
    Completed(4),
    Failed(-1);
    
    private Integer value;

    private AdState(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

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
