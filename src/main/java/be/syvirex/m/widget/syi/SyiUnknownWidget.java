/*
 * Inflates a fixed layout in each constructor and takes no value, so it only displays what that
 * layout contains.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.R;

public class SyiUnknownWidget extends SyiWidget<Void> {

    public SyiUnknownWidget(Context context) {
        super(context);
        init();
    }

    public SyiUnknownWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyiUnknownWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SyiUnknownWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_syi_unknown, this);
    }

    @Override
    public void setValue(Void value) {
        // empty
    }
}
