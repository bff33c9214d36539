/*
 * Paints a hue sweep as a full disc, then covers its middle with two half-discs of warm white and
 * white, leaving a ring of colours. One int holds the choice, 0 for warm white, Color.WHITE for
 * white or a ring colour; both touches and setColor set it, and onDraw places the mark from it.
 * Touches pick the half-disc or the hue by distance from the centre and report with fromUser true.
 */
package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import smb.codec.ColorUtils;

/**
 * A ring of full colours round a disc of two whites: warm white on the left half, white on the
 * right. A touch on the ring reports the hue under it (clockwise from red at the right), a touch
 * on the disc the white it falls on.
 */
public class HSVUnitizeColorWheel extends View {
    public interface OnUnitizeColorChangeListener {
        void onColorChanged(int color, boolean fromUser);

        void onWarmWhiteSelected(boolean fromUser);

        void onWhiteSelected(boolean fromUser);
    }

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
    /**
     * The inner disc's radius as a share of the outer radius; the ring lies between the two.
     */
    private static final float INNER = 0.45f;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnUnitizeColorChangeListener listener;
    /**
     * The colour marked: 0 for warm white, Color.WHITE for white, else a ring colour.
     */
    private int color = Color.RED;

    public HSVUnitizeColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnUnitizeColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the colour without reporting it; 0 marks warm white.
     */
    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        ring.setShader(new SweepGradient(w / 2f, h / 2f, HUES, null));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float inner = radius() * INNER;
        // The whole disc is drawn with the hues first; the half-discs then cover its centre.
        canvas.drawCircle(cx, cy, radius(), ring);
        oval.set(cx - inner, cy - inner, cx + inner, cy + inner);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ColorUtils.kelvinToColor(2700));
        // Arc angles run clockwise from the right, so starting at 90 covers the left half and
        // starting at 270 the right half.
        canvas.drawArc(oval, 90, 180, true, paint);
        paint.setColor(Color.WHITE);
        canvas.drawArc(oval, 270, 180, true, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.DKGRAY);
        // The whites are marked at the middle of their half, half the inner radius from the
        // centre.
        if (color == 0) {
            canvas.drawCircle(cx - inner / 2, cy, 12, paint);
        } else if (color == Color.WHITE) {
            canvas.drawCircle(cx + inner / 2, cy, 12, paint);
        } else {
            float[] hsv = new float[3];
            // Only the hue places a ring mark, so a colour without hue, such as grey, lands at 0,
            // the red end.
            Color.colorToHSV(color, hsv);
            double angle = Math.toRadians(hsv[0]);
            // Ring marks sit halfway between the inner edge and the rim: on radius 200 the inner
            // edge is 90 and the mark lies at 145.
            float r = radius() * (1 + INNER) / 2;
            canvas.drawCircle(cx + (float) Math.cos(angle) * r, cy + (float) Math.sin(angle) * r, 12, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Lifting or cancelling the touch reports nothing.
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE) {
            return true;
        }
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        // A touch exactly on the inner edge counts as the disc, and one exactly above or below the
        // centre (dx 0) as white.
        if (Math.hypot(dx, dy) <= radius() * INNER) {
            setColor(dx < 0 ? 0 : Color.WHITE);
            if (listener != null) {
                if (dx < 0) {
                    listener.onWarmWhiteSelected(true);
                } else {
                    listener.onWhiteSelected(true);
                }
            }
        } else {
            float hue = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            // HSVToColor gives an opaque colour with full saturation, so a ring colour can never
            // equal 0 or Color.WHITE and be mistaken for a white.
            setColor(Color.HSVToColor(new float[]{hue, 1, 1}));
            if (listener != null) {
                listener.onColorChanged(color, true);
            }
        }
        return true;
    }
}
