/*
 * A ScrollView that stops intercepting touch events while a linked SwipeView asks its parent not
 * to, so those events stay with the SwipeView. With no SwipeView set, it behaves like a plain
 * ScrollView.
 */
package nl.brisabex.android.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SwipeViewAwareScrollView extends ScrollView {

	
	public SwipeViewAwareScrollView(Context context) {
		super(context);
	}
	
	public SwipeViewAwareScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeViewAwareScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	

	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
		boolean intercept = false;
		
		// When the SwipeView asks parents not to intercept, super is skipped and false is
		// returned, so the event continues to the child views.
		if ((swipeView == null) || (!swipeView.parentSchouldNotIntercept())) {
			intercept = super.onInterceptTouchEvent(ev);
		}
		
		return intercept;
	} 
	

	
	private SwipeView swipeView;
	
	// ----------------------------------------------------------------------
	// | SwipeView
	// ----------------------------------------------------------------------

	public void setSwipeView(SwipeView swipeView) {
		this.swipeView = swipeView;
	}

	public SwipeView getSwipeView() {
		return swipeView;
	}
	
}
