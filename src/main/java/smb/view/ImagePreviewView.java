/*
 * Draws a white outline and a crosshair at the centre, sized to the camera preview once
 * setPreviewSize has given its size.
 */
package smb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The frame over the camera preview: takes the preview's size and marks its centre, the pixel
 * whose colour is picked.
 */
public class ImagePreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int previewWidth;
    private int previewHeight;

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    /**
     * requestLayout makes onMeasure run again with the new size.
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before setPreviewSize both sizes are 0, so the view measures 0 unless its layout gives
        // an exact size; an exact size always wins over the preview size.
        setMeasuredDimension(resolveSize(previewWidth, widthMeasureSpec), resolveSize(previewHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // For a 640 by 480 view r is 48, and each crosshair arm reaches 96 pixels from the centre.
        float r = Math.min(getWidth(), getHeight()) / 10f;
        // Inset by 1 so the 3-pixel stroke, which is centred on the edge, is not mostly cut off.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx - 2 * r, cy, cx + 2 * r, cy, paint);
        canvas.drawLine(cx, cy - 2 * r, cx, cy + 2 * r, paint);
    }
}
