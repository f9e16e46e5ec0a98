/*
 * SwipeRefreshLayout that reports each call to setRefreshing to one optional listener. The
 * listener is held in a field and replaced by each setExtendedRefreshListener call. It is invoked
 * after the parent has applied the new state, so it sees the view already updated.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class ObservableSwipeRefreshLayout extends SwipeRefreshLayout {

    private ExtendedRefreshListener extendedRefreshListener;

    public ObservableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ObservableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExtendedRefreshListener(ExtendedRefreshListener extendedRefreshListener) {
        this.extendedRefreshListener = extendedRefreshListener;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        super.setRefreshing(refreshing);

        // With no listener set, the call behaves exactly like the parent's.
        if (extendedRefreshListener != null) {
            extendedRefreshListener.onSetRefreshing(refreshing);
        }
    }

    public interface ExtendedRefreshListener {
        void onSetRefreshing(boolean refreshing);
    }
}
