/*
 * Draws a BorderView into an 800 by 400 bitmap under Robolectric's native graphics and checks, by
 * pixel colour, that the corner brackets appear and the middle stays empty.
 */
package com.galvotra.vrkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BorderViewTest {
    /**
     * True when any pixel in the size-by-size square whose top-left corner is (left, top) exactly
     * equals the bracket colour; a single pixel is enough.
     */
    private static boolean painted(Bitmap bitmap, int left, int top, int size) {
        for (int x = left; x < left + size; x++) {
            for (int y = top; y < top + size; y++) {
                if (bitmap.getPixel(x, y) == Color.parseColor("#ff3bc3ff")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsItsFourCornerBracketsAndNothingBetween() {
        BorderView view = new BorderView(RuntimeEnvironment.getApplication());
        Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        view.layout(0, 0, 800, 400);
        view.draw(new Canvas(bitmap));

        assertTrue(painted(bitmap, 0, 0, 40));
        assertTrue(painted(bitmap, 760, 0, 40));
        assertTrue(painted(bitmap, 0, 360, 40));
        assertTrue(painted(bitmap, 760, 360, 40));
        // The left edge must be painted at y 100, so the bracket arm reaches at least that far
        // down, while a 200 by 200 square in the centre must hold none of the colour.
        assertTrue(painted(bitmap, 0, 100, 20));
        assertEquals(false, painted(bitmap, 300, 150, 200));
    }
}
