/*
 * Clears an EditText when a touch-down lands on the clear cross at its right edge, while
 * showClearTextCross decides whether that cross is shown from whether the field holds text. The
 * listener acts only while a right compound drawable is set, so the cross has to be shown through
 * showClearTextCross before a tap can clear anything.
 */
package nl.brisabex.android.uielements;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

public class ClearableOnTouchListener implements View.OnTouchListener {

    private final EditText searchBoxPlaceholder;
    private final Drawable crossDrawable;


    public ClearableOnTouchListener(EditText pSearchBoxPlaceholder, Drawable pCrossDrawable, MpDataModel pDataModel) {
        searchBoxPlaceholder = pSearchBoxPlaceholder;
        crossDrawable = pCrossDrawable;
    }


    @Override
    public boolean onTouch(View pView, MotionEvent pEvent) {

        if (MpApplication.LOGGING_DEBUG_LEVEL_ENABLED) {
            Log.d("TWH", ClearableOnTouchListener.class.getSimpleName() + ": onTouch(): entering.");
        }
        // Index 2 of getCompoundDrawables is the right-hand drawable; null means the cross is
        // hidden.
        final boolean isCrossVisible = searchBoxPlaceholder.getCompoundDrawables()[2] != null;
        // The hit area starts at width minus right padding minus cross width, e.g. width 400,
        // padding 16 and cross 48 accept taps with x above 336.
        final boolean isDrawableRightTapped = pEvent.getX() > searchBoxPlaceholder.getMeasuredWidth() - searchBoxPlaceholder.getPaddingRight()
                - crossDrawable.getIntrinsicWidth();
        final boolean isPress = pEvent.getAction() == MotionEvent.ACTION_DOWN;
        if (isCrossVisible && isPress && isDrawableRightTapped) {
            searchBoxPlaceholder.setText("");
            searchBoxPlaceholder.setCompoundDrawables(null, null, null, null);
            // Consuming the event stops the EditText from also handling this tap; all other
            // touches return false and reach the EditText normally.
            return true;
        }
        return false;
    }

    public static void showClearTextCross(EditText pSearchBoxPlaceholder, Drawable pCrossDrawable) {
        if (pSearchBoxPlaceholder.getText().toString().length() > 0) {
            // The drawable is set without changing its bounds, so its bounds must already be set
            // for it to show.
            pSearchBoxPlaceholder.setCompoundDrawables(null, null, pCrossDrawable, null);
        } else {
            pSearchBoxPlaceholder.setCompoundDrawables(null, null, null, null);
        }
    }
}
