package be.syvirex.m.activities;

import android.view.View;
import android.widget.ImageView;

import be.syvirex.m.R;

/**
 * View holder of one cell of the MultiselectGalleryActivity grid, kept as the cell's tag. It shows
 * the selection state: a selected picture shrinks a little and gets the selection overlay on top.
 */
public class GalleryItemViewCache {

    /** Scale of the thumbnail of a selected picture. */
    private static final float SELECTED_SCALE = 0.85f;
    private static final long ANIMATION_DURATION_MS = 150;

    final ImageView imageView;
    final View selectedOverlay;

    public GalleryItemViewCache(View cell) {
        imageView = (ImageView) cell.findViewById(R.id.galleryItemImage);
        selectedOverlay = cell.findViewById(R.id.galleryItemSelected);
    }

    /**
     * Shows the state at once, without animation. Used when a (recycled) cell is bound.
     */
    public void setSelected(boolean selected) {
        imageView.animate().cancel();
        selectedOverlay.animate().cancel();

        float scale = selected ? SELECTED_SCALE : 1f;
        imageView.setScaleX(scale);
        imageView.setScaleY(scale);
        selectedOverlay.setAlpha(1f);
        selectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Animates the cell to the given state: the overlay fades in or out while the thumbnail
     * shrinks or grows back.
     */
    public void animateSelected(final boolean selected) {
        float scale = selected ? SELECTED_SCALE : 1f;
        imageView.animate().cancel();
        imageView.animate().scaleX(scale).scaleY(scale).setDuration(ANIMATION_DURATION_MS);

        selectedOverlay.animate().cancel();
        if (selected) {
            if (selectedOverlay.getVisibility() != View.VISIBLE) {
                selectedOverlay.setAlpha(0f);
                selectedOverlay.setVisibility(View.VISIBLE);
            }
            selectedOverlay.animate().alpha(1f).setDuration(ANIMATION_DURATION_MS);
        } else if (selectedOverlay.getVisibility() == View.VISIBLE) {
            selectedOverlay.animate().alpha(0f).setDuration(ANIMATION_DURATION_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    selectedOverlay.setVisibility(View.GONE);
                    selectedOverlay.setAlpha(1f);
                }
            });
        }
    }
}
