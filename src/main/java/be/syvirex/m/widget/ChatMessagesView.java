/*
 * A ListView that can jump to a newly loaded page of chat history.
 * setShowEndOfNewHistoryPageWhenItComes records the current item count, and on the next data
 * change the selection moves to the index equal to the number of items added. It also declines
 * touch-down events while the list is empty.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ChatMessagesView extends ListView {

    private boolean showEndOfNewHistoryPageWhenItComes = false;
    private int itemsCount;

    public ChatMessagesView(Context context) {
        super(context);
    }

    public ChatMessagesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessagesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ChatMessagesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setShowEndOfNewHistoryPageWhenItComes(boolean showEndOfNewHistoryPageWhenItComes) {
        this.showEndOfNewHistoryPageWhenItComes = showEndOfNewHistoryPageWhenItComes;
        this.itemsCount = getCount();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on ACTION_DOWN when there are no items means the list does not consume
        // the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && getCount() == 0) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        // Example: 20 items when the flag was set and a page of 15 added at the top gives 35, so
        // selection 15 puts the previous first message at the top, with the new page's last item
        // just above it; a shrinking list gives a negative difference, which is clamped to 0.
        int numberOfAddedItems = getCount() - itemsCount;
        if (showEndOfNewHistoryPageWhenItComes) {
            setSelection(Math.max(numberOfAddedItems, 0));
            // One-shot: later data changes leave the selection alone until the flag is set again.
            showEndOfNewHistoryPageWhenItComes = false;
        }
    }


}
