/*
 * Passes each scroll change of a vertical scroll view to its listeners as the new absolute
 * position, and makes the view's vertical scroll offset readable from outside.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView that tells its listeners where it has scrolled to.
 */
public class ObservableScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrollChanged(int x, int y);
	}

	private final List<OnScrollListener> listeners = new ArrayList<>();

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addOnScrollChangedListener(OnScrollListener listener) {
		listeners.add(listener);
	}

	/**
	 * computeVerticalScrollOffset is protected in View, so this public method exposes it to
	 * callers.
	 */
	public int getVerticalScrollOffset() {
		return computeVerticalScrollOffset();
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		for (OnScrollListener listener : listeners) {
			listener.onScrollChanged(x, y);
		}
	}
}
