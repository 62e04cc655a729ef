/*
 * Two-valued on/off switch carried as lowercase text, which fromString matches ignoring case.
 */
package com.galvotra.vrkit;

public enum Mode {
    ON("on"),
    OFF("off");

    private String text;

    Mode(String text) { this.text = text; }

    public String getText() { return this.text; }

    public static Mode fromString(String text) {
        if (text != null) {
            for (Mode mode : Mode.values()) {
                if (text.equalsIgnoreCase(mode.text)) return mode;
            }
        }

        // Null or unknown text, such as "yes", yields null.
        return null;
    }
}
