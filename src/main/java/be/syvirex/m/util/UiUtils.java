/*
 * Null-tolerant helpers that apply view properties, so callers can pass a view that may be absent
 * without checking it first. Most setters do nothing when the view is null, and the text setters
 * also skip views that are not TextViews. The remaining methods style a list divider from
 * resources, set an image width converted from dp to pixels, and widen a small view's touch area
 * through another view once layout has run.
 */
package be.syvirex.m.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class UiUtils {

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private UiUtils() {
    }

    /**
     * Resource ids are passed straight through, where 0 means no drawable on that side, and each
     * drawable is sized by its intrinsic bounds.
     */
    public static void setCompoundDrawablesWithIntrinsicBounds(TextView textView,
                                                               int left,
                                                               int top,
                                                               int right,
                                                               int bottom) {
        if (textView != null) {
            //noinspection WrongConstant
            textView.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    public static void setVisibility(View view, int viewVisibility) {
        if (view != null) {
            view.setVisibility(viewVisibility);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setText(View view, String text) {
        if (view != null && view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public static void setTextColor(View view, ColorStateList color) {
        // instanceof is false for null, so a null view is skipped here as well.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setTextColor(View view, int color) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(color);
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * The caller must pass a non-null list, since there is no null check here. The divider height
     * comes from a dimension resource as a float pixel value and is rounded, so 1.5 becomes 2.
     */
    public static void styleListOfAds(@NotNull ListView listView) {
        Resources res = listView.getResources();
        final Drawable divider = res.getDrawable(R.drawable.list_of_ads_divider);
        final float dividerHeight = res.getDimension(R.dimen.list_of_ads_divider_height);

        listView.setDivider(divider);
        listView.setDividerHeight(Math.round(dividerHeight));
    }

    /**
     * Set the image width in DP
     * @param imageView The ImageView
     * @param widthInDp The image width in DP
     */
    public static void setWidth(@Nullable ImageView imageView, int widthInDp) {
        // Nothing happens if the view or its layout params are null. For example, 48 dp at density
        // 2.0 gives 96 pixels, and at 1.5 gives 72.
        if (imageView != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            if (layoutParams != null) {
                float density = MpApplication.getDeviceInfo().screenDensity(imageView.getContext());
                layoutParams.width = Math.round(widthInDp * density);
                // Setting the params again is what makes the changed width trigger a new layout.
                imageView.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * The runnable is posted to touchReceiver so the hit rect is read after the pending layout
     * pass, when smallView has its final bounds.
     */
    public static void increaseTouchableAreaBy(final View smallView, final View touchReceiver, final int pixels) {
        touchReceiver.post(new Runnable() {
            @Override
            public void run() {
                Rect hitZone = new Rect();
                // getHitRect is in the coordinates of smallView's parent, and a TouchDelegate's
                // rectangle is in the coordinates of the view that owns it, so touchReceiver
                // should be that parent for the areas to line up.
                smallView.getHitRect(hitZone);
                // Each side grows by pixels. For example, a 40x40 rect at (10,10) with pixels 8
                // becomes 56x56 starting at (2,2).
                hitZone.left -= pixels;
                hitZone.bottom += pixels;
                hitZone.right += pixels;
                hitZone.top -= pixels;

                TouchDelegate touchDelegate = new TouchDelegate(hitZone, smallView);
                // A view holds one touch delegate, so a second call on the same receiver replaces
                // the earlier widened area.
                touchReceiver.setTouchDelegate(touchDelegate);
            }
        });
    }
}
