// Stand-in for android.support.v7.widget.Toolbar (appcompat-v7): a plain frame that holds the action bar's custom view.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class Toolbar extends FrameLayout {
    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the start and end insets of this bar and of the platform bar that holds it. */
    public void setContentInsetsAbsolute(int contentInsetLeft, int contentInsetRight) {
        setPaddingRelative(contentInsetLeft, getPaddingTop(), contentInsetRight, getPaddingBottom());
        if (getParent() instanceof android.widget.Toolbar) {
            ((android.widget.Toolbar) getParent()).setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
        }
    }
}
