package smb.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base of the popups: inflates their content layout and hands out the content view and the
 * context. Each popup makes and shows its own window.
 */
public class BasePopup {
    private final Context context;
    private View contentView;

    public BasePopup(Context context) {
        this.context = context;
    }

    public void setContentLayout(int layoutResId) {
        contentView = LayoutInflater.from(context).inflate(layoutResId, null);
    }

    public View getContentView() {
        return contentView;
    }

    public Context getContext() {
        return context;
    }
}
