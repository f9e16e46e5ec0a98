/*
 * Insets each RecyclerView item by a fixed pixel amount on left and right, and adds the same gap
 * above only the first item and below only the last. A single item gets both.
 */
package be.syvirex.m.fragments;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PaddingInsideRecyclerViewDecoration extends RecyclerView.ItemDecoration {

    private final int paddingPx;

    public PaddingInsideRecyclerViewDecoration(int paddingPx) {
        this.paddingPx = paddingPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The layout position is used to tell the first item from the last.
        int position = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewLayoutPosition();

        outRect.left = paddingPx;
        outRect.right = paddingPx;
        outRect.top = position == 0 ? paddingPx : 0;
        outRect.bottom = position == parent.getAdapter().getItemCount() - 1 ? paddingPx : 0;
    }
}
