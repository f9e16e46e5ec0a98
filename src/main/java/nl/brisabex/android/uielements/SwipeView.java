package nl.brisabex.android.uielements;

/**
 * A view handling horizontal swipes inside a {@link SwipeViewAwareScrollView}.
 */
public interface SwipeView {

	/**
	 * @return true while the swipe view handles the gesture, so the scroll view must not intercept it
	 */
	boolean parentSchouldNotIntercept();

}
