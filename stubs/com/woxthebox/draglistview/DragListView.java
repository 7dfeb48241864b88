// Stand-in for DragListView: a list (over the RecyclerView stand-in) whose rows can be dragged to a new position
// while drag is enabled; the adapter's list is reordered and the listener told where the row went.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The list never scrolls during a drag in this stub, unlike the library, which scrolls it when the
 * dragged row nears the top or bottom edge; on a drop this stub hides the floating view at once
 * and tells the listener straight away, while the library first animates the view back into the
 * row's place.
 */
public class DragListView extends FrameLayout {

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public abstract static class DragListListenerAdapter implements DragListListener {
        @Override
        public void onItemDragStarted(int position) {
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
        }
    }

    private final RecyclerView recyclerView;
    private DragItemAdapter<?, ?> adapter;
    private DragItem dragItem;
    private DragListListener listener;
    private boolean dragEnabled = true;
    private boolean canDragHorizontally = true;
    private boolean dragging;
    private int fromPosition;
    private int currentPosition;
    private float touchOffsetX;
    private float touchOffsetY;

    public DragListView(Context context) {
        this(context, null);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        this.adapter = adapter;
        adapter.dragListView = this;
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        recyclerView.setLayoutManager(layout);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        this.canDragHorizontally = canDragHorizontally;
    }

    public void setCustomDragItem(DragItem dragItem) {
        if (this.dragItem != null) {
            removeView(this.dragItem.getDragItemView());
        }
        this.dragItem = dragItem;
        View view = dragItem.getDragItemView();
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragListListener(DragListListener listener) {
        this.listener = listener;
    }

    /** Picks up the holder's row; the touch point is in screen coordinates (negative: the row's middle). */
    boolean startDrag(DragItemAdapter.ViewHolder holder, float rawX, float rawY) {
        if (!dragEnabled || dragging || holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return false;
        }
        int[] own = new int[2];
        int[] row = new int[2];
        getLocationOnScreen(own);
        holder.itemView.getLocationOnScreen(row);
        touchOffsetX = rawX < 0 ? 0 : rawX - row[0];
        touchOffsetY = rawY < 0 ? holder.itemView.getHeight() / 2f : rawY - row[1];
        dragging = true;
        fromPosition = holder.getAdapterPosition();
        currentPosition = fromPosition;
        View view = dragItem.getDragItemView();
        dragItem.onBindDragView(holder.itemView, view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = holder.itemView.getWidth();
        params.height = holder.itemView.getHeight();
        view.setLayoutParams(params);
        view.setTranslationX(row[0] - own[0]);
        view.setTranslationY(row[1] - own[1]);
        view.setVisibility(VISIBLE);
        adapter.dragItemId = holder.mItemId;
        holder.itemView.setVisibility(INVISIBLE);
        if (listener != null) {
            listener.onItemDragStarted(fromPosition);
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragging || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                View view = dragItem.getDragItemView();
                view.setTranslationY(event.getY() - touchOffsetY);
                if (canDragHorizontally) {
                    view.setTranslationX(event.getX() - touchOffsetX);
                }
                int target = positionAt(event.getY());
                if (target != RecyclerView.NO_POSITION && target != currentPosition) {
                    adapter.changeItemPosition(currentPosition, target);
                    currentPosition = target;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                dragItem.getDragItemView().setVisibility(GONE);
                adapter.dragItemId = RecyclerView.NO_ID;
                if (listener != null) {
                    listener.onItemDragEnded(fromPosition, currentPosition);
                }
                // Rebound after the listener has moved the items its rows are drawn from.
                adapter.notifyDataSetChanged();
                break;
        }
        return true;
    }

    /** The adapter position of the row under y (in this view's coordinates), or NO_POSITION. */
    private int positionAt(float y) {
        int[] own = new int[2];
        int[] row = new int[2];
        getLocationOnScreen(own);
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.itemView.getLocationOnScreen(row);
                float top = row[1] - own[1];
                if (y >= top && y < top + holder.itemView.getHeight()) {
                    return position;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
