/*
 * A map fragment that only adds constant argument keys for user and seller coordinates and a
 * default zoom level of 12.
 */
package be.syvirex.m.fragments;

import com.google.android.gms.maps.SupportMapFragment;

public class ShMapFragment extends SupportMapFragment {

    public static final String USER_LAT = "user_lat";
    public static final String USER_LON = "user_lon";
    public static final String SELLER_LAT = "seller_lat";
    public static final String SELLER_LON = "seller_lon";
    public static final int DEFAULT_ZOOM_LEVEL = 12;
}
