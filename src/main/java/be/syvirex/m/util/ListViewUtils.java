/*
 * Scans only the ListView's attached child rows and returns the first tag accepted by
 * ObjectUtils.objectOrNull for the class and matcher. Returns null if no row matches. Rows
 * scrolled off screen are not checked.
 */
package be.syvirex.m.util;

import android.view.View;
import android.widget.ListView;

import com.ebay.ecg.mobile.common.android.util.Function;

import org.jetbrains.annotations.Nullable;

public class ListViewUtils {

    @Nullable
    public static <T> T findTagOnScreen(ListView listView, Function<T, Boolean> matcher, Class<T> clazz) {
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childView = listView.getChildAt(i);

            Object tag = childView.getTag();
            T result = ObjectUtils.objectOrNull(tag, matcher, clazz);
            if (result != null)
                return result;
        }

        return null;
    }
}
