/*
 * Holds page path templates; VIP expects four values, filled in with String.format.
 */
package nl.brisabex.android.utils.analytics;

public class GoogleAnalyticsUrlBuilder {


        public static final String VIP = "/VIP/%s:%s/%s:%s/VIEW";
        public static final String DELETE = "/DELETE";

}
