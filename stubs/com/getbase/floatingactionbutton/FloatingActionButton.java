/** Stand-in for the floating action button library (com.getbase), which no registry serves: only the members this app calls. */
package com.getbase.floatingactionbutton;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** A round button: a plain oval background in the normal/pressed colours with the icon centred on it. */
public class FloatingActionButton extends ImageButton {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_MINI = 1;

    protected int mColorNormal = 0xFFFF4081;
    protected int mColorPressed = 0xFFC51162;
    private int mSize = SIZE_NORMAL;
    private int mIcon;
    private String mTitle;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The fab_ layout attributes (colours, size, icon, title) are not read here, unlike the
        // library, which takes them from attrs, so only the setters change these values.
        init();
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setScaleType(ScaleType.CENTER);
        setPadding(0, 0, 0, 0);
        updateBackground();
    }

    public void setSize(int size) {
        mSize = size;
        requestLayout();
    }

    public void setIcon(int icon) {
        mIcon = icon;
        updateBackground();
    }

    public void setTitle(String title) {
        mTitle = title;
        setContentDescription(title);
        if (getParent() instanceof FloatingActionsMenu) {
            ((FloatingActionsMenu) getParent()).requestLayout();
        }
    }

    String getTitle() {
        return mTitle;
    }

    public void setColorNormal(int color) {
        mColorNormal = color;
        updateBackground();
    }

    public void setColorPressed(int color) {
        mColorPressed = color;
        updateBackground();
    }

    /** The icon: the one set with setIcon, otherwise the image given in the layout (android:src). */
    protected Drawable getIconDrawable() {
        return mIcon != 0 ? getResources().getDrawable(mIcon) : getDrawable();
    }

    protected void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] {android.R.attr.state_pressed}, oval(mColorPressed));
        background.addState(new int[0], oval(mColorNormal));
        setBackground(background);
        setImageDrawable(getIconDrawable());
    }

    private static Drawable oval(int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(color);
        return drawable;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The library adds the shadow radius on both sides to this size, but this stub draws no
        // shadow, so the button measures exactly 56 or 40 dp.
        int size = Math.round((mSize == SIZE_MINI ? 40 : 56) * getResources().getDisplayMetrics().density);
        setMeasuredDimension(size, size);
    }
}
