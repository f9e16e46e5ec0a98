/*
 * Joins the string forms of a collection's items with a fixed separator: on(...) stores the
 * separator, and join(...) walks the items once, in the collection's iteration order.
 */
package com.ebay.ecg.mobile.common.android.util;

import java.util.Collection;
import java.util.Iterator;

public class Joiner {
    private String concatenator;

    private Joiner(String concatenator) {
        this.concatenator = concatenator;
    }

    public static Joiner on(String concatenator) {
        return new Joiner(concatenator);
    }

    public <F> String join(Collection<F> items) {
        StringBuilder result = new StringBuilder();
        Iterator<F> iterator = items.iterator();
        while (iterator.hasNext()) {
            F item = iterator.next();
            result.append(item);
            // The separator is added only when another item follows, so ["a","b","c"] with ", "
            // gives "a, b, c", and an empty collection gives "". StringBuilder writes a null item
            // as "null".
            if (iterator.hasNext()) {
                result.append(concatenator);
            }

        }
        return result.toString();
    }
}
