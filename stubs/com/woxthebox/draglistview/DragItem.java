// Stand-in for DragListView's DragItem: the floating view that follows the finger while a row is dragged.
package com.woxthebox.draglistview;

import android.content.Context;
import android.view.View;

public class DragItem {
    private final View dragView;

    public DragItem(Context context, int layoutId) {
        dragView = View.inflate(context, layoutId, null);
    }

    /** Fills the floating view from the row that was picked up. */
    public void onBindDragView(View clickedView, View dragView) {
    }

    View getDragItemView() {
        return dragView;
    }
}
