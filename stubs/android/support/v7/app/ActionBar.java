// Stand-in for android.support.v7.app.ActionBar (appcompat-v7): hands each call on to the platform android.app.ActionBar.
package android.support.v7.app;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

public class ActionBar {
    final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) { bar.setDisplayHomeAsUpEnabled(enabled); }

    public void setHomeButtonEnabled(boolean enabled) { bar.setHomeButtonEnabled(enabled); }

    public void setDisplayShowCustomEnabled(boolean enabled) { bar.setDisplayShowCustomEnabled(enabled); }

    public void setDisplayShowHomeEnabled(boolean enabled) { bar.setDisplayShowHomeEnabled(enabled); }

    public void setDisplayShowTitleEnabled(boolean enabled) { bar.setDisplayShowTitleEnabled(enabled); }

    public void setDisplayUseLogoEnabled(boolean enabled) { bar.setDisplayUseLogoEnabled(enabled); }

    public void setTitle(CharSequence title) { bar.setTitle(title); }

    public void setElevation(float elevation) { bar.setElevation(elevation); }

    public void hide() { bar.hide(); }

    /** As in appcompat, the custom view sits in a Toolbar: here a Toolbar holder placed as the platform custom view. */
    public void setCustomView(View view, LayoutParams layoutParams) {
        Toolbar holder = new Toolbar(view.getContext());
        holder.addView(view, new FrameLayout.LayoutParams(layoutParams.width, layoutParams.height, layoutParams.gravity));
        bar.setCustomView(holder, layoutParams);
    }

    /**
     * Extends the platform LayoutParams, whereas the library's class extends
     * ViewGroup.MarginLayoutParams.
     */
    public static class LayoutParams extends android.app.ActionBar.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
