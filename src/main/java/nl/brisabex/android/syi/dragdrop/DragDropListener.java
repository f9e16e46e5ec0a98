package nl.brisabex.android.syi.dragdrop;

/**
 * Callbacks for drag and drop events.
 */
public interface DragDropListener {
    // Called when a drag is started from this drag source having the corresponding unique id
    public void onDragStart(int sourceUniqueId, Object dragInfo);

    // Called when the dragging is ended on the drop target (touch up)
    public void onDrop(int dropTargetUniqueId, Object dragInfo);

    // Called when the dragging started on the source was cancelled.
    public void onDragCancel(int sourceUniqueId, Object dragInfo);

    // Called when the touch event starts over the drop target.
    public void onDropTargetEnter(int sourceUniqueId, int dropUniqueId, Object dragInfo);

    // Called when the touch event leaves the drop target.
    public void onDropTargetExit(int sourceUniqueId, int dropUniqueId, Object dragInfo);

}
