// Stand-in for DragListView's DragItemAdapter: a RecyclerView adapter over a list of items with stable ids,
// whose rows report clicks and long clicks and start a drag from their handle.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * When a drag moves an item, this stub reorders the list and then redraws every row with
 * notifyDataSetChanged, unlike the library, which reports only that one move with notifyItemMoved.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;
    DragListView dragListView;
    long dragItemId = RecyclerView.NO_ID;

    public DragItemAdapter() {
        setHasStableIds(true);
    }

    /** Shows the given list; a drag moves items within this same list. */
    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    /** A stable id of the item at position. */
    public abstract long getUniqueItemId(int position);

    @Override
    public final long getItemId(int position) {
        return getUniqueItemId(position);
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.adapter = this;
        holder.mItemId = getItemId(position);
        holder.itemView.setVisibility(dragItemId != RecyclerView.NO_ID && dragItemId == holder.mItemId ? View.INVISIBLE : View.VISIBLE);
    }

    void changeItemPosition(int fromPosition, int toPosition) {
        if (mItemList != null && fromPosition != toPosition) {
            mItemList.add(toPosition, mItemList.remove(fromPosition));
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mGrabView;
        public long mItemId;
        DragItemAdapter<?, ?> adapter;

        public ViewHolder(final View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            mGrabView = itemView.findViewById(handleResId);
            if (dragOnLongPress) {
                mGrabView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return startDrag(-1, -1);
                    }
                });
            } else {
                mGrabView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        return event.getActionMasked() == MotionEvent.ACTION_DOWN && startDrag(event.getRawX(), event.getRawY());
                    }
                });
            }
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClicked(view);
                }
            });
            if (itemView != mGrabView) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return onItemLongClicked(view);
                    }
                });
            }
        }

        private boolean startDrag(float rawX, float rawY) {
            return adapter != null && adapter.dragListView != null && adapter.dragListView.startDrag(this, rawX, rawY);
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
