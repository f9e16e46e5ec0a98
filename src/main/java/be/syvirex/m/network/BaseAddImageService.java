/*
 * Base for intent services that upload an image file as a multipart POST. Subclasses build each
 * request with newRequest and run it through getHttpClient on the service's worker thread. The
 * client is created in onCreate, and a static client set by tests takes its place.
 */
package be.syvirex.m.network;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

import nl.brisabex.android.MpApplication;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

public abstract class  BaseAddImageService extends IntentService {

    private HttpClient httpClient;

    /* purely for tests */
    public static HttpClient httpClientForTests;

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is created per service instance here, so getHttpClient returns null before
        // onCreate unless httpClientForTests is set.
        httpClient = TrustHaddocAndXpHttpClient.getNewHttpClient();
    }

    public BaseAddImageService(String threadName) {
        super(threadName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected HttpPost newRequest(String url, String fullFileName) {
        File fileWithImage = new File(Uri.parse(fullFileName).getPath());

        MultipartEntity entity = new MultipartEntity();
        // The part is always named "image" and sent as "file.jpeg" with type image/jpeg, whatever
        // the real file is called.
        entity.addPart("image", new FileBody(fileWithImage, "file.jpeg", "image/jpeg", "UTF-8"));

        HttpPost request = new HttpPost(url);
        // Falls back to null when no token is stored in the settings.
        String token = MpApplication.getSettings().getString("token", null);
        request.addHeader("X-TWH-Auth-Token", token);
        request.setEntity(entity);
        return request;
    }

    //Returns the service's own HttpClient by default, but if a test client was injected
    //for test purposes, uses that one instead.
    public HttpClient getHttpClient() {
        return httpClientForTests != null ? httpClientForTests : httpClient;
    }
}
