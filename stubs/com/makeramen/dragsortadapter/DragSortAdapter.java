/** Stand-in for the drag-to-reorder adapter library (com.makeramen.dragsortadapter), which no registry serves: only the members this app calls. */
package com.makeramen.dragsortadapter;

import android.content.ClipData;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * A RecyclerView adapter whose items can be dragged onto another item: the item is followed by id
 * while it is dragged, and on the drop move(from, to) is called with the item's position and the
 * position of the item under the drop point.
 */
public abstract class DragSortAdapter<VH extends DragSortAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final RecyclerView mRecyclerView;
    private long mDraggingId = RecyclerView.NO_ID;

    public DragSortAdapter(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        setHasStableIds(true);
        recyclerView.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                if (event.getLocalState() != DragSortAdapter.this) {
                    return false;
                }
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    drop(event.getX(), event.getY());
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    mDraggingId = RecyclerView.NO_ID;
                    notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    /** The id of the item being dragged, or RecyclerView.NO_ID. */
    public long getDraggingId() {
        return mDraggingId;
    }

    public abstract int getPositionForId(long id);

    public abstract boolean move(int fromPosition, int toPosition);

    private void startDrag(ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        View.DragShadowBuilder shadow = holder.getShadowBuilder(holder.itemView, holder.mTouchPoint);
        if (holder.itemView.startDrag(ClipData.newPlainText("", ""), shadow, this, 0)) {
            mDraggingId = getItemId(position);
            notifyItemChanged(position);
        }
    }

    private void drop(float x, float y) {
        View target = mRecyclerView.findChildViewUnder(x, y);
        if (target == null || mDraggingId == RecyclerView.NO_ID) {
            return;
        }
        int from = getPositionForId(mDraggingId);
        int to = mRecyclerView.getChildAdapterPosition(target);
        if (to != RecyclerView.NO_POSITION && from != to) {
            move(from, to);
        }
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        private final DragSortAdapter<?> mAdapter;
        private final Point mTouchPoint = new Point();

        public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
            super(itemView);
            mAdapter = adapter;
            // Remembers where the item was touched, so the shadow is held at that point.
            itemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    mTouchPoint.set((int) event.getX(), (int) event.getY());
                    return false;
                }
            });
        }

        public final void startDrag() {
            mAdapter.startDrag(this);
        }

        public View.DragShadowBuilder getShadowBuilder(View itemView, Point touchPoint) {
            return new NoForegroundShadowBuilder(itemView, touchPoint);
        }
    }
}
