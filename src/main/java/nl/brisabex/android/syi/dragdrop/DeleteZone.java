package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import be.syvirex.m.R;

/**
 * The area a picture is dragged onto to delete it. The delete itself is done by the
 * DragDropListener, which hears the drop on this zone's unique id; the zone only shows, by a red
 * tint, that a drop here deletes.
 */
public class DeleteZone extends ImageView implements DropTarget {

    private int uniqueId = -1; // Set by DragLayer to one past the last grid cell.

    public DeleteZone(Context context) {
        super(context);
    }

    public DeleteZone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public int getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean allowDrop() {
        return true;
    }

    @Override
    public void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        setHighlighted(false);
    }

    @Override
    public void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        setHighlighted(true);
    }

    @Override
    public void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // The highlight set on enter stays until exit or drop.
    }

    @Override
    public void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        setHighlighted(false);
    }

    private void setHighlighted(boolean highlighted) {
        if (highlighted) {
            setColorFilter(getResources().getColor(R.color.syi_delete_zone_drop_highlight), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
