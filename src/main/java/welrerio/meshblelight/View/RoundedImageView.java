/*
 * Clips the image's drawing to a rounded rectangle built anew on each draw from the current size.
 */
package welrerio.meshblelight.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is cut to a rectangle with round corners.
 */
public class RoundedImageView extends ImageView {
    private final Path clip = new Path();
    private final RectF rect = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The corner radius is a fifth of the shorter side: a 100 by 50 view gets 10 px corners.
        float radius = Math.min(getWidth(), getHeight()) / 5f;
        rect.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        // Restoring removes the clip again before the canvas is used for anything else.
        canvas.restore();
    }
}
