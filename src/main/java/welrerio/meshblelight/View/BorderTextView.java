package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView with a grey border, so a colour preview stays visible on any background.
 */
public class BorderTextView extends TextView {
    private final Paint border = new Paint();

    public BorderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2);
        border.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, border);
    }
}
