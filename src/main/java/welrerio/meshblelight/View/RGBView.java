/*
 * Fills a circle with the given colour and strokes a grey rim on the same circle; setRGB and
 * setColor both replace the fill and redraw.
 */
package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the colour being sent as a round swatch with a grey rim.
 */
public class RGBView extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The swatch shows black until a colour is set.
        fill.setColor(Color.BLACK);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(3);
        rim.setColor(Color.GRAY);
    }

    public void setRGB(int r, int g, int b) {
        // Color.rgb makes the colour fully opaque.
        setColor(Color.rgb(r, g, b));
    }

    public void setColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Taking 2 px off the radius keeps the 3 px rim, centred on the circle's edge, inside the
        // view.
        float radius = Math.min(getWidth(), getHeight()) / 2f - 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, rim);
    }
}
