/*
 * Checks the enums' static lookups: each returns the matching constant, and returns null rather
 * than throwing for an unknown value or null input.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValueLookupTest {
    @Test
    public void valuesAndTextsFindTheirConstantsAndNothingElse() {
        assertEquals(AdState.Showing, AdState.fromInteger(3));
        // -1 maps to Failed, so these numbers are not ordinal positions.
        assertEquals(AdState.Failed, AdState.fromInteger(-1));
        assertNull(AdState.fromInteger(5));
        assertNull(AdState.fromInteger(null));
        // Text matching ignores case: "GyroScope" and "On" both match.
        assertEquals(Feature.Gyroscope, Feature.fromString("GyroScope"));
        assertNull(Feature.fromString("compass"));
        assertNull(Feature.fromString(null));
        assertEquals(Mode.ON, Mode.fromString("On"));
        assertNull(Mode.fromString("auto"));
        assertNull(Mode.fromString(null));
        assertEquals(Quality.High, Quality.fromInteger(2));
        assertNull(Quality.fromInteger(3));
        assertNull(Quality.fromInteger(null));
    }
}
