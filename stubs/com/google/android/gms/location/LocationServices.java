/** Stand-in for fused location (play-services-location), whose served versions clash with play-services-basement 8.4.0: only the members this app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * No location service is available. API is a real basement 8.4.0 Api, so a GoogleApiClient can be
 * built with it, but its client reports API_UNAVAILABLE when connecting (the app's
 * onConnectionFailed runs), and getLastLocation returns null.
 */
public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API",
            new Api.zza<UnavailableClient, Api.ApiOptions.NoOptions>() {
                @Override
                public UnavailableClient zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new UnavailableClient(looper);
                }
            },
            new Api.zzc<UnavailableClient>());

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            return null;
        }
    };

    private LocationServices() {
    }

    /** The client GoogleApiClient drives: connecting always ends in API_UNAVAILABLE. */
    private static final class UnavailableClient implements Api.zzb {

        private final Handler mHandler;

        UnavailableClient(Looper looper) {
            mHandler = new Handler(looper);
        }

        /** Connect. The result must be reported on the client's looper. */
        @Override
        public void zza(final GoogleApiClient.zza callback) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.zza(new ConnectionResult(ConnectionResult.API_UNAVAILABLE, null));
                }
            });
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
        }

        @Override
        public boolean zzmE() {
            return false;
        }

        @Override
        public boolean zznb() {
            return false;
        }

        @Override
        public Intent zznc() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder zzoT() {
            return null;
        }
    }
}
