package be.syvirex.m;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import apiserver.ApiServer;

import java.util.function.BooleanSupplier;

import nl.brisabex.android.MpApplication;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowGeocoder;

/** Starts the marketplace API replacement on a free port and points the app at it through the "api_endpoint" and "pubnub_origin" settings. */
public class ApiServerRule extends ExternalResource {

    private ApiServer server;

    @Override
    protected void before() throws Exception {
        server = ApiServer.start();
        pointAppAt(server.baseUrl());
        MpApplication.getSettings().putString("pubnub_origin", server.hostUrl());   // it answers PubNub's paths too
        // Google's geocoding too; Robolectric has no geocoder of its own, so the app falls back to it
        MpApplication.getSettings().putString("google_api_endpoint", server.hostUrl());
        ShadowGeocoder.setIsPresent(false);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public ApiServer server() {
        return server;
    }

    /**
     * Logs in as LoginController does after a login: the user and its token. The server takes
     * "token-&lt;uid&gt;" (ApiExchange.loggedInUser) until the login endpoints hand out tokens.
     */
    public static void logIn(int uid, String name) {
        TestUi.logIn(uid, name, null);
    }

    public void pointAppAt(String baseUrl) {
        MpApplication.getSettings().putString("api_endpoint", baseUrl);
    }

    /** Runs the main looper while the network threads work, until the condition holds (10 s at most). */
    public static void pumpUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
