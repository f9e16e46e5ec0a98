/*
 * Shows a bar of up to two buttons, left and right, each wrapped in its own layout that receives
 * the click listener, with a divider between them. Callers pick a side with LEFT_BUTTON or
 * RIGHT_BUTTON, and getButton and getLayout map that constant to the inner button or its wrapping
 * layout. setButton fills in the icon, text and listener and makes the side visible. Every
 * visibility change made through setButtonVisible recomputes the divider. One side at a time can
 * host a custom layout in place of its button, tracked by hasExtraView and extraViewButton.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import be.syvirex.m.R;

/**
 * With <code>ButtonBarWidget</code> you can easily show 1 or 2 buttons.
 * You can define button properties like icon, text etc.
 */
public class ButtonBarWidget extends LinearLayout {

    /**
     * Side selectors taken by every per-button method; getButton and getLayout throw
     * IllegalArgumentException for any other value.
     */
    public static final int LEFT_BUTTON = 1;
    public static final int RIGHT_BUTTON = 2;

    private ViewGroup leftLayout;
    private ViewGroup rightLayout;

    private Button leftButton;
    private Button rightButton;

    private View dividerView;

    /**
     * True while a custom view is inflated into one side's layout; extraViewButton records which
     * side, so a later setCustomView can remove it first.
     */
    private boolean hasExtraView = false;
    private int extraViewButton;

    public ButtonBarWidget(Context context) {
        super(context);
        init();
    }

    public ButtonBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ButtonBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is inflated straight into this view. Its child views are looked up right
        // after inflating.
        inflate(getContext(), R.layout.widget_button_bar, this);
        this.leftLayout = (ViewGroup) findViewById(R.id.left_layout);
        this.rightLayout = (ViewGroup) findViewById(R.id.right_layout);
        this.leftButton = (Button) findViewById(R.id.left_button);
        this.rightButton = (Button) findViewById(R.id.right_button);
        this.dividerView = findViewById(R.id.divider);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once inflation from XML has finished and repeats the id lookups done in init, so
        // the fields are set again from the views now in the hierarchy.
        this.leftLayout = (ViewGroup) findViewById(R.id.left_layout);
        this.rightLayout = (ViewGroup) findViewById(R.id.right_layout);
        this.leftButton = (Button) findViewById(R.id.left_button);
        this.rightButton = (Button) findViewById(R.id.right_button);
        this.dividerView = findViewById(R.id.divider);
    }

    public void setButton(int button, int icon, String text, OnClickListener listener) {
        Button buttonObj = getButton(button);

        // The icon goes before the text, sized to its intrinsic bounds; an icon of 0 leaves that
        // position without a drawable.
        buttonObj.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        buttonObj.setText(text);
        // The listener goes on the wrapping layout rather than the Button, so taps anywhere in
        // that side's layout reach it.
        getLayout(button).setOnClickListener(listener);
        setButtonVisible(button, true);
    }

    public void setButton(int button, int icon, int text, OnClickListener listener) {
        setButton(button, icon, getResources().getString(text), listener);
    }

    public void setButtonVisible(int button, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden side takes no space in the bar and
        // showDividerIfNeeded counts it as hidden.
        getLayout(button).setVisibility(visible ? VISIBLE : GONE);
        showDividerIfNeeded();
    }

    public void setButtonEnabled(int button, boolean enabled) {
        // Both the layout and the button change state, but isButtonEnabled reads only the button.
        getLayout(button).setEnabled(enabled);
        getButton(button).setEnabled(enabled);
    }

    public boolean isButtonEnabled(int button) {
        return getButton(button).isEnabled();
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    public Button getButton(int button) {
        Button buttonObj;

        if (button == LEFT_BUTTON) {
            buttonObj = this.leftButton;
        } else if (button == RIGHT_BUTTON) {
            buttonObj = this.rightButton;
        } else {
            throw new IllegalArgumentException("Button not found");
        }

        return buttonObj;
    }

    public void setCustomView(int button, int layout) {
        // Only one custom view is kept: an existing one is removed from the side holding it before
        // the new one is added, even when that is the other side.
        if (this.hasExtraView) {
            removeCustomView(this.extraViewButton);
        }
        // The layout stops taking clicks and the button becomes INVISIBLE rather than GONE, so it
        // keeps its space while the inflated layout is appended as the layout's last child.
        getLayout(button).setClickable(false);
        getButton(button).setVisibility(INVISIBLE);
        LayoutInflater.from(getContext()).inflate(layout, getLayout(button));
        this.extraViewButton = button;
        this.hasExtraView = true;
    }

    public void removeCustomView(int button) {
        if (this.hasExtraView) {
            ViewGroup layout = getLayout(button);
            // Removes the layout's last child, which is where setCustomView's inflate appended the
            // custom view; nothing happens when no custom view is shown.
            layout.removeViewAt(layout.getChildCount() - 1);
            getLayout(button).setClickable(true);
            getButton(button).setVisibility(VISIBLE);
            this.hasExtraView = false;
        }
    }

    public boolean showsCustomView() {
        return this.hasExtraView;
    }

    private ViewGroup getLayout(int button) {
        ViewGroup layout;

        if (button == LEFT_BUTTON) {
            layout = this.leftLayout;
        } else if (button == RIGHT_BUTTON) {
            layout = this.rightLayout;
        } else {
            throw new IllegalArgumentException("Layout not found");
        }

        return layout;
    }

    private void showDividerIfNeeded() {
        boolean leftButtonIsVisible = getLayout(LEFT_BUTTON).getVisibility() != GONE;
        boolean rightButtonIsVisible = getLayout(RIGHT_BUTTON).getVisibility() != GONE;

        // The divider shows only when neither side is GONE; for example, left visible and right
        // GONE give no divider, while an INVISIBLE side still counts as visible.
        boolean dividerIsVisible = leftButtonIsVisible & rightButtonIsVisible;

        this.dividerView.setVisibility(dividerIsVisible ? VISIBLE : GONE);
    }
}
