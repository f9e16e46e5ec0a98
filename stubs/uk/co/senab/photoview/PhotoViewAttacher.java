/** Stand-in for the PhotoView library (uk.co.senab.photoview), whose served versions lack what this app calls: only the members this app calls. */
package uk.co.senab.photoview;

/** Holds the zoom listener type; the zooming itself is done by PhotoView. */
public final class PhotoViewAttacher {

    private PhotoViewAttacher() {
    }

    public interface OnZoomChangedListener {

        /** The new scale; 1 means not zoomed. */
        void onZoomChanged(float scale);
    }
}
