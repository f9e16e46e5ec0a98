/*
 * Hosts a VipImageFragment inside image_viewer_container and gives it the URL that start put into
 * the intent. Opening the screen through start is what supplies that URL under the private extra
 * key.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.fragments.VipImageFragment;

import org.jetbrains.annotations.NotNull;

/**
 * Shows one picture full screen, zoomable, e.g. an image sent in a chat.
 */
public class ImageViewerActivity extends ShBaseActivity {

    /**
     * A private key, so only start supplies the URL; without it the fragment is built with a null
     * URL.
     */
    private static final String EXTRA_IMAGE_URL = "image_url";

    public static void start(Activity activity, String imageUrl) {
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_viewer);

        // After recreation the fragment manager restores the picture itself.
        if (savedInstanceState == null) {
            // The URL is read only on first creation and handed straight to the fragment's
            // factory.
            String imageUrl = getIntent().getStringExtra(EXTRA_IMAGE_URL);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.image_viewer_container, VipImageFragment.newInstance(imageUrl))
                    .commit();
        }
    }

    @Override
    protected String getActivityTitle() {
        return "";
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return "ImageView";
    }
}
