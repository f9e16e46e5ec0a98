package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.view.View;

import be.syvirex.m.R;

/**
 * One square cell of the photo grid. It can be dragged when it shows a picture, and it accepts
 * drops; while a drag hovers over it, its picture is tinted.
 *
 * SyiPhotoGridAdapter keeps the loaded path in the tag; a null tag means the frame shows no
 * picture.
 */
public class PhotoFrame extends DropHighlightImageView implements DragSource {

    private int frameIndex; // Position of this frame in the grid, also its unique id.

    public PhotoFrame(Context context, int frameIndex) {
        super(context, null, 0, R.color.syi_photo_frame_drop_highlight);
        this.frameIndex = frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * @return true when no picture is loaded into this frame
     */
    public boolean isEmpty() {
        return getTag() == null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The grid sets the column width; the frame is as high as it is wide.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    /**
     * DragSource
     */

    @Override
    public boolean allowDrag() {
        return !isEmpty();
    }

    @Override
    public int getUniqueId() {
        return frameIndex;
    }

    @Override
    public void onDragStarted() {
        // The data model swaps the dragged picture for a placeholder, which redraws this frame.
    }

    @Override
    public void onDropCompleted(View view, boolean isDropCompletedSuccess) {
        // The data model holds the new order, so nothing is left to do here.
    }
}
