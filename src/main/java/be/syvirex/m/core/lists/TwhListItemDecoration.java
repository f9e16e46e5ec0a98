package be.syvirex.m.core.lists;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import be.syvirex.m.R;

import nl.brisabex.android.utils.Utils;

/**
 * Implementation of a {@link android.support.v7.widget.RecyclerView.ItemDecoration}
 * that draws a divider in between items.
 * NOTES:
 * <ul>
 * <li>This ItemDecoration assumes that if the item is the last one in the
 * recyclerView then it draws a shadow at the bottom of the list.</li>
 * </ul>
 */
public class TwhListItemDecoration extends RecyclerView.ItemDecoration {
    private final int marginAfterLastItemPx;
    private final Drawable shadow;
    private final Drawable divider;
    /**
     * These Rects are reused on every draw so that onDraw allocates nothing. Left and right are
     * set once per draw; top and bottom are overwritten for each child.
     */
    private Rect itemViewBounds = new Rect();
    private Rect drawableBounds = new Rect();

    /**
     * Constructor.
     *
     * @param context The activity or service context
     */
    public TwhListItemDecoration(Context context) {
        shadow = ResourcesCompat.getDrawable(context.getResources(), R.drawable.shadow_horizontal, context.getTheme());
        divider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.list_divider, context.getTheme());
        marginAfterLastItemPx = Utils.convertDpToPixelInt(24.0F);
    }

    /**
     * Draw any appropriate decorations into the Canvas supplied to the RecyclerView.
     * Any content drawn by this method will be drawn before the item views are drawn,
     * and will thus appear underneath the views.
     *
     * @param c      Canvas to draw into.
     * @param parent RecyclerView this ItemDecoration is drawing into
     * @param state  The current state of RecyclerView
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Saving and restoring the canvas keeps the clipRect below from affecting later drawing on
        // the same canvas.
        c.save();
        fillLeftRightBounds(parent, drawableBounds);

        // When the list clips to its padding, decorations are clipped the same way, so they never
        // draw over the padding area.
        if (parent.getClipToPadding()) {
            c.clipRect(drawableBounds.left,
                    parent.getPaddingTop(),
                    drawableBounds.right,
                    parent.getHeight() - parent.getPaddingBottom());
        }

        final int childCount = parent.getChildCount();
        final int lastItemInRecyclerViewPosition = state.getItemCount() - 1;
        for (int i = 0; i < childCount; i++) {
            final View itemView = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(itemView, itemViewBounds);
            // Only the child at the adapter's last position gets the shadow. While that item is
            // scrolled off screen, every visible child gets a divider.
            final boolean isLastItemInRecyclerView = parent.getChildAdapterPosition(itemView) == lastItemInRecyclerViewPosition;

            final Drawable drawable = getDrawable(parent, itemView, isLastItemInRecyclerView);
            if (isLastItemInRecyclerView) {
                fillTopBottomShadowBounds(itemView, drawableBounds);
            } else {
                fillTopBottomDividerBounds(itemView, drawableBounds);
            }
            drawable.setBounds(drawableBounds);
            drawable.draw(c);
        }
        c.restore();
    }

    @SuppressWarnings("UnusedParameters")
    protected Drawable getDrawable(RecyclerView parent, View itemView, boolean isLastItemInRecyclerView) {
        // Subclasses may return another drawable. Its bounds are still computed from the shadow's
        // or divider's intrinsic height.
        return isLastItemInRecyclerView ? shadow : divider;
    }

    // -- bounds helpers -------------------------------------------------------------------------

    private void fillLeftRightBounds(RecyclerView parent, Rect drawableBounds) {
        if (parent.getClipToPadding()) {
            drawableBounds.left = parent.getPaddingLeft();
            drawableBounds.right = parent.getWidth() - parent.getPaddingRight();
        } else {
            drawableBounds.left = 0;
            drawableBounds.right = parent.getWidth();
        }
    }

    private void fillTopBottomDividerBounds(View child, Rect drawableBounds) {
        // The divider fills the bottom offset reserved in getItemOffsets. It sits between the
        // item's bottom and its decorated bottom, shifted by translationY so it follows the item
        // during animations.
        drawableBounds.bottom = itemViewBounds.bottom + Math.round(ViewCompat.getTranslationY(child));
        drawableBounds.top = drawableBounds.bottom - divider.getIntrinsicHeight();
    }

    private void fillTopBottomShadowBounds(View child, Rect bounds) {
        // The decorated bottom includes the shadow height plus the margin. Subtracting the margin
        // puts the shadow directly under the item. For example, with item bottom 500, shadow
        // height 12 and a margin of 72 px, the decorated bottom is 584 and the shadow spans 500 to
        // 512.
        bounds.bottom = itemViewBounds.bottom - marginAfterLastItemPx + Math.round(ViewCompat.getTranslationY(child));
        bounds.top = bounds.bottom - shadow.getIntrinsicHeight();
    }

    /**
     * Retrieve any offsets for the given item. Each field of <code>outRect</code> specifies
     * the number of pixels that the item view should be inset by, similar to padding or margin.
     * The default implementation sets the bounds of outRect to 0 and returns.
     * <p/>
     * If this ItemDecoration does not affect the positioning of item views, it should set
     * all four fields of <code>outRect</code> (left, top, right, bottom) to zero
     * before returning.
     * <p/>
     * If you need to access Adapter for additional data, you can call
     * {@link RecyclerView#getChildAdapterPosition(View)} to get the adapter position of the
     * View.
     *
     * @param outRect Rect to receive the output.
     * @param view    The child view to decorate
     * @param parent  RecyclerView this ItemDecoration is decorating
     * @param state   The current state of RecyclerView.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int adapterPosition = parent.getChildAdapterPosition(view);
        if (adapterPosition == state.getItemCount() - 1) {
            // The last item reserves room for the shadow and the 24dp margin after it. onDraw
            // places the shadow from these same values.
            outRect.set(0, 0, 0, shadow.getIntrinsicHeight() + marginAfterLastItemPx);
        } else {
            // GONE items reserve no divider space, so hidden rows leave no gap.
            outRect.set(0, 0, 0, view.getVisibility() == View.GONE ? 0 : divider.getIntrinsicHeight());
        }
    }
}
