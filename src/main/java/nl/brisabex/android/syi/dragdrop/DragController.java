package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * Class for initiating a drag within a view or across multiple Views.
 */
public class DragController {

    private static final boolean PROFILE_DRAWING_DURING_DRAG = false;

    private DragDropListener dragDropListener; // Optional listener notified about drag and drop events.

    private Context context;

    private DragView dragView; // The view that shows up at the drag location

    private DragLayer controlledLayer; // The layer we control for dragging

    private Object dragMetaData; // Drop Target specific meta data related to drag (e.g  fragment.tag or drawable id)

    private boolean dragging; // Do we drag a photo now

    private int dragSourceIndex; // Unique id from which the drag is started.

    private int lastDropTargetIndex; // Unique id from the drop target under the drag offset on the last move event
    // When nothing under the drag index then -1

    // Screen position of the last down event.
    private float motionDownX;
    private float motionDownY;

    private float touchOffsetX; // Where on the view is the initial move event
    private float touchOffsetY;

    private DisplayMetrics displayMetrics = new DisplayMetrics();

    private View moveTarget; // View that handles unhandled move events.

    /**
     * Shared by startDrag, drop and findDropTargetIndex, so each call overwrites it; read the
     * values before the next such call.
     */
    private final int[] tempCoordinates = new int[2]; // Reused coordinate buffer

    private Rect tempRect = new Rect(); // Reused rect for hit testing the drop targets.

    private IBinder windowToken; // The window token used as the parent for the DragView.

    public DragController(Context context, DragLayer controlledLayer) {
        this.context = context;
        this.controlledLayer = controlledLayer;
    }

    /**
     * Starts a drag.
     *
     * @param v             The view that is being dragged
     * @param source        An object representing where the drag originated
     * @param dragInfo      The data associated with the object that is being dragged
     * @return              true if drag is allowed, false otherwise.
     */
    public boolean startDrag(View v, DragSource source, Object dragInfo) {
        boolean result = false;

        if(source.allowDrag()) {
            Bitmap b = getViewBitmap(v);
            if (b != null) {
                // Find location of view on the screen
                int[] loc = tempCoordinates;
                v.getLocationOnScreen(loc);
                int screenX = loc[0];
                int screenY = loc[1];

                startDrag(b, screenX, screenY, 0, 0, b.getWidth(), b.getHeight(), source, dragInfo);
                b.recycle();

                dragSourceIndex = source.getUniqueId();
                // Starting at the source index makes the first move over the source's own cell an
                // onDragOver, not an onDragEnter.
                lastDropTargetIndex = dragSourceIndex;

                controlledLayer.setDeleteZoneVisibility(true);
                source.onDragStarted();
                if (dragDropListener != null) {
                    dragDropListener.onDragStart(dragSourceIndex, dragInfo);
                }
                result = true;
            }
        }
        return result;
    }

    public void startDrag(Bitmap b, int screenX, int screenY,
                          int textureLeft, int textureTop, int textureWidth, int textureHeight,
                          DragSource source, Object dragInfo) {
        // Offset of the touch point inside the dragged view, e.g. down at (300, 500) on a view at
        // (250, 420) gives (50, 80). motionDownX/Y must already hold the ACTION_DOWN recorded by
        // onInterceptTouchEvent.
        int registrationX = ((int) motionDownX) - screenX;
        int registrationY = ((int) motionDownY) - screenY;

        touchOffsetX = motionDownX - screenX;
        touchOffsetY = motionDownY - screenY;

        // This overload sets dragging without checking allowDrag; the View overload checks it
        // first.
        dragging = true;
        dragMetaData = dragInfo;

        dragView = new DragView(context, b, registrationX, registrationY, textureLeft, textureTop, textureWidth, textureHeight);
        dragView.show(windowToken, (int) motionDownX, (int) motionDownY);
    }

    /**
     * Snapshots the view through its drawing cache with a transparent background. Returns null
     * when no cache could be built, which makes startDrag return false.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);

        // Reset the drawing cache background color to fully transparent
        // for the duration of this operation
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        // A cache built with a non-transparent background is discarded, so the rebuild uses the
        // transparent color.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();

        Bitmap bitmap = null;
        if(cacheBitmap != null)
        {
            // Copied so the result stays usable after the drawing cache is destroyed below.
            bitmap = Bitmap.createBitmap(cacheBitmap);

            // Restore the view
            v.destroyDrawingCache();
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
        }

        return bitmap;
    }

    /**
     * Consumes key events while dragging.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While dragging, every key event is consumed; DragLayer passes it to super only when this
        // returns false.
        return dragging;
    }

    /**
     * Cancel a drag.
     */
    public void cancelDrag() {
        // The listener is notified before the drag view is removed.
        if (dragDropListener != null) {
            // we canceled the drag, notify listener with the unique Id of the source view.
            dragDropListener.onDragCancel(dragSourceIndex, dragMetaData);
        }

        endDrag();
    }

