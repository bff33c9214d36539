/*
 * Paints a hue sweep under a white radial fade and keeps the mark's hue and saturation in one HSV
 * array. Touches overwrite that array from the finger's angle and distance and report the
 * resulting colour, while setColor fills it from a given colour without reporting. Value stays 1
 * throughout, so the wheel only ever reports full-brightness colours.
 */
package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour disc: the hue goes round clockwise from red at the right, the saturation grows from
 * white at the centre to full at the rim. A touch reports the colour under it (full value) while
 * the finger moves, and once more when it lifts.
 */
public class HSVColorWheel extends View {
    public interface OnColorChangeListener {
        void onColorChanged(Integer color);

        void onColorChangeEnd(Integer color);
    }

    /**
     * Seven stops, one every 60 degrees, with red repeated at the end so the sweep closes without
     * a seam at 0 degrees.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    private final Paint hues = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whites = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees, saturation 0..1 and value; the mark is drawn from the first two.
     */
    private final float[] hsv = {0, 0, 1};
    private OnColorChangeListener listener;

    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(4);
        mark.setColor(Color.DKGRAY);
    }

    public void setListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the mark on the colour's hue and saturation without reporting it.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // The value is forced to 1, so a dim colour marks the same spot as its bright form.
        hsv[2] = 1;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        hues.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
        // Opaque white at the centre fades to transparent at the rim over the hues. Math.max keeps
        // the radius positive, since a RadialGradient rejects a radius of 0, as at a size of 0.
        whites.setShader(new RadialGradient(w / 2f, h / 2f, Math.max(1, radius()), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, radius(), hues);
        canvas.drawCircle(cx, cy, radius(), whites);
        double angle = Math.toRadians(hsv[0]);
        // Distance from the centre is saturation times radius: hue 90 and saturation 0.5 on radius
        // 200 put the mark 100 px straight below the centre, since y grows downward.
        float r = hsv[1] * radius();
        canvas.drawCircle(cx + (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r, 12, mark);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // No action is filtered out: down, move and cancel all go to onColorChanged, and only
        // ACTION_UP goes to onColorChangeEnd.
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // atan2 in screen coordinates turns clockwise from the right, matching the sweep; adding
        // 360 and taking the remainder maps -90 (straight up) to 270.
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // A touch outside the disc clamps to full saturation: a distance of 300 on radius 200
        // gives 1.
        hsv[1] = Math.min(1, (float) Math.hypot(dx, dy) / radius());
        hsv[2] = 1;
        invalidate();
        int color = Color.HSVToColor(hsv);
        if (listener != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onColorChangeEnd(color);
            } else {
                listener.onColorChanged(color);
            }
        }
        return true;
    }
}
