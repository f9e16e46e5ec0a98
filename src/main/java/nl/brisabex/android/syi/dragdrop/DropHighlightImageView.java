package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A picture that accepts drops and shows, by a tint of the given colour, that a drag hovers over
 * it (the delete zone and the photo grid's frames).
 */
abstract class DropHighlightImageView extends ImageView implements DropTarget {

    private final int highlightColorId;

    DropHighlightImageView(Context context, AttributeSet attrs, int defStyle, int highlightColorId) {
        super(context, attrs, defStyle);
        this.highlightColorId = highlightColorId;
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
            setColorFilter(getResources().getColor(highlightColorId), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }
}
