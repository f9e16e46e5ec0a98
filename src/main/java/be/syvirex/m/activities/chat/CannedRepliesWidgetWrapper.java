/*
 * Wires three fixed reply buttons to the first three entries of the `canned_replies` string array
 * and reports taps to an optional listener with the reply's index and text. Each button's tag
 * holds its array index, which `onClick` uses to look the text up again. It also checks whether a
 * given text is one of the replies, and shows the panel with a short pop-in animation or hides it
 * at once.
 */
package be.syvirex.m.activities.chat;

import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import be.syvirex.m.R;

public class CannedRepliesWidgetWrapper implements View.OnClickListener {
    private String[] repliesText;
    private OnCannedReplyClickListener onCannedReplyClickListener;
    private View rootView;

    CannedRepliesWidgetWrapper(View rootView) {
        this.rootView = rootView;

        // The array must hold at least three entries, or the third `initCannedReplyView` call
        // throws `ArrayIndexOutOfBoundsException`.
        repliesText = rootView.getResources().getStringArray(R.array.canned_replies);
        initCannedReplyView(rootView, R.id.canned_reply_1, 0);
        initCannedReplyView(rootView, R.id.canned_reply_2, 1);
        initCannedReplyView(rootView, R.id.canned_reply_3, 2);
    }

    private void initCannedReplyView(View rootView, int cannedReplyViewId, int replyTextIndex) {
        TextView cannedReplyView = (TextView) rootView.findViewById(cannedReplyViewId);
        cannedReplyView.setText(repliesText[replyTextIndex]);
        cannedReplyView.setTag(replyTextIndex);
        cannedReplyView.setOnClickListener(this);
    }

    void setOnCannedReplyClickListener(OnCannedReplyClickListener onCannedReplyClickListener) {
        this.onCannedReplyClickListener = onCannedReplyClickListener;
    }

    @Override
    public void onClick(View v) {
        // Taps before a listener is set are ignored.
        if (onCannedReplyClickListener != null) {
            Integer replyIndex = (Integer) v.getTag();
            String text = repliesText[replyIndex];
            onCannedReplyClickListener.onCannedReplyClick(replyIndex, text);
        }
    }

    String getCannedReplyText(int replyIndex) {
        return repliesText[replyIndex];
    }

    /**
     * This searches the whole array, not just the three shown entries, and returns false for a
     * null `replyText`, since `String.equals(null)` is false.
     */
    boolean isOneOfCannedReplies(String replyText) {
        boolean result = false;
        for (String text : repliesText) {
            if (text.equals(replyText)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * The panel starts at 95% scale and fully transparent, then grows to full size and opacity
     * over 150 ms, with a slight overshoot past full size before it settles.
     */
    void show() {
        rootView.setVisibility(View.VISIBLE);
        rootView.setScaleX(0.95f);
        rootView.setScaleY(0.95f);
        rootView.setAlpha(0f);
        rootView.animate()
                .setDuration(150)
                .setInterpolator(new OvershootInterpolator(1.4f))
                .scaleX(1f)
                .scaleY(1f)
                .alpha(1f)
                .start();
    }

    void hide() {
        rootView.setVisibility(View.GONE);
    }

    public interface OnCannedReplyClickListener {
        void onCannedReplyClick(int position, String text);
    }
}
