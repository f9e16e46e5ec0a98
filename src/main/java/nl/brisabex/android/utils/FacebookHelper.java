/*
 * Declares a class with no fields or methods.
 */
package nl.brisabex.android.utils;

public class FacebookHelper {
}
