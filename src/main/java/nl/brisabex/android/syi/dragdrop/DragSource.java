package nl.brisabex.android.syi.dragdrop;

import android.view.View;

/**
 * Any view that can be dragged from.
 */
public interface DragSource {

    public boolean allowDrag(); // Whether a drag may be started from this view.

    /**
     * DragLayer also uses this value as the grid child index.
     */
    public int getUniqueId(); // The index of the view in the parent view (like).

    public void onDragStarted(); // Called after the drag has been started by the drag controller.

    /**
     * The view is the drop target; the flag is false when that target refused the drop.
     */
    public void onDropCompleted(View view, boolean isDropCompletedSuccess); // Called when the drag was dropped on a drop target.
}
