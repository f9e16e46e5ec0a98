package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;

import be.syvirex.m.R;

import java.util.ArrayList;

/**
 * A ViewGroup that coordinates dragging across its descendants.
 *
 * It holds the photoGrid and the delete zone, which act as drop targets.
 */
public class DragLayer extends FrameLayout {

    /**
     * Must be set before the layer gets key or touch events; every override dereferences it.
     */
    private DragController dragController;
    private DeleteZone deleteZone; // The delete zone, or null if not present.
    private GridView photoGrid;	// The photoGrid where the thumbnails are added to

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        dragController = controller;
    }

    /**
     * Let the DragController handle key events if it is dragging something.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return dragController.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /*
    * Intercept any touch events while the user is dragging and put the logic into
    * the DragController's onInterceptTouchEvent method. Otherwise let the event pass through as usual.
    */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragController.onInterceptTouchEvent(ev);
    }

    /*
     * Pass the touch events to the dragController class via onTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return dragController.onTouchEvent(ev);
    }

    /*
     * Pass the move events to the dragController class via dispatchUnhandledMove.
     */
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        return dragController.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Droptargets are the views like the photoGrid cells that we want to drop our dragged view on.
     *
     * @return the list of view that accept drag.
     */
    public ArrayList<DropTarget> getDropTargets() {
        ArrayList<DropTarget> result = new ArrayList<DropTarget>();

        // Added first so its area is hit-tested before any grid cell.
        if(getDeleteZone() != null) {
            result.add(getDeleteZone());
        }

        if(getPhotoGrid() != null) {
            // Only attached GridView children count, not every adapter item, and each must
            // implement DropTarget.
            int numVisibleChildren = getPhotoGrid().getChildCount();
            for(int x=0; x<numVisibleChildren; x++) {
                DropTarget view = (DropTarget) getPhotoGrid().getChildAt(x);
                result.add(view);
            }
        }

        return result;
    }

    /**
     * Gets the photoGrid only lazily.
     */
    private GridView getPhotoGrid() {
        if(photoGrid == null) {
            photoGrid = (GridView) findViewById(R.id.photoGrid);
        }
        return photoGrid;
    }

    private DeleteZone getDeleteZone() {
        if(deleteZone == null) {
            deleteZone = (DeleteZone) findViewById(R.id.deleteArea);
            if(deleteZone != null && getPhotoGrid() != null) {
                // Its id equals the grid child count at first lookup, e.g. 12 cells give id 12.
                // getDropTarget maps every id at or above the child count to the delete zone.
                deleteZone.setUniqueId(getPhotoGrid().getChildCount()); // We set the unique id to the last new index
            }
        }
        return deleteZone;
    }

    public void setDeleteZoneVisibility(boolean show) {
    }

    public DragSource getDragSource(int dragSourceIndex) {
        // An index below the child count maps to that grid cell; anything else gives null.
        return dragSourceIndex < photoGrid.getChildCount() ? (DragSource) photoGrid.getChildAt(dragSourceIndex) : null;
    }

    public DropTarget getDropTarget(int dropIndex) {
        // -1 gives null, an index below the child count gives that grid cell, and any other index
        // gives the delete zone.
        return dropIndex != -1 ? dropIndex < photoGrid.getChildCount() ? (DropTarget) photoGrid.getChildAt(dropIndex) : deleteZone : null;
    }
}
