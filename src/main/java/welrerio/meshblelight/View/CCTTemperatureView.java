/*
 * Draws a horizontal gradient bar with an outlined mark at the current ratio. A touch sets the
 * ratio from the finger's x position and passes it to the listener, while setProgress lets the
 * page place the mark without a report. The gradient is built in onSizeChanged, so its ends always
 * match the current width.
 */
package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import smb.codec.ColorUtils;

/**
 * A bar from warm white (left, ratio 0, 2700 K) to cool white (right, ratio 1, 6500 K). A touch
 * moves the mark there and reports the ratio under it.
 */
public class CCTTemperatureView extends View {
    public interface OnTemperatureListener {
        void onTemperatureChanged(float ratio);
    }

    private final Paint bar = new Paint();
    private final Paint mark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTemperatureListener listener;
    /**
     * The mark starts in the middle until setProgress or a touch moves it.
     */
    private float progress = 0.5f;

    public CCTTemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mark.setStyle(Paint.Style.STROKE);
        mark.setStrokeWidth(4);
        mark.setColor(Color.DKGRAY);
    }

    public void setOnTemperatureListener(OnTemperatureListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the mark to ratio 0..1 without reporting it.
     */
    public void setProgress(float ratio) {
        progress = ratio;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The shader is rebuilt on each size change so the gradient runs from the left edge to the
        // right edge of the new width.
        bar.setShader(new LinearGradient(0, 0, w, 0, ColorUtils.kelvinToColor(2700),
                ColorUtils.kelvinToColor(6500), Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), bar);
        // The mark is 8 px wide, centred on x: on a width of 400, ratio 0.25 puts it from 96 to
        // 104.
        float x = progress * getWidth();
        canvas.drawRect(x - 4, 2, x + 4, getHeight() - 2, mark);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only down and move report; lifting the finger reports nothing more.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            // A drag past either edge clamps, so x = -30 gives 0 and x = 450 on a width of 400
            // gives 1.
            setProgress(Math.max(0, Math.min(1, event.getX() / getWidth())));
            if (listener != null) {
                listener.onTemperatureChanged(progress);
            }
        }
        // Returning true for every event keeps the move events of the gesture coming.
        return true;
    }
}
