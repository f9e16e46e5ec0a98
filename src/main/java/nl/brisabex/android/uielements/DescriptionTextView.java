package nl.brisabex.android.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The aim for this class is to not override layout on measure but on layout :D.
 * For now implementation will only hide the div if needed.
 * <p/>
 * The div will be completely hidden so that it takes no layout space.
 */
public class DescriptionTextView extends MpTextView {

    //needed data
    private View viewToHide;
    private int lines;

    public DescriptionTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DescriptionTextView(final Context context) {
        super(context);
    }

    public DescriptionTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // show the view only when the text has at least the given number of lines
        if (viewToHide != null) {
            // getLineCount reflects the text layout, so the check runs here in onLayout, before
            // children are laid out. A lines value of 0 or less always keeps the view visible.
            final boolean compoment = getLineCount() >= lines;
            viewToHide.setVisibility(compoment ? VISIBLE : GONE);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Set view will need to show onBigger or given lineCount.
     *
     * @param viewToHide
     * @param lines
     */
    public void showViewOnGivenNumberOfLines(final View viewToHide, final int lines) {
        // Takes effect on the next layout pass; this method does not request one itself.
        this.viewToHide = viewToHide;
        this.lines = lines;
    }

}
