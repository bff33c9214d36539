package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring shaded from black at the top to white at the bottom and back. A touch reports its angle,
 * 0..360 clockwise from the top; the page reads 0..180 as dark to bright and folds the left half
 * back.
 */
public class HSVBrightnessWheel extends View {
    public interface OnAngleChangeListener {
        void onAngleChanged(int angle);
    }

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnAngleChangeListener listener;
    private int angle;

    public HSVBrightnessWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ring.setStyle(Paint.Style.STROKE);
        mark.setColor(Color.rgb(0xFF, 0x8F, 0x00));
    }

    public void setListener(OnAngleChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the mark to the angle without reporting it.
     */
    public void setAngle(int angle) {
        this.angle = angle;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        SweepGradient shader = new SweepGradient(w / 2f, h / 2f,
                new int[]{Color.BLACK, Color.WHITE, Color.BLACK}, null);
        // a sweep starts at the right; turned back a quarter it starts at the top
        Matrix matrix = new Matrix();
        matrix.setRotate(-90, w / 2f, h / 2f);
        shader.setLocalMatrix(matrix);
        ring.setShader(shader);
        ring.setStrokeWidth(radius() / 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius() * 5 / 6;
        canvas.drawCircle(cx, cy, r, ring);
        double a = Math.toRadians(angle);
        canvas.drawCircle(cx + (float) Math.sin(a) * r, cy - (float) Math.cos(a) * r, radius() / 8, mark);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            setAngle((int) Math.round((Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360));
            if (listener != null) {
                listener.onAngleChanged(angle);
            }
        }
        return true;
    }
}
