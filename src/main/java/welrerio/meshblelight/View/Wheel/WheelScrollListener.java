package welrerio.meshblelight.View.Wheel;

/**
 * Told when a drag of the wheel begins and when the wheel has settled on an item.
 */
public interface WheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
