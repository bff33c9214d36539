package smb.codec;

import android.graphics.Color;

/**
 * Colour helpers of the control pages: linear range mapping, colour temperature to colour,
 * brightness scaling.
 */
public class ColorUtils {
    /**
     * Maps value linearly from inMin..inMax onto outMin..outMax, e.g. (0, 1, 2700, 6500, 0.5)
     * gives 4600.
     */
    public static float mapRange(float inMin, float inMax, float outMin, float outMax, float value) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    /**
     * The colour of white light at the given temperature in kelvin (black-body approximation):
     * 2700 K is an orange white, 6500 K nearly pure white.
     */
    public static int kelvinToColor(int kelvin) {
        double t = kelvin / 100.0;
        double r, g, b;
        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
            b = t <= 19 ? 0 : 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
            b = 255;
        }
        return Color.rgb(clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(double v) {
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }

    /**
     * Scales the red, green and blue of color by brightness 0..1; alpha is kept. 0 gives black.
     */
    public static int applyBrightness(int color, float brightness) {
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * brightness),
                Math.round(Color.green(color) * brightness),
                Math.round(Color.blue(color) * brightness));
    }

    /**
     * A camera pixel as a colour to show and send: fully opaque.
     */
    public static int convertPixel(int pixel) {
        return pixel | 0xFF000000;
    }
}
