/*
 * Kinds of destination that the deep-link and universal-link parsers recognise.
 */
package be.syvirex.m.util.ulinks;

public enum Page {
    HOMEPAGE,
    CARS_HOMEPAGE,
    LRP,
    VIP,
    UNKNOWN,
}
