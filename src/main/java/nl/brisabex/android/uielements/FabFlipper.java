/*
 * Shows or hides a floating action button by flipping between an invisible 1x1 placeholder and the
 * inflated FAB, driven by scroll offsets passed to onVerticalScroll. After inflation the
 * placeholder is inserted at index 0, which moves the FAB child to index 1. Switches slide in and
 * out by the FAB height plus a bottom margin. While the view is disabled every child switch is
 * ignored. The last scroll offset and the displayed child survive recreation through a custom
 * BaseSavedState.
 */
package nl.brisabex.android.uielements;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class FabFlipper extends FixedViewFlipper {
    public static final int CHILD_EMPTY_VIEW = 0;
    public static final int CHILD_FAB = 1;
    /**
     * The offset at which the last show or hide decision was made; it changes only when the
     * threshold is crossed.
     */
    private int currentVerticalOffset = 0;
    private int scrollThresholdPx;

    public FabFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FabFlipper(Context context) {
        super(context);
        init();
    }

    private void init() {
        // Threshold of 8 density-independent pixels, e.g. density 2.0 gives 16 px after rounding.
        final float minPixelScrollHysteresis = MpApplication.getDeviceInfo().screenDensity(getContext()) * 8;
        scrollThresholdPx = Math.round(minPixelScrollHysteresis);

        setupAnimation();
    }

    private void insertEmptyView() {
        // Add invisible view with desired dimensions
        final ViewGroup.LayoutParams fabLayoutParams = new ViewGroup.LayoutParams(1,1);
        final View emptyView = new View(getContext());
        emptyView.setLayoutParams(fabLayoutParams);
        // Inserting at index 0 pushes the child from XML to index 1, which is what CHILD_FAB
        // refers to.
        addView(emptyView, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after super.onFinishInflate so the inflated FAB already exists and the placeholder
        // lands in front of it.
        insertEmptyView();
        // The empty view is inserted as first child, so the fab starts hidden
        setDisplayedChild(CHILD_EMPTY_VIEW);
        setupAnimation();
    }

    public void showFab() {
        if(!isFabShown()) {
            setDisplayedChild(CHILD_FAB);
        }
    }

    public void hideFab() {
        if(isFabShown()) {
            setDisplayedChild(CHILD_EMPTY_VIEW);
        }
    }

    /**
     * showFab, hideFab and state restore all pass through here, so none of them switch anything
     * while the view is disabled.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        //Prevent the display of the fab when disabled
        if(isEnabled()){
            super.setDisplayedChild(whichChild);
        }
    }

    public boolean isFabShown() {
        return getDisplayedChild() == CHILD_FAB;
    }

    private void setupAnimation() {
        final float heightFab = getResources().getDimension(R.dimen.fab_size_normal);
        final float bottomMargin = getResources().getDimension(R.dimen.margin_big);
        // Sliding by FAB height plus margin moves the button fully out of its resting position
        // before it disappears.
        final float shownPositionY = heightFab + bottomMargin;

        final TranslateAnimation inAnimation = new TranslateAnimation(0, 0,  Math.round(shownPositionY), 0);
        final TranslateAnimation outAnimation = new TranslateAnimation(0, 0, 0, Math.round(shownPositionY));
        inAnimation.setDuration(200);
        outAnimation.setDuration(200);
        // Showing accelerates in and hiding decelerates out, each over 200 ms.
        inAnimation.setInterpolator(new AccelerateInterpolator());
        outAnimation.setInterpolator(new DecelerateInterpolator());
        setInAnimation(inAnimation);
        setOutAnimation(outAnimation);
    }

    public void onVerticalScroll(int newVerticalOffset) {
        // Distance is measured from the last decision point, so small moves add up: from 0, an
        // offset of 10 does nothing with a 16 px threshold, but 20 gives 20 and triggers a switch,
        // making 20 the new baseline.
        final int scrolledDistancePx = newVerticalOffset - currentVerticalOffset;

        // Wait until certain amount of pixels is scrolled, before showing/hiding FAB
        if(Math.abs(scrolledDistancePx) >= scrollThresholdPx) {
            // A growing offset counts as scrolling up and hides the FAB; a shrinking one shows it.
            final boolean scrollingUp = currentVerticalOffset < newVerticalOffset;
            this.currentVerticalOffset = newVerticalOffset;

            if(scrollingUp) {
                hideFab();
            } else {
                showFab();
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final FabFlipperState fabFlipperState = new FabFlipperState(superState);

        fabFlipperState.currentScrollOffset = currentVerticalOffset;
        fabFlipperState.displayedChild = getDisplayedChild();

        return fabFlipperState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(state instanceof FabFlipperState) {
            final FabFlipperState fabFlipperState = (FabFlipperState) state;

            super.onRestoreInstanceState(fabFlipperState.getSuperState());
            currentVerticalOffset = fabFlipperState.currentScrollOffset;
            // The restored child goes through setDisplayedChild, so it is not applied while the
            // view is disabled.
            setDisplayedChild(fabFlipperState.displayedChild);
        } else {
            // State of any other type is passed to the superclass unchanged.
            super.onRestoreInstanceState(state);
        }
    }

    private static class FabFlipperState extends View.BaseSavedState {
        int currentScrollOffset;
        int displayedChild;

        private FabFlipperState(Parcelable superState) {
            super(superState);
        }

        private FabFlipperState(Parcel source) {
            super(source);
            // Fields are read in the same order writeToParcel writes them, offset first then
            // child, after the superclass state.
            currentScrollOffset = source.readInt();
            displayedChild = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentScrollOffset);
            dest.writeInt(displayedChild);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the saved state from a Parcel.
         */
        public static final Parcelable.Creator<FabFlipperState> CREATOR = new Parcelable.Creator<FabFlipperState>() {
            public FabFlipperState createFromParcel(Parcel source) {
                return new FabFlipperState(source);
            }

            public FabFlipperState[] newArray(int size) {
                return new FabFlipperState[size];
            }
        };
    }
}
