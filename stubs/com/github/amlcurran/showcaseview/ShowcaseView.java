/** Stand-in for the ShowcaseView library (com.github.amlcurran), whose served versions lack what this app calls: only the members this app calls. */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

/**
 * A dimmed overlay over the whole activity with a ring around the target, a title, a text and a
 * button. It takes every touch: a tap on the ring calls onShowcaseClick, any other tap
 * onOutsideShowcaseClick.
 */
public class ShowcaseView extends RelativeLayout {

    private final float mRadius;
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Button mButton;
    private Target mTarget;
    private OnShowcaseClickListener mClickListener;
    private OnShowcaseEventListener mEventListener;
    private boolean mShowing;

    private ShowcaseView(Context context, CharSequence title, CharSequence text) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 48 * density;
        mRingPaint.setColor(0x66FFFFFF);
        setWillNotDraw(false);
        setBackgroundColor(0xCC000000);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(24 * density);
        texts.setPadding(padding, padding * 3, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTextSize(22);
        titleView.setText(title);
        TextView textView = new TextView(context);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(16);
        textView.setText(text);
        texts.addView(titleView);
        texts.addView(textView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mButton = new Button(context);
        mButton.setText(android.R.string.ok);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(padding, padding, padding, padding);
        addView(mButton, buttonParams);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** Fades the overlay out, then removes it from its parent; the event listener hears both steps. */
    public void hide() {
        if (!mShowing) {
            return;
        }
        mShowing = false;
        if (mEventListener != null) {
            mEventListener.onShowcaseViewHide(this);
        }
        animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
                if (mEventListener != null) {
                    mEventListener.onShowcaseViewDidHide(ShowcaseView.this);
                }
                if (getParent() instanceof ViewGroup) {
                    ((ViewGroup) getParent()).removeView(ShowcaseView.this);
                }
            }
        }).start();
    }

    public void setButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        mButton.setLayoutParams(layoutParams);
    }

    /** The target centre in this view's coordinates, or null without a target. */
    private Point targetPoint() {
        if (mTarget == null) {
            return null;
        }
        Point point = mTarget.getPoint();
        int[] location = new int[2];
        getLocationOnScreen(location);
        point.offset(-location[0], -location[1]);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Point point = targetPoint();
        if (point != null) {
            canvas.drawCircle(point.x, point.y, mRadius, mRingPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mClickListener != null) {
            Point point = targetPoint();
            if (point != null && Math.hypot(event.getX() - point.x, event.getY() - point.y) <= mRadius) {
                mClickListener.onShowcaseClick();
            } else {
                mClickListener.onOutsideShowcaseClick();
            }
        }
        return true;
    }

    public interface OnShowcaseClickListener {

        void onShowcaseClick();

        void onOutsideShowcaseClick();
    }

    public static class Builder {

        private final Activity mActivity;
        private Target mTarget;
        private CharSequence mTitle;
        private CharSequence mText;
        private int mStyle;
        private View.OnClickListener mOnClickListener;
        private OnShowcaseClickListener mShowcaseClickListener;
        private OnShowcaseEventListener mEventListener;

        public Builder(Activity activity, boolean useNewStyle) {
            // The useNewStyle argument is ignored in this stub, which always draws the same
            // translucent ring; in the ShowcaseView library it picks between the newer and the
            // legacy way of drawing the showcase.
            mActivity = activity;
        }

        public Builder setTarget(Target target) {
            mTarget = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mText = text;
            return this;
        }

        /** A theme overlay applied to the overlay's views. */
        public Builder setStyle(int style) {
            mStyle = style;
            return this;
        }

        /** Called when the overlay's button is pressed. */
        public Builder setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
            return this;
        }

        public Builder setOnShowcaseClickListener(OnShowcaseClickListener listener) {
            mShowcaseClickListener = listener;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            mEventListener = listener;
            return this;
        }

        /** Adds the overlay on top of the activity's decor view and shows it. */
        public ShowcaseView build() {
            Context context = mStyle != 0 ? new ContextThemeWrapper(mActivity, mStyle) : mActivity;
            ShowcaseView view = new ShowcaseView(context, mTitle, mText);
            view.mTarget = mTarget;
            view.mClickListener = mShowcaseClickListener;
            view.mEventListener = mEventListener;
            view.mButton.setOnClickListener(mOnClickListener);
            ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
            decor.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            view.mShowing = true;
            if (mEventListener != null) {
                mEventListener.onShowcaseViewShow(view);
            }
            return view;
        }
    }
}
