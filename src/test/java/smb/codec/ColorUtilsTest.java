/*
 * Checks three colour helpers against worked values: mapping a 0–1 position onto a kelvin range,
 * scaling RGB channels by a brightness factor, and converting kelvin to RGB at the warm and cool
 * ends, under Robolectric so android.graphics.Color works.
 */
package smb.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorUtilsTest {
    @Test
    public void mapsRangeEndsOntoEachOther() {
        assertEquals(2700, (int) ColorUtils.mapRange(0, 1, 2700, 6500, 0f));
        assertEquals(6500, (int) ColorUtils.mapRange(0, 1, 2700, 6500, 1f));
        // Halfway: 2700 + 0.5 × (6500 − 2700) = 4600.
        assertEquals(4600, (int) ColorUtils.mapRange(0.0F, 1.0F, 2700, 6500, 0.5f));
    }

    @Test
    public void brightnessScalesTheChannelsAndKeepsAlpha() {
        int color = Color.rgb(200, 100, 50);
        assertEquals(Color.BLACK, ColorUtils.applyBrightness(color, 0));
        assertEquals(color, ColorUtils.applyBrightness(color, 1));
        // Each channel halves (200/100/50 to 100/50/25), and Color.rgb gives alpha 255, so scaling
        // must leave alpha as it was.
        assertEquals(Color.rgb(100, 50, 25), ColorUtils.applyBrightness(color, 0.5f));
    }

    @Test
    public void warmEndIsOrangeAndCoolEndNearlyWhite() {
        int warm = ColorUtils.kelvinToColor(2700);
        assertEquals(255, Color.red(warm));
        assertTrue(Color.green(warm) < 200 && Color.blue(warm) < Color.green(warm));
        int cool = ColorUtils.kelvinToColor(6500);
        assertTrue(Color.red(cool) > 245 && Color.green(cool) > 240 && Color.blue(cool) > 240);
    }
}
