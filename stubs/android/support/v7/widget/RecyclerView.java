// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7): a scrolling list that shows a view holder for every adapter item.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's RecyclerView, a ViewGroup that keeps views only for items on screen, this
 * stub is a ScrollView holding a view for every item in one vertical LinearLayout, so nothing is
 * recycled while scrolling.
 */
public class RecyclerView extends ScrollView {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private final LinearLayout list;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() { refresh(); }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) { refresh(); }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) { refresh(); }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) { refresh(); }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) { refresh(); }
    };
    private Adapter adapter;
    private LayoutManager layoutManager;
    private boolean refreshing;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.observers.remove(observer);
        }
        this.adapter = adapter;
        holders.clear();
        list.removeAllViews();
        if (adapter != null) {
            adapter.observers.add(observer);
        }
        refresh();
    }

    public Adapter getAdapter() { return adapter; }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        refresh();
    }

    public LayoutManager getLayoutManager() { return layoutManager; }

    /**
     * The hint is ignored in this stub.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Shows the items the adapter holds when the list is first shown, as the first layout pass does. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }

    /** The holder shown for the item at position, or null. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (ViewHolder holder : holders) {
            if (holder.position == position) {
                return holder;
            }
        }
        return null;
    }

    /** Binds a holder to every adapter item, reusing the holders already made where the view type matches. */
    @SuppressWarnings("unchecked")
    private void refresh() {
        // A notify made while binding is dropped here, where the library throws
        // IllegalStateException.
        if (refreshing) {
            return;
        }
        refreshing = true;
        try {
            // Each change notice rebinds every item at once inside the notify call, where the
            // library rebinds only the changed range in a later layout pass.
            int count = adapter == null || layoutManager == null ? 0 : adapter.getItemCount();
            List<ViewHolder> old = new ArrayList<>(holders);
            holders.clear();
            list.removeAllViews();
            for (ViewHolder holder : old) {
                holder.position = NO_POSITION;
            }
            for (int position = 0; position < count; position++) {
                int type = adapter.getItemViewType(position);
                ViewHolder holder = null;
                for (int i = 0; i < old.size(); i++) {
                    if (old.get(i).viewType == type) {
                        holder = old.remove(i);
                        break;
                    }
                }
                if (holder == null) {
                    holder = adapter.onCreateViewHolder(this, type);
                    holder.viewType = type;
                }
                holder.position = position;
                holder.itemId = adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
                holders.add(holder);
                list.addView(holder.itemView);
                adapter.onBindViewHolder(holder, position);
            }
        } finally {
            refreshing = false;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<AdapterDataObserver> observers = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) { return 0; }

        public long getItemId(int position) { return NO_ID; }

        /**
         * No check here; the library throws IllegalStateException while observers are registered.
         */
        public void setHasStableIds(boolean hasStableIds) { this.hasStableIds = hasStableIds; }

        public final boolean hasStableIds() { return hasStableIds; }

        /**
         * Null and duplicate observers are accepted here, where the library throws.
         */
        public void registerAdapterDataObserver(AdapterDataObserver observer) { observers.add(observer); }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) { observers.remove(observer); }

        public final void notifyDataSetChanged() {
            for (AdapterDataObserver o : new ArrayList<>(observers)) { o.onChanged(); }
        }

        public final void notifyItemChanged(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) { o.onItemRangeChanged(position, 1); }
        }

        public final void notifyItemInserted(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) { o.onItemRangeInserted(position, 1); }
        }

        public final void notifyItemRemoved(int position) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) { o.onItemRangeRemoved(position, 1); }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            for (AdapterDataObserver o : new ArrayList<>(observers)) { o.onItemRangeMoved(fromPosition, toPosition, 1); }
        }
    }

    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int positionStart, int itemCount) {
        }

        public void onItemRangeInserted(int positionStart, int itemCount) {
        }

        public void onItemRangeRemoved(int positionStart, int itemCount) {
        }

        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;
        long itemId = NO_ID;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() { return position; }

        public final long getItemId() { return itemId; }
    }

    public abstract static class LayoutManager {
    }
}
