/*
 * Forwards each scroll change of a horizontal scroll view to its registered listeners as the
 * distance moved since the previous position, not as the new position.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * HorizontalScrollView that tells its listeners by how much it has scrolled.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollListener {
        void onScrollChanged(int deltaX, int deltaY);
    }

    private final List<OnScrollListener> listeners = new ArrayList<>();

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Duplicates are not checked, so a listener that is added twice is called twice.
     */
    public void addOnScrollChangedListener(OnScrollListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Listeners run after the superclass has handled the change, in the order they were added;
        // a scroll from x 100 to x 130 passes deltaX 30.
        for (OnScrollListener listener : listeners) {
            listener.onScrollChanged(x - oldX, y - oldY);
        }
    }
}
