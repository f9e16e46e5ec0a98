package nl.brisabex.android.syi.dragdrop;

import android.graphics.Rect;

/**
 * Interface defining an area that can receive a drag.
 */
public interface DropTarget {

    /**
     * When false, a drop still lands: the source gets onDropCompleted(false), and listener enter
     * and exit calls are skipped.
     */
    public boolean allowDrop(); // Ability to stop certain views from receiving the drag.

    public int getUniqueId(); // The index of the view in the parent view (like).

    /**
     * x and y are relative to the target's top-left; the offsets give the touch point inside the
     * dragged view.
     */
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * These four mirror View methods; DragController combines them to map the hit rect to screen
     * coordinates.
     */
    public int getLeft();

    public int getTop();

    public void getHitRect(Rect outRect);

    public void getLocationOnScreen(int[] loc);
}
