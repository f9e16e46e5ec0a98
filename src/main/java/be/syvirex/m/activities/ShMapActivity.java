/*
 * Shows the ad taken from the data model's vipAd field on a map and offers a route to it. onCreate
 * notes whether saved state exists, registers with the event bus and asks the map fragment for its
 * map. When the map is ready, it gets a seller marker and, if the location provider has a last
 * known location, a blue user marker, and the camera is framed. Location events redraw the map,
 * and the route menu item opens a maps URL. The event-bus registration made in onCreate is undone
 * in onDestroy.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.fragments.ShMapFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.LocationProvider;

import org.jetbrains.annotations.NotNull;

public class ShMapActivity extends ShBaseDrawerActivity {

    /**
     * Static, so the model instance is fetched once when the class initialises and is shared by
     * every instance of this activity.
     */
    static MpDataModel dataModel = MpDataModel.getInstance();

    private GoogleMap map; // Null until the map is ready.
    private Ad ad;
    /**
     * True when the activity is recreated from saved state; markers are still drawn, but the
     * camera is not animated.
     */
    private boolean isRestarting;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_v2);
        ad = dataModel.vipAd;

        isRestarting = savedInstanceState != null;
        MpApplication.getEventBus().register(this);

        setupMapAsync();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.map);
    }

    private void setupMapAsync() {
        // Only requests a map when none is held; the failure path resets map to null first so this
        // guard lets a new request through.
        if (map == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment supportMapFragment = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapV2fragment));

            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // Stored before drawing because addMarkersAndZoomCamera and onEvent both use
                    // this field.
                    ShMapActivity.this.map = googleMap;
                    tryAddMarkersAndZoomCamera();
                }
            });
        }
    }

    protected void tryAddMarkersAndZoomCamera() {
        try {
            addMarkersAndZoomCamera();
        } catch (RuntimeException e) {
            Logger.e("TWH", "Cannot setup map", e);
            // Any runtime failure while drawing drops the map and requests it again, so the
            // drawing is retried when the next ready callback arrives.
            map = null;
            setupMapAsync();
        }
    }

    private void addMarkersAndZoomCamera() {
        // Clearing first keeps a redraw triggered by a location event from stacking duplicate
        // markers.
        map.clear();
        LatLng seller = new LatLng(ad.getLatitude(), ad.getLongitude());
        map.addMarker(new MarkerOptions()
            .position(seller)
            .title(ad.getAdTitle())
        );

        LocationProvider locationProvider = MpApplication.getLocationProvider();
        Location userLocation = locationProvider.getLastKnownLocation();

        CameraUpdate cameraUpdate;
        // Without a user location, the camera centres on the seller at the default zoom, and the
        // provider is asked again; a later LocationReceivedEvent reaches onEvent and redraws.
        if (userLocation == null) {
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                seller,
                ShMapFragment.DEFAULT_ZOOM_LEVEL
            );

            // Try to obtain the user location (again)
            locationProvider.requestLastKnownLocation();
        } else {
            LatLng user = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions()
                .position(user)
                .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
            map.addMarker(markerOptions);

            LatLngBounds bounds =  LatLngBounds
                .builder()
                .include(seller)
                .include(user)
                .build();

            // Padding is in pixels; the camera fits the smallest box holding both markers with a
            // 96-pixel margin on each side.
            int paddingFromScreenEdgesToMarkers = 96;
            cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, paddingFromScreenEdgesToMarkers);
        }

        if (!isRestarting) {
            map.animateCamera(cameraUpdate);
        }
    }

    public void onEvent(LocationProvider.LocationReceivedEvent event) {
        // The redraw reads the provider's last known location rather than event.location, and it
        // needs a ready map.
        if (event.location != null && map != null) {
            addMarkersAndZoomCamera();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.route) {
            startRouting();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void startRouting() {
        Location userLocation = MpApplication.getLocationProvider().getLastKnownLocation();

        if (userLocation != null) {
            // Locale.US keeps '.' as the decimal mark, so %f gives 51.500000 rather than
            // 51,500000, which would clash with the comma between latitude and longitude.
            Uri routeUri = Uri.parse(String.format(
                Locale.US,
                "http://maps.google.com/maps?" +
                    "saddr=%f,%f&daddr=%f,%f",
                userLocation.getLatitude(), userLocation.getLongitude(),
                ad.getLatitude(), ad.getLongitude()
            ));
            Intent intent = new Intent(Intent.ACTION_VIEW, routeUri);
            startActivity(intent);
        } else {
            // Without a user location there is no start point, so a short toast is shown instead.
            Toast.makeText(getApplicationContext(), getString(R.string.vipNoUserLocation), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate, so the bus stops delivering events to this
        // activity.
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return "Location";
    }
}
