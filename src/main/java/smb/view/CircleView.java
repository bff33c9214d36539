/*
 * Draws a filled circle centred in the view whose radius is the level times half the smaller side;
 * setLevel stores the clamped level and colour and redraws.
 */
package smb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circle in the given colour whose radius follows a sound level 0..1.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevel(float level, int color) {
        // Levels outside 0..1 are clamped, e.g. 1.4 gives a full circle.
        this.level = Math.max(0, Math.min(1, level));
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200 by 100 view and level 0.5, maxRadius is 50 and the circle's radius 25.
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * level, paint);
    }
}
