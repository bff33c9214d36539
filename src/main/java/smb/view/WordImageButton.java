package smb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button without art of its own: it shows its content description as its word, dark on
 * a light background and light on a dark one, shrunk to fit the button.
 */
public class WordImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float textSize;

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = 12 * getResources().getDisplayMetrics().scaledDensity;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        if (word == null)
            return;
        Drawable background = getBackground();
        int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE;
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        paint.setColor(luminance < 128 ? Color.WHITE : Color.BLACK);
        paint.setTextSize(textSize);
        float width = paint.measureText(word.toString());
        if (width > getWidth() - 4)
            paint.setTextSize(textSize * (getWidth() - 4) / width);
        canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
