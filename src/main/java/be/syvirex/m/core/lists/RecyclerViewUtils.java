/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package be.syvirex.m.core.lists;

public class RecyclerViewUtils {
}
