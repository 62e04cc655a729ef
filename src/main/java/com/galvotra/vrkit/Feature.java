/*
 * Names the optional capabilities, each with a lowercase text key. fromString matches a key
 * ignoring case and returns null for null or unknown text.
 */
package com.galvotra.vrkit;

public enum Feature {
    Cardboard("cardboard"),
    Gyroscope("gyroscope");
    
    private String text;

    private Feature(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    public static Feature fromString(String text) {
        if (text != null) {
            for (Feature feature : values()) {
                if (text.equalsIgnoreCase(feature.text)) {
                    return feature;
                }
            }
        }
        return null;
    }
}
