/*
 * Wraps one Picasso instance, built around a memory cache, behind helpers that load remote images
 * into views or targets with optional placeholders and transformations, make square thumbnails and
 * fetch a bitmap synchronously. Most public loaders go through the two private load overloads,
 * which turn empty URLs into null and add the placeholder and transformation before the caller
 * picks a destination. Picked images are passed on to ImageProcessor, whose temp-file helpers are
 * also exposed here as static methods.
 */
package nl.brisabex.android.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import be.syvirex.m.Logger;

import com.squareup.picasso.Cache;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

import nl.brisabex.android.datamodel.ImageInfo;

import org.jetbrains.annotations.NotNull;

/**
 * The ImageManager offers methods to load images through Picasso and to process picked images.
 */
public class ImageManager {

    /**
     * Edge length in pixels for thumbnails; both width and height are resized to it before
     * center-cropping.
     */
    final int MAX_THUMB_SIZE = 400;
    @NotNull
    private ImageProcessor imageProcessor = new ImageProcessor();
    @NotNull
    private Cache imageCache;
    @NotNull
    private Picasso picasso;

    public ImageManager(@NotNull Context context) {
        // The anonymous LruCache subclass only adds a Logger call around each set and get, with
        // newlines in keys replaced by spaces; storing and evicting are left to LruCache.
        imageCache = new LruCache(context) {
            @Override
            public void set(String key, Bitmap bitmap) {

                Logger.v("TWH", "cache < " + key.replace("\n", " ") + " : " + bitmap);
                super.set(key, bitmap);
            }

            @Override
            public Bitmap get(String key) {
                Bitmap bitmap = super.get(key);
                Logger.v("TWH", "cache > " + key.replace("\n", " ") + " : " + bitmap);

                return bitmap;
            }
        };

        // Setting this as Picasso's memory cache makes every request made through this manager
        // read from and write to it.
        Picasso.Builder picassoBuilder = new Picasso.Builder(context).memoryCache(imageCache);

        picasso = picassoBuilder.build();
    }

    public RequestCreator load(String url) {
        return  picasso.load(url);
    }

    @NotNull
    public Picasso getPicasso() {
        return picasso;
    }

    public void loadBitmapInBackground(String url, ImageView imageView, int placeHolder) {
        load(url, imageView, placeHolder, null);
    }

    public void loadBitmapInBackground(String url, Target target, int placeHolderResId, Transformation transformation) {
        load(url, placeHolderResId, transformation).into(target);
    }

    public void loadBitmapInBackground(String url, Target target, Drawable placeholderDrawable, Transformation transformation) {
        load(url, placeholderDrawable, transformation).into(target);
    }

    public void loadBitmapInBackground(String url, ImageView imageView, Drawable placeholderDrawable, Transformation transformation) {
        load(url, placeholderDrawable, transformation).into(imageView);
    }

    private void load(String url, ImageView imageView, int placeHolderResId, Transformation transformation) {
        load(url, placeHolderResId, transformation).into(imageView);
    }

    private RequestCreator load(String url, Drawable placeHolderDrawable, Transformation transformation) {
        // Picasso rejects an empty path but accepts null, in which case it shows only the
        // placeholder, so empty URLs are mapped to null.
        if (TextUtils.isEmpty(url)) {
            url = null;
        }

        Logger.d("TWH-net", "Loading image " + url);

        RequestCreator creator = load(url);

        // A null drawable means the request has no placeholder.
        if (placeHolderDrawable != null)
            creator.placeholder(placeHolderDrawable);

        if (transformation != null) {
            creator.transform(transformation);
        }

        return creator;
    }

    private RequestCreator load(String url, int placeHolderResId, Transformation transformation) {
        if (TextUtils.isEmpty(url)) {
            url = null;
        }

        Logger.d("TWH-net", "Loading image " + url);

        RequestCreator creator = load(url);

        // Resource id 0 is treated as no placeholder, since 0 is never a valid resource id.
        if (placeHolderResId != 0)
            creator.placeholder(placeHolderResId);

        if (transformation != null) {
            creator.transform(transformation);
        }

        return creator;
    }

    public void generateThumbnailInBackground(String imagePath, String uniqueImageHash, ImageView imageView, Integer placeHolderResId) {
        // A null or zero placeholder id selects the branch without a placeholder; both branches
        // crop the image to a MAX_THUMB_SIZE square.
        if (placeHolderResId != null && placeHolderResId != 0) {
            load(imagePath).resize(MAX_THUMB_SIZE, MAX_THUMB_SIZE)
                    .centerCrop()
                    .placeholder(placeHolderResId)
                    .into(imageView);
        } else {
            load(imagePath).resize(MAX_THUMB_SIZE, MAX_THUMB_SIZE)
                    .centerCrop()
                    .into(imageView);
        }
    }

    public Bitmap loadBitmap(final Context context, String url) throws IOException {
        // skipMemoryCache keeps this read out of the memory cache; get() blocks until the image is
        // loaded and throws IOException on failure, so it must not run on the main thread.
        return load(url).skipMemoryCache().get();
    }

    public void cancelRequest(ImageView imageView) {
        picasso.cancelRequest(imageView);
    }

    public ImageInfo processImage(Uri fileUri) throws IOException {
        // Hands decoding, scaling, rotating and saving to ImageProcessor.
        return imageProcessor.processImage(fileUri);
    }

    public static String getTempImagePath() {
        return ImageProcessor.getTempImagePath();
    }

    public static File getTempImageFile() {
        return ImageProcessor.getTempImageFile();
    }
}
