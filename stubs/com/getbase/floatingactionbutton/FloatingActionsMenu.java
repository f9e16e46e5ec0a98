/** Stand-in for the floating action button library (com.getbase), which no registry serves: only the members this app calls. */
package com.getbase.floatingactionbutton;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A main (add) button at the bottom with the other buttons stacked above it. Expanding shows the
 * buttons and draws their titles as labels to their left; collapsing hides them behind the main
 * button again.
 */
public class FloatingActionsMenu extends ViewGroup {

    private static final int ANIMATION_DURATION = 300;

    protected AddFloatingActionButton mAddButton;
    protected int mAddButtonColorNormal;
    protected int mAddButtonColorPressed;
    protected int mAddButtonSize;
    protected AnimatorSet mExpandAnimation;
    protected AnimatorSet mCollapseAnimation;
    protected int mButtonsCount;

    private boolean mExpanded;
    private OnFloatingActionsMenuUpdateListener mListener;
    private Paint mLabelPaint;
    private Paint mLabelBackground;
    private float mDensity;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The attrs argument is never read, unlike the library, which reads fab_addButtonColorNormal,
     * fab_addButtonSize, fab_expandDirection and the label attributes from it. Here the main
     * button keeps these fixed colours and size, and the menu always opens upwards.
     */
    protected void init(Context context, AttributeSet attrs) {
        mDensity = getResources().getDisplayMetrics().density;
        mAddButtonColorNormal = 0xFFFF4081;
        mAddButtonColorPressed = 0xFFC51162;
        mAddButtonSize = FloatingActionButton.SIZE_NORMAL;
        mExpandAnimation = new AnimatorSet().setDuration(ANIMATION_DURATION);
        mCollapseAnimation = new AnimatorSet().setDuration(ANIMATION_DURATION);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint.setColor(0xFFFFFFFF);
        mLabelPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        mLabelBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelBackground.setColor(0xB0000000);
        createAddButton(context);
    }

    protected void createAddButton(Context context) {
        mAddButton = new AddFloatingActionButton(context) {
            @Override
            protected void updateBackground() {
                mColorNormal = mAddButtonColorNormal;
                mColorPressed = mAddButtonColorPressed;
                super.updateBackground();
            }
        };
        // The library sets the id fab_expand_menu_button from its own resources. This stub can
        // only look that name up among the app's resources, so the main button gets no id when the
        // app does not define one.
        int id = context.getResources().getIdentifier("fab_expand_menu_button", "id", context.getPackageName());
        if (id != 0) {
            mAddButton.setId(id);
        }
        mAddButton.setSize(mAddButtonSize);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // The library rotates only the plus icon drawable through these 135 degrees, while this
        // stub animates the rotation of the whole button view.
        mExpandAnimation.play(ObjectAnimator.ofFloat(mAddButton, "rotation", 0f, 135f));
        mCollapseAnimation.play(ObjectAnimator.ofFloat(mAddButton, "rotation", 135f, 0f));
        addView(mAddButton, generateDefaultLayoutParams());
        mButtonsCount++;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Buttons declared in the layout come before the main button.
        bringChildToFront(mAddButton);
        mButtonsCount = getChildCount();
    }

    public FloatingActionButton getAddButton() {
        return mAddButton;
    }

    public void addButton(FloatingActionButton... buttons) {
        for (FloatingActionButton button : buttons) {
            addView(button, mButtonsCount - 1);
            mButtonsCount++;
        }
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    public void expand() {
        if (mExpanded) {
            return;
        }
        mExpanded = true;
        mCollapseAnimation.cancel();
        for (View button : buttons()) {
            button.animate().translationY(0f).alpha(1f).setDuration(ANIMATION_DURATION).start();
        }
        mExpandAnimation.start();
        invalidate();
        if (mListener != null) {
            mListener.onMenuExpanded();
        }
    }

    public void collapse() {
        collapse(false);
    }

    public void collapseImmediately() {
        collapse(true);
    }

    private void collapse(boolean immediately) {
        if (!mExpanded) {
            return;
        }
        mExpanded = false;
        int duration = immediately ? 0 : ANIMATION_DURATION;
        mExpandAnimation.cancel();
        for (View button : buttons()) {
            button.animate().translationY(collapsedOffset(button)).alpha(0f).setDuration(duration).start();
        }
        mCollapseAnimation.setDuration(duration);
        mCollapseAnimation.start();
        invalidate();
        if (mListener != null) {
            mListener.onMenuCollapsed();
        }
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener listener) {
        mListener = listener;
    }

    /** The visible buttons other than the main one. */
    private List<View> buttons() {
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mAddButton && child.getVisibility() != GONE) {
                buttons.add(child);
            }
        }
        return buttons;
    }

    private float collapsedOffset(View button) {
        return mAddButton.getTop() + mAddButton.getHeight() / 2f - button.getTop() - button.getHeight() / 2f;
    }

    private float spacing() {
        return 16 * mDensity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int width = mAddButton.getMeasuredWidth();
        int height = mAddButton.getMeasuredHeight();
        float labelWidth = 0;
        for (View button : buttons()) {
            width = Math.max(width, button.getMeasuredWidth());
            height += button.getMeasuredHeight() + spacing();
            String title = title(button);
            if (title != null) {
                labelWidth = Math.max(labelWidth, mLabelPaint.measureText(title) + 2 * 8 * mDensity + spacing());
            }
        }
        setMeasuredDimension(resolveSize(width + Math.round(labelWidth), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Buttons are centred on the main button's vertical axis at the right edge, stacked upwards.
        float centerX = (r - l) - mAddButton.getMeasuredWidth() / 2f;
        int bottom = b - t;
        bottom = place(mAddButton, centerX, bottom);
        List<View> buttons = buttons();
        for (int i = buttons.size() - 1; i >= 0; i--) {
            bottom = place(buttons.get(i), centerX, bottom - Math.round(spacing()));
        }
        if (!mExpanded) {
            for (View button : buttons) {
                button.setTranslationY(collapsedOffset(button));
                button.setAlpha(0f);
            }
        }
    }

    private static int place(View child, float centerX, int bottom) {
        int left = Math.round(centerX - child.getMeasuredWidth() / 2f);
        int top = bottom - child.getMeasuredHeight();
        child.layout(left, top, left + child.getMeasuredWidth(), bottom);
        return top;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mExpanded) {
            return;
        }
        // The library shows titles as TextView labels, only when fab_labelStyle is set, and routes
        // a tap on a label to its button. Here every non-null title is painted onto the canvas,
        // with no view behind it to receive a tap.
        float padding = 8 * mDensity;
        for (View button : buttons()) {
            String title = title(button);
            if (title == null) {
                continue;
            }
            float right = button.getLeft() - spacing();
            float left = right - mLabelPaint.measureText(title) - 2 * padding;
            float centerY = (button.getTop() + button.getBottom()) / 2f;
            float half = (mLabelPaint.descent() - mLabelPaint.ascent()) / 2f + padding / 2;
            canvas.drawRoundRect(new RectF(left, centerY - half, right, centerY + half), 2 * mDensity, 2 * mDensity, mLabelBackground);
            canvas.drawText(title, left + padding, centerY - (mLabelPaint.ascent() + mLabelPaint.descent()) / 2f, mLabelPaint);
        }
    }

    private static String title(View button) {
        return button instanceof FloatingActionButton ? ((FloatingActionButton) button).getTitle() : null;
    }

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }
}
