package nl.brisabex.android.syi.dragdrop;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;

import java.io.File;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

/**
 * Adapters bridge the data and the views which is needed to present that data to the user.
 */
public class SyiPhotoGridAdapter extends BaseAdapter {
  
    private final Context context;
    private View.OnTouchListener itemTouchListener;

    public SyiPhotoGridAdapter(Context context, View.OnTouchListener itemTouchListener) {
        this.context = context;
        this.itemTouchListener = itemTouchListener;
    }

    /**
     * Creates or reuses a photo frame and loads the image for the given index into it.
     *
     * @return the view to present
     */
    @Override
    public View getView(int frameIndex, View recycledView, ViewGroup parent) {
        PhotoFrame photoFrameContainer;

        // A recycled frame keeps its tag, so setImageInFrame can skip reloading an unchanged path.
        if (recycledView == null) {
            // View doesn't exist, create it.
            photoFrameContainer = new PhotoFrame(context, frameIndex);
            photoFrameContainer.setPadding(0, 0, 0, 0);
            photoFrameContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoFrameContainer.setDuplicateParentStateEnabled(true);

        } else {
            // View already exists, reuse it.
            photoFrameContainer = (PhotoFrame) recycledView;
            photoFrameContainer.setFrameIndex(frameIndex);
        }

        // Null means a position past the image list and gets a light border. An empty uri gets a
        // dashed placeholder. Clearing the tag in both cases forces a reload when an image
        // arrives.
        SyiAd.SyiImage image = getItem(frameIndex);
        if (image==null) {
            photoFrameContainer.setImageDrawable(null);
            photoFrameContainer.setTag(null);
            photoFrameContainer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_light));
        } else if(image.uri.equals("")) {
            photoFrameContainer.setImageDrawable(null);
            photoFrameContainer.setTag(null);
            photoFrameContainer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_dark_dashed));
        } else {
            setImageInFrame(image.uri, photoFrameContainer);
            photoFrameContainer.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_dark));
        }

        return photoFrameContainer;
    }

    @Override
    public int getCount() {
        // Fixed number of photo frames.
        return SyiAd.MAX_IMAGES_COUNT;
    }

    @Override
    public SyiAd.SyiImage getItem(int numberOfImages) {
        List<SyiAd.SyiImage> imageList = MpDataModel.getSyiAd().getImages();

        if(numberOfImages >= imageList.size()) {
            return null;
        }

        return imageList.get(numberOfImages);
    }

    @Override
    public long getItemId(int arg0) {
        // Every item reports id 0.
        return 0;
    }

    private void setImageInFrame(final String imagePath, final PhotoFrame photoFrame) {
        // Give absolute paths to ImageManager so we only have relative paths for the backend and other usages
        final Uri uri = Uri.parse(imagePath);
        String srcFilename = imagePath;
        // Relative paths resolve to a file URI in the app's private files directory.
        if (uri.isRelative()) {
            File fileInDataDir = MpApplication.getAppContext().getFileStreamPath(imagePath);
            srcFilename = fileInDataDir.toURI().toString();
        }

        String oldPath = (String)photoFrame.getTag();
        boolean dirty = !srcFilename.equals(oldPath);
        // The tag holds the last path loaded into this frame; an equal path is not reloaded.
        if (oldPath == null || dirty) {
            // .thumb to avoid clashing with the unresized SyiImage
            String key = srcFilename.concat(".thumb");
            // The cache name is the decimal hashCode of the path plus ".thumb", so an equal path
            // always maps to the same entry.
            final String cachePath = String.valueOf(key.hashCode());

            MpApplication.appContext.getImageManager().generateThumbnailInBackground(srcFilename, cachePath, photoFrame, R.drawable.imageloading_onwhite);
            // Set right after scheduling, before the thumbnail has arrived.
            photoFrame.setTag(srcFilename);
        }
    }
}
