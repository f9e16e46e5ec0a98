/*
 * Declares an empty utility class with no fields or methods.
 */
package be.syvirex.m.util;

public class ChartUtils {
}
