/*
 * A WebView that reports scroll offsets to an optional listener and watches touches for flings,
 * but only while scrolled to the top; a downward fling there shows a hidden image button for 2.5
 * seconds. onScrollChanged keeps the vertical offset that onTouchEvent checks before feeding the
 * GestureDetector, and the detector's listener classifies the fling.
 */
package com.cyrino.chromecast.functions;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

public class CustomWebView extends WebView {
    private OnScrollChangedListener mOnScrollChangedCallback;
    private GestureDetector gestureDetector;
    /**
     * Latest vertical scroll offset from onScrollChanged; 0 means the page is at its top.
     */
    private int yScrollPosition=0;
    /**
     * Button shown by a downward fling. It stays null until setBinLayout is called, and until then
     * flings change nothing visible.
     */
    private ImageButton binImageButton;
    public interface OnScrollChangedListener {
        void onScrolled(int l, int t);
    }
    public CustomWebView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    public CustomWebView(Context context, AttributeSet attr) {
        super(context, attr);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    public CustomWebView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(mOnScrollChangedCallback!=null) {
            mOnScrollChangedCallback.onScrolled(l, t);
        }
        yScrollPosition=t;
    }
    public void setOnScrollChangedCallback(
            final OnScrollChangedListener mOnScrollChangedCallback) {
        this.mOnScrollChangedCallback = mOnScrollChangedCallback;
    }
    public void setBinLayout(ImageButton imageButton) {
        binImageButton = imageButton;
    }
    /**
     * As a field initialiser it is assigned before each constructor body runs, so all three
     * constructors can hand it to their GestureDetector.
     */
    GestureDetector.SimpleOnGestureListener simpleOnGestureListener=new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if(e1==null || e2==null) {
                return false;
            }
            // Distance is in pixels and velocity in pixels per second, and the larger axis of
            // movement decides the direction. Example: a drag from y=100 to y=500 with little
            // sideways motion at 800 px/s gives diffY 400 > 300 and calls showBinTemporarily.
            final int SWIPE_THRESHOLD = 300;
            final int SWIPE_VELOCITY_THRESHOLD = 300;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            showBinTemporarily();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
                // Returns true for any fling with both events present, even one below the
                // thresholds.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        private void showBinTemporarily() {
            // Acts only while the button is GONE, so repeated flings during the 2.5 seconds don't
            // queue extra hide timers.
            if(binImageButton!=null && binImageButton.getVisibility() == View.GONE) {
                binImageButton.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binImageButton.setVisibility(View.GONE);
                    }
                }, 2500);
            }
        }

        private void onSwipeUp() {

        }

        private void onSwipeLeft() {

        }

        private void onSwipeRight() {

        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures are detected only at the top of the page. The detector's result is ignored and
        // super still handles every event, so scrolling works as usual.
        if(yScrollPosition == 0) {
            gestureDetector.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }
}
