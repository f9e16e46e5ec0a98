/*
 * Shows the adapter's pictures as thumbnails in a fixed grid of slot views, followed by an "add
 * picture" slot and a text saying how many pictures may still be added. The owner sets a
 * PicturesAdapter and calls notifyDataSetChanged whenever the selection changes; nothing redraws
 * otherwise. Each slot keeps the URL it last loaded in its view tag, so repeated refreshes only
 * start background thumbnail work for slots whose URL changed. Taps on a slot are reported by
 * index through OnPictureClickListener.
 */
package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

/**
 * Pane with selected pictures
 */
public class SyiPicturesWidgetOld extends SyiWidget<Object> implements View.OnClickListener {

    public static final String TAG = "pictures_widget";
    /**
     * Upper bound of slots and base of the remaining count; with 3 pictures selected the extra
     * text reports 24 - 3 = 21 left.
     */
    public static final int PICTURES_COUNT = 24;

    /**
     * The index in this array is the picture position used by the adapter, by the plus slot and in
     * click reports.
     */
    private ImageView[] imageViews = new ImageView[PICTURES_COUNT];
    private TextView extraView;
    private PicturesAdapter adapter;
    private OnPictureClickListener listener;

    public SyiPicturesWidgetOld(Context context) {
        super(context);
        init();
    }

    public SyiPicturesWidgetOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyiPicturesWidgetOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_syi_pictures_old, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView.setText(R.string.images);
        extraView = (TextView) findViewById(R.id.extra);

        // Only the first eight slots are bound to layout views; entries 8 and up stay null and
        // every later access checks for null before using them.
        imageViews[0] = (ImageView) findViewById(R.id.image_1);
        imageViews[1] = (ImageView) findViewById(R.id.image_2);
        imageViews[2] = (ImageView) findViewById(R.id.image_3);
        imageViews[3] = (ImageView) findViewById(R.id.image_4);
        imageViews[4] = (ImageView) findViewById(R.id.image_5);
        imageViews[5] = (ImageView) findViewById(R.id.image_6);
        imageViews[6] = (ImageView) findViewById(R.id.image_7);
        imageViews[7] = (ImageView) findViewById(R.id.image_8);

        for (int i = 0; i < imageViews.length; i++) {
            if (imageViews[i] != null) {
                imageViews[i].setOnClickListener(this);
            }
        }
    }

    /**
     * Call this method to force refresh of images
     */
    public void notifyDataSetChanged() {
        // Without an adapter the call does nothing, so setAdapter must come first. Slots fill in
        // order: pictures at 0..count-1, the plus icon at count, then the later slots are cleared;
        // with count 2, slots 0-1 load thumbnails, slot 2 shows the plus and slots 3 onward get no
        // image.
        if (adapter != null) {
            int i;
            for (i = 0; i < adapter.getCount(); i++) {
                String picture = adapter.getPicture(i);
                loadPicture(i, picture);
            }

            showPlus(adapter.getCount());

            // Starts one past the plus slot so the icon just set by showPlus is kept.
            for (i = adapter.getCount() + 1; i < PICTURES_COUNT; i++) {
                if (imageViews[i] != null) {
                    imageViews[i].setImageResource(0);
                }
            }

            // extra text
            updateExtraText();
        }
    }

    private void updateExtraText() {
        int picturesLeft = PICTURES_COUNT - adapter.getCount();

        extraView.setText(getResources().getString(R.string.pictures_left, picturesLeft));
    }

    /**
     * Does nothing once position reaches PICTURES_COUNT or lands on an unbound slot, so no plus
     * appears when the grid is full. Clearing the tag makes the next loadPicture on this slot
     * always load again.
     */
    private void showPlus(int position) {
        if (position < PICTURES_COUNT && imageViews[position] != null) {
            imageViews[position].setScaleType(ImageView.ScaleType.FIT_XY);
            imageViews[position].setImageResource(R.drawable.add_picture);
            imageViews[position].setTag(null);
        }
    }

    private void loadPicture(int position, String imageUrl) {

        // A relative URI is taken as a file name in the app's private files directory and turned
        // into a file URI, so the tag comparison and thumbnail key use the absolute form.
        Uri uri = Uri.parse(imageUrl);
        if (uri.isRelative()) {
            imageUrl = MpApplication.getAppContext().getFileStreamPath(imageUrl).toURI().toString();
        }


        ImageView imageView = imageViews[position];
        if (imageView == null) {
            return;
        }
        imageViews[position].setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The tag holds the URL last requested for this slot; an equal URL skips the reload, which
        // keeps refreshes from restarting thumbnail work.
        String oldUrl = (String) imageView.getTag();
        boolean urlChanged = !imageUrl.equals(oldUrl);

        if (oldUrl == null || urlChanged) {
            // The thumbnail key is the hash of the URL plus ".thumb" as a decimal string, so the
            // same picture always gets the same key.
            String uniqueId = imageUrl.concat(".thumb");
            MpApplication.appContext.getImageManager().generateThumbnailInBackground(imageUrl, String.valueOf(uniqueId.hashCode()), imageView, R.drawable.imageloading_onwhite);
            imageView.setTag(imageUrl);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // Maps the tapped view back to its slot index; the plus slot reports a position equal
            // to the adapter count, so the listener can tell adding from an existing picture by
            // comparing with getCount.
            int position = -1;
            for (int i = 0; i < PICTURES_COUNT; i++) {
                if (view == imageViews[i]) {
                    position = i;
                    break;
                }
            }

            if (position != -1) {
                listener.onPictureClick(position);
            }
        }
    }

    /**
     * Content comes from the adapter, not from setValue.
     */
    @Override
    public void setValue(Object value) {

    }

    public void setAdapter(PicturesAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOnPictureClickListener(OnPictureClickListener listener) {
        this.listener = listener;
    }

    public static interface PicturesAdapter {

        /**
         * @return Count of already selected pictures
         */
        public int getCount();

        public String getPicture(int position);
    }

    public static interface OnPictureClickListener {
        public void onPictureClick(int position);
    }
}