    /**
     * Calling this twice is harmless; on a failed drop it runs once through cancelDrag and again
     * from the caller.
     */
    private void endDrag() {
        if (dragging) {
            dragging = false;
        }

        if(dragView != null) {
            dragView.remove();
            dragView = null;
        }

        controlledLayer.setDeleteZoneVisibility(false);
    }

    /**
     * Called from the drag layer for every touch event before it reaches the children.
     *
     * The coordinates used are raw screen coordinates.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) { // Initial touch on the screen, full screen coordinates on the screen
            // Refreshing on each ACTION_DOWN keeps the clamp bounds current after a resume or
            // rotation.
            recordScreenSize(); // Ensure display metrics is always correct at begin of event at least (activity could be resumed).
        }

        // Clamped into [0, width-1], e.g. width 1080: rawX 1100 gives 1079 and -5 gives 0.
        final int screenX = clamp((int) ev.getRawX(), 0, displayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, displayMetrics.heightPixels);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                motionDownX = screenX;
                motionDownY = screenY;
                break;
            case MotionEvent.ACTION_UP:
                // fall-through
            case MotionEvent.ACTION_CANCEL:
                // A drop that finds no target leads the listener to get onDrop(-1) followed by
                // onDragCancel.
                if (dragging) {
                    // Drop at the current coordinates
                    if (!drop(screenX, screenY)) {
                        // no dropTarget accept this event, so cancel the drag
                        cancelDrag();
                    }
                }
                // Runs even when no drag is active, which hides the delete zone again.
                endDrag();
                break;
        }

        // Once a drag starts, this returns true so the rest of the gesture goes to onTouchEvent.
        return dragging;
    }

    /**
     * Sets the view that should handle move events.
     */
    void setMoveTarget(View view) {
        moveTarget = view;
    }

    public boolean dispatchUnhandledMove(View focused, int direction) {
        // Returns false when no move target is set.
        return moveTarget != null && moveTarget.dispatchUnhandledMove(focused, direction);
    }

