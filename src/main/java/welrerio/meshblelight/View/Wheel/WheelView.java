/*
 * Draws a vertical wheel of adapter rows and turns it by touch. A fractional position says which
 * item sits in the middle band: onDraw places every item relative to it, onTouchEvent moves it
 * during a drag, and on release setCurrentItem rounds it and animates to a whole item. Rows come
 * from the adapter's getView and are cached by index in rows, which setViewAdapter clears.
 * Listeners hear a drag's start on its first move, and its end on release or cancel, just after
 * the settling animation has been started.
 */
package welrerio.meshblelight.View.Wheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A vertical wheel of rows from an adapter; the row in the middle band is the current item.
 * Dragging turns the wheel, one row per row height; on release it settles on the nearest row.
 */
public class WheelView extends View {
    private final ArrayList<WheelScrollListener> scrollingListeners = new ArrayList<>();
    /**
     * Row views keyed by item index and handed back to adapter.getView for reuse, so each index
     * keeps its own view between draws.
     */
    private final SparseArray<View> rows = new SparseArray<>();
    private final Paint line = new Paint();
    private ListAdapter adapter;
    /**
     * Rows that fit in the height; it also fixes the middle band at row visibleItems / 2, so 5
     * puts the band at row 2.
     */
    private int visibleItems = 5;
    /**
     * Set only by setCurrentItem, so during a drag it keeps the old item until release.
     */
    private int currentItem;
    /**
     * The item shown in the middle band, fractional while the wheel turns.
     */
    private float position;
    /**
     * The finger's y at the previous event, so each move adds only the distance covered since
     * then.
     */
    private float lastY;
    /**
     * True from a drag's first move until release or cancel; a tap with no move never sets it, so
     * listeners are not told of it.
     */
    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        line.setColor(Color.GRAY);
        line.setStrokeWidth(2);
    }

    /**
     * The count must be at least 1, because rowHeight divides the height by it; changing it moves
     * both the row height and the middle band.
     */
    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setViewAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        rows.clear();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * currentItem changes at once, so getCurrentItem returns the new index while the animation is
     * still running. The animated path runs position from its present value to index and redraws
     * on each frame. The index is not clamped here.
     */
    public void setCurrentItem(int index, boolean animated) {
        currentItem = index;
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofFloat(position, index);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    position = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            position = index;
            invalidate();
        }
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Example: 250 px high with 5 visible gives 50. The floor of 1 keeps the division in
     * onTouchEvent defined before layout, when the height is still 0.
     */
    private int rowHeight() {
        return Math.max(1, getHeight() / visibleItems);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int rowHeight = rowHeight();
        // Integer division comes first, so both 5 and 4 visible rows put the band's top at 2 ×
        // rowHeight.
        float middleTop = (visibleItems / 2) * rowHeight;
        for (int i = 0; i < count(); i++) {
            // Example: rowHeight 50, middleTop 100, position 2.5, item 3 → top 100 + 0.5 × 50 =
            // 125.
            float top = middleTop + (i - position) * rowHeight;
            // Skips rows lying wholly above or below the view; a row that is partly visible is
            // still drawn.
            if (top <= -rowHeight || top >= getHeight()) {
                continue;
            }
            View row = adapter.getView(i, rows.get(i), null);
            rows.put(i, row);
            // The row belongs to no view hierarchy, so it is measured and laid out at the exact
            // row size before each draw.
            row.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            row.layout(0, 0, getWidth(), rowHeight);
            canvas.save();
            canvas.translate(0, top);
            row.draw(canvas);
            canvas.restore();
        }
        // The two lines frame the middle band, from middleTop to one row height below it.
        canvas.drawLine(0, middleTop, getWidth(), middleTop, line);
        canvas.drawLine(0, middleTop + rowHeight, getWidth(), middleTop + rowHeight, line);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingStarted(this);
                    }
                }
                // moving the finger up brings later items into the middle
                position += (lastY - event.getY()) / rowHeight();
                // Keeps position between the first and last item. With no items, min gives -1 and
                // max then lifts it to 0.
                position = Math.max(0, Math.min(count() - 1, position));
                lastY = event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    // Math.round rounds halves up: 2.5 settles on 3 and 2.4 on 2.
                    setCurrentItem(Math.round(position), true);
                    for (WheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(this);
                    }
                }
                break;
        }
        // Every event is claimed, so the view receives the whole gesture through to release.
        return true;
    }
}
