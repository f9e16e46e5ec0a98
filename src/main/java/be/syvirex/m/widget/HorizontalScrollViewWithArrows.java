/*
 * A frame around a horizontal scroll view, with left and right arrow views that slide in and out
 * to show whether there is more content on either side. The constructors inflate the layout.
 * onFinishInflate finds the children and registers this frame as the scroll view's listener. Every
 * scroll then re-evaluates both arrows against the scroll position, the screen width and the width
 * of the scrollable container. Callers add their items to getScrollableContainer. Boolean flags
 * track each arrow's state, so an animation starts only when that state changes.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class HorizontalScrollViewWithArrows extends FrameLayout implements ObservableHorizontalScrollView.OnScrollListener {

    /**
     * Duration shared by all four arrow slide animations.
     */
    public static final int ANIMATION_DURATION_MS = 125;

    /**
     * The scroll position to show or hide the arrows.
     */
    public static final int SCROLL_THRESHOLD_PX = 48;

    /**
     * -1 means not yet read; the first call to getScreenWidthPx fills and caches it.
     */
    private int screenWidthPx = -1;

    private View leftArrowView;
    private View rightArrowView;

    private ObservableHorizontalScrollView scrollView;
    private ViewGroup scrollableContainerView;

    /**
     * Initial state matches the views: the left arrow is moved off to the left in onFinishInflate,
     * and the right arrow starts in place.
     */
    private boolean leftArrowVisible = false;
    private boolean rightArrowVisible = true;

    public HorizontalScrollViewWithArrows(Context context) {
        super(context);
        init();
    }

    public HorizontalScrollViewWithArrows(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalScrollViewWithArrows(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HorizontalScrollViewWithArrows(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.horizontal_scroll_view_with_arrows, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.leftArrowView = findViewById(R.id.left_arrow);
        this.rightArrowView = findViewById(R.id.right_arrow);
        this.scrollView = (ObservableHorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        this.scrollableContainerView = (ViewGroup) findViewById(R.id.scrollable_container);

        // Needs scrollView resolved just above; from here on each scroll calls onScrollChanged,
        // which ignores the deltas and reads the current scroll position.
        this.scrollView.addOnScrollChangedListener(this);

        // hide during first run, because it doesn't know yet the arrows size
        int iconWidth = getResources().getDrawable(R.drawable.ic_navigation_to_left).getIntrinsicWidth();
        leftArrowView.setTranslationX(-iconWidth);
    }

    public ViewGroup getScrollableContainer() {
        return this.scrollableContainerView;
    }

    private void hideLeftArrow() {
        if (leftArrowVisible) {
            // Slides the left arrow out to the left by its own measured width.
            leftArrowView.animate() //
                         .translationX(-leftArrowView.getWidth()) //
                         .setDuration(ANIMATION_DURATION_MS) //
                         .start();
            leftArrowVisible = false;
        }
    }

    private void showLeftArrow() {
        if (!leftArrowVisible) {
            leftArrowView.animate() //
                         .translationX(0) //
                         .setDuration(ANIMATION_DURATION_MS) //
                         .start();
            leftArrowVisible = true;
        }
    }

    private void hideRightArrow() {
        if (rightArrowVisible) {
            rightArrowView.animate() //
                          .translationX(leftArrowView.getWidth()) //
                          .setDuration(ANIMATION_DURATION_MS) //
                          .start();
            rightArrowVisible = false;
        }
    }

    private void showRightArrow() {
        if (!rightArrowVisible) {
            rightArrowView.animate() //
                          .translationX(0) //
                          .setDuration(ANIMATION_DURATION_MS) //
                          .start();
            rightArrowVisible = true;
        }
    }

    @Override
    public void onScrollChanged(int deltaX, int deltaY) {
        updateArrowViews();
    }

    private void updateArrowViews() {
        final int scrollX = scrollView.getScrollX();

        // The left arrow appears once the content is scrolled more than 48 px from its start.
        if (scrollX > SCROLL_THRESHOLD_PX) {
            showLeftArrow();
        } else {
            hideLeftArrow();
        }
        // The visible right edge is taken as scrollX plus the screen width, not this view's width.
        // Example: container 2000 and screen 1080; scrollX 900 gives 1980, above 1952, so the
        // right arrow hides, while scrollX 800 gives 1880, so it shows.
        if (scrollX + getScreenWidthPx() > scrollableContainerView.getWidth() - SCROLL_THRESHOLD_PX) {
            hideRightArrow();
        } else {
            showRightArrow();
        }
    }

    private int getScreenWidthPx() {
        if (screenWidthPx == -1) {
            // Read once from the device info; the screen width is not read again afterwards.
            screenWidthPx = MpApplication.getDeviceInfo().screenWidthPx(getContext());
        }
        return screenWidthPx;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Update the arrows with a delay, after the restored scroll position has been applied.
        super.dispatchRestoreInstanceState(container);
        MpApplication.runInUiThread(new Runnable() {
            @Override
            public void run() {
                updateArrowViews();
            }
        }, 100);
    }
}