    /**
     * Called from the drag layer for touch events; only handles them while dragging.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false outside a drag leaves the event unconsumed.
        if (!dragging) return false;

        final int action = ev.getAction();
        final int screenX = clamp((int) ev.getRawX(), 0, displayMetrics.widthPixels);
        final int screenY = clamp((int) ev.getRawY(), 0, displayMetrics.heightPixels);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Remember where the motion event started
                motionDownX = screenX;
                motionDownY = screenY;
                break;
            case MotionEvent.ACTION_MOVE:
                // If we are dragging we place the dragview on the new location for feedback.
                // And give the active droptarget feedback about our move event coordinate
                dragView.move((int) ev.getRawX(), (int) ev.getRawY());

                // Update which droptarget is active now that the finger moved
                int[] coordinates = tempCoordinates; // x,y relative to the drop target.
                int newDropTargetIndex = findDropTargetIndex(screenX, screenY, coordinates); // Find index of the drop target if any and set coordinates relative to that target
                DropTarget newDropTarget = controlledLayer.getDropTarget(newDropTargetIndex);
                // Null when the source index is not below the grid's child count.
                DragSource dragSource = controlledLayer.getDragSource(dragSourceIndex);

                // Same target as last time gives onDragOver. A new target gives onDragExit on the
                // old one, if any, then onDragEnter. Leaving all targets gives onDragExit only.
                // The listener hears enter and exit only for targets whose allowDrop() is true.
                if (newDropTarget != null) {
                    // we are over a dropTarget.
                    if(lastDropTargetIndex == newDropTargetIndex) {
                        // We where over this drop target.
                        // give it feedback about our new coordinate
                        newDropTarget.onDragOver(dragSource, coordinates[0], coordinates[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragMetaData);

                    } else {
                        // We where not over this drop target before.
                        // We where over an other DropTarget?
                        if(lastDropTargetIndex != -1) {
                            DropTarget oldDropTarget = controlledLayer.getDropTarget(lastDropTargetIndex); // Previous Drop target
                            oldDropTarget.onDragExit(dragSource, coordinates[0], coordinates[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragMetaData);
                            if(dragDropListener != null && oldDropTarget.allowDrop()) {
                                dragDropListener.onDropTargetExit(dragSourceIndex, oldDropTarget.getUniqueId(), dragMetaData); // We are no longer over an accepting drop target.
                            }
                        }

                        newDropTarget.onDragEnter(dragSource, coordinates[0], coordinates[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragMetaData);
                        if(dragDropListener != null && newDropTarget.allowDrop()) {
                            dragDropListener.onDropTargetEnter(dragSourceIndex, newDropTarget.getUniqueId(), dragMetaData); // We are over an accepting drop target now!
                        }
                    }

                } else if(lastDropTargetIndex != -1) {
                    // We are not over any DropTarget anymore, but we were prior this Update loop
                    DropTarget oldDropTarget = controlledLayer.getDropTarget(lastDropTargetIndex);
                    oldDropTarget.onDragExit(dragSource, coordinates[0], coordinates[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragMetaData);
                    if(dragDropListener != null && oldDropTarget.allowDrop()) {
                        dragDropListener.onDropTargetExit(dragSourceIndex, oldDropTarget.getUniqueId(), dragMetaData); // We are no longer over an accepting drop target.
                    }
                }
                // save where this loop located a DropTarget (or not)
                lastDropTargetIndex = newDropTargetIndex;

                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Drop at the current coordinates
                    if (!drop(screenX, screenY)) {
                        // no dropTarget accept this event, so cancel the drag
                        cancelDrag();
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel never tries a drop.
                cancelDrag();
                break;
        }
        // Consumes every event while dragging.
        return true;
    }

    /**
     * Drops the dragged item on the drop target under x,y, if any.
     */
    private boolean drop(float x, float y) {
        // Returns true whenever a target is under the point, even one that refuses the drop. Only
        // a miss returns false and makes the caller cancel.
        boolean success = false;

        final int[] coordinates = tempCoordinates;
        final int dropTargetIndex = findDropTargetIndex((int) x, (int) y, coordinates);
        if(dropTargetIndex != -1) {
            DropTarget dropTarget = controlledLayer.getDropTarget(dropTargetIndex);
            DragSource dragSource = controlledLayer.getDragSource(dragSourceIndex);

            if(dropTarget != null) {
                if(dropTarget.allowDrop()) {
                    dropTarget.onDrop(dragSource, coordinates[0], coordinates[1], (int) touchOffsetX, (int) touchOffsetY, dragView, dragMetaData);

                    // The cast requires every DropTarget to be a View.
                    dragSource.onDropCompleted((View) dropTarget, true);
                    success = true;
                } else {
                    dragSource.onDropCompleted((View) dropTarget, false);
                    success = true;
                }
            }
        }

        if (dragDropListener != null) {
            // Called even on a miss, with index -1.
            dragDropListener.onDrop(dropTargetIndex, dragMetaData);
        }

        return success;
    }

    /**
     * Returns id of the drop target under x,y, or -1 if no such target exist.
     */
    private int findDropTargetIndex(int x, int y, int[] dropCoordinates) {
        // Returns the first match in list order, so the delete zone, listed first, wins over grid
        // cells. On a hit, dropCoordinates holds the point relative to the target. Example: hit
        // rect (100,200)-(300,400), left/top (100,200), screen location (120,350) gives screen
        // rect (120,350)-(320,550). Point (150,400) then becomes (30,50).
        final Rect rect = tempRect;

        final List<DropTarget> dropTargets = controlledLayer.getDropTargets();
        for (final DropTarget dropTarget : dropTargets) {
            dropTarget.getHitRect(rect); // bounds relative to the parent
            dropTarget.getLocationOnScreen(dropCoordinates); // x,y relative to the screen

            // move the bounds to screen coordinates
            rect.offset(dropCoordinates[0] - dropTarget.getLeft(), dropCoordinates[1] - dropTarget.getTop());

            if (rect.contains(x, y)) {
                dropCoordinates[0] = x - dropCoordinates[0];
                dropCoordinates[1] = y - dropCoordinates[1];
                return dropTarget.getUniqueId();
            }
        }

        // The drag offset is outside the other drop zones.
        return -1;
    }

    private void recordScreenSize() {
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * The upper bound is exclusive: val >= max returns max - 1.
     */
    private static int clamp(int val, int min, int max) {
        if (val < min) {
            return min;
        } else if (val >= max) {
            return max - 1;
        } else {
            return val;
        }
    }

    /**
     * Passed to DragView.show; set it before a drag starts.
     */
    public void setWindowToken(IBinder token) {
        windowToken = token;
    }

    public void setDragDropListener(DragDropListener listener) {
        dragDropListener = listener;
    }
}
