package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.R;

/**
 * The area a picture is dragged onto to delete it. The delete itself is done by the
 * DragDropListener, which hears the drop on this zone's unique id; the zone only shows, by a red
 * tint, that a drop here deletes.
 */
public class DeleteZone extends DropHighlightImageView {

    private int uniqueId = -1; // Set by DragLayer to one past the last grid cell.

    public DeleteZone(Context context) {
        this(context, null);
    }

    public DeleteZone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteZone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, R.color.syi_delete_zone_drop_highlight);
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public int getUniqueId() {
        return uniqueId;
    }
}
