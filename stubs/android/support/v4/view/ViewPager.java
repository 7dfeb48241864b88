// Stand-in for android.support.v4.view.ViewPager (support-core-ui): shows the adapter's current page and moves between pages on setCurrentItem or a sideways fling.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private final GestureDetector flingDetector;
    private PagerAdapter adapter;
    private int currentItem;
    private int shownPosition = -1;
    private Object shownPage;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getId() == NO_ID) {
            setId(generateViewId());
        }
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                // A fling moves one page, with no drag or scroll animation, unlike the library,
                // where the pages follow the finger.
                setCurrentItem(velocityX < 0 ? currentItem + 1 : currentItem - 1);
                return true;
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            removeShownPage();
            this.adapter.pager = null;
        }
        this.adapter = adapter;
        currentItem = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate(false);
        }
    }

    public PagerAdapter getAdapter() { return adapter; }

    public int getCurrentItem() { return currentItem; }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * smoothScroll is ignored, and the page switches at once.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }
        int target = Math.max(0, Math.min(item, adapter.getCount() - 1));
        boolean changed = target != currentItem;
        currentItem = target;
        populate(false);
        if (changed) {
            for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
                listener.onPageSelected(target);
                listener.onPageScrolled(target, 0f, 0);
                listener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) { listeners.add(listener); }

    public void removeOnPageChangeListener(OnPageChangeListener listener) { listeners.remove(listener); }

    /** Shows the page at currentItem, building it anew when asked or when another page is shown. */
    void populate(boolean rebuild) {
        int count = adapter == null ? 0 : adapter.getCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        // notifyDataSetChanged rebuilds the current page outright, whereas the library asks
        // getItemPosition which pages to keep.
        if (!rebuild && shownPage != null && shownPosition == currentItem) {
            return;
        }
        // Only the current page exists here; the library also builds the neighbouring pages up to
        // its offscreen limit.
        removeShownPage();
        if (count > 0) {
            shownPage = adapter.instantiateItem(this, currentItem);
            shownPosition = currentItem;
        }
    }

    private void removeShownPage() {
        if (shownPage != null) {
            adapter.destroyItem(this, shownPosition, shownPage);
            shownPage = null;
            shownPosition = -1;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        flingDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        flingDetector.onTouchEvent(ev);
        return true;
    }

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }
}
