/*
 * Narrows an Object to a requested class and keeps it only if a predicate accepts it; otherwise it
 * returns null.
 */
package be.syvirex.m.util;

import com.ebay.ecg.mobile.common.android.util.Function;

import org.jetbrains.annotations.Nullable;

public class ObjectUtils {

    /**
     * Returns an object of type <code>T</code> or <code>null</code>.
     */
    @Nullable
    public static <T> T objectOrNull(Object object, Function<T, Boolean> predicate, Class<T> clazz) {
        T result = null;
        // A null object or an object of another class gives null without calling the predicate.
        // For example, a String checked against Integer.class returns null.
        if (object != null && clazz.isAssignableFrom(object.getClass())) {
            result = clazz.cast(object);
            if (!predicate.execute(result)) {
                result = null;
            }
        }
        return result;
    }
}
