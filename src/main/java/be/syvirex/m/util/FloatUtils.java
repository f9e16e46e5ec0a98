/*
 * Treats two floats as equal when their difference is below 1e-9.
 */
package be.syvirex.m.util;

public class FloatUtils {

    public static boolean areEquals(float first, float second) {
        float diff = first - second;
        return Math.abs(diff) < 1e-9;
    }

}
