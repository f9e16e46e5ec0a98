/*
 * Fills a chat row for an image message, on top of the text, time and status that
 * MessageViewsHolder handles. A locally picked image shows at once, while the server's normal
 * image loads through a ShowWaitingViewWhileLoadingTarget. That target drives the waiting view
 * and, once the image has loaded, makes it open in ImageViewerActivity. Holders are reused for
 * other messages, so the target field remembers the pending load. fillWithMessage cancels and
 * flags loads that no longer belong to the shown message, so their late callbacks do nothing.
 */
package be.syvirex.m.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import be.syvirex.m.R;
import be.syvirex.m.activities.ImageViewerActivity;
import be.syvirex.m.chat.model.ImagePayload;
import be.syvirex.m.chat.model.Message;
import be.syvirex.m.picassoparts.ImageViewTarget;
import be.syvirex.m.util.AdjustAspectRatioTarget;
import be.syvirex.m.util.FloatUtils;
import be.syvirex.m.widget.ImageViewWithAspectRatio;

import com.squareup.picasso.Picasso;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ImageInfo;
import nl.brisabex.android.utils.images.ImageManager;

public class ImageMessageViewsHolder extends MessageViewsHolder
{
    private final ImageViewWithAspectRatio imageView;
    private final View imageContainerView;
    private final View waitingView;
    private ImageManager imageManager;
    private Drawable imagePlaceholder;
    private ShowWaitingViewWhileLoadingTarget target;


    ImageMessageViewsHolder(View rootView)
    {
        super(rootView);
        imageView = (ImageViewWithAspectRatio)rootView.findViewById(R.id.image);
        imageContainerView = rootView.findViewById(R.id.image_container);
        waitingView = rootView.findViewById(R.id.waiting_view);
        imageManager = MpApplication.getInstance().getImageManager();
        // One empty placeholder per holder, reused as the drawable while images load.
        imagePlaceholder = ImageViewTarget.newEmptyDrawable(rootView.getResources());
    }


    @Override
    View fillWithMessage(Message message, boolean isShowPresence)
    {
        View view = super.fillWithMessage(message, isShowPresence);

        // The message must carry an ImagePayload, or this cast throws.
        ImagePayload payload = (ImagePayload)message.getPayload();
        ImageInfo normalImage = payload.getImage().normal;
        ImageInfo localImage = payload.getImage().local;

        setAspectRatio(normalImage, localImage);

        // The spinner stays up while no server image exists yet, but not for a message that failed
        // to send.
        boolean loading = normalImage == null && !message.isFailedToSend();
        waitingView.setVisibility(loading ? View.VISIBLE : View.GONE);

        // Without a server image, a pending load and a click from a previous message must go.
        if (normalImage == null)
        {
            if (target != null)
            {
                imageManager.getPicasso().cancelRequest(target);
                target.cancelled = true;
                target = null;
            }
            imageContainerView.setOnClickListener(null);
            imageContainerView.setClickable(false);
        }

        if (localImage != null)
        {
            // The local image goes straight into the view with no target, so it never touches the
            // waiting view or the click handler.
            imageManager.loadBitmapInBackground(localImage.url, imageView, imagePlaceholder, null);
        }
        if (normalImage != null)
        {
            // A pending load for a different URL is cancelled and flagged so its callbacks are
            // ignored.
            if (target != null && !normalImage.url.equals(target.url))
            {
                imageManager.getPicasso().cancelRequest(target);
                target.cancelled = true;
            }

            // The placeholder is used only when there is no local image, so a local preview stays
            // visible until the server image replaces it.
            Drawable drawable = localImage == null ? imagePlaceholder : null;
            target = new ShowWaitingViewWhileLoadingTarget(imageView, normalImage.url);
            imageManager.loadBitmapInBackground(normalImage.url, target, drawable, null);
        }

        return view;
    }


    private void setAspectRatio(ImageInfo normalImage, ImageInfo localImage)
    {
        float aspectRatio = 0;

        if (normalImage != null)
            aspectRatio = normalImage.getAspectRatio();

        // Fall back to the local image's aspect ratio when the normal image provides none.
        if (FloatUtils.areEquals(0, aspectRatio) && localImage != null)
            aspectRatio = localImage.getAspectRatio();

        // If both ratios are zero, the view keeps whatever ratio it already had. With a missing
        // normal image and a local ratio of 1.5, the view gets 1.5.
        if (!FloatUtils.areEquals(aspectRatio, 0))
        {
            imageView.setAspectRatio(aspectRatio);
        }
    }


    private class OnImageClickListener implements View.OnClickListener
    {
        private final String url;

        private final Activity activity;


        private OnImageClickListener(Activity activity, String url)
        {
            this.url = url;
            this.activity = activity;
        }


        @Override
        public void onClick(View v)
        {
            ImageViewerActivity.start(activity, url);
        }
    }

    private class ShowWaitingViewWhileLoadingTarget extends AdjustAspectRatioTarget
    {
        /**
         * Set when this load is superseded; the callbacks then skip every view change, because the
         * views may already show another message.
         */
        private boolean cancelled = false;
        private final String url;


        public ShowWaitingViewWhileLoadingTarget(ImageView imageView, String url)
        {
            super(imageView);
            this.url = url;
        }


        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            if (cancelled) return;

            super.onBitmapLoaded(bitmap, from);
            // Clearing the field tells the next fillWithMessage there is nothing to cancel.
            target = null;
            waitingView.setVisibility(View.GONE);
            setOnClickListener();
        }


        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            if (cancelled) return;

            super.onBitmapFailed(errorDrawable);
            target = null;
            waitingView.setVisibility(View.GONE);
            // A failed load hides the spinner and leaves the image unclickable.
            removeOnClickListener();
        }


        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
            super.onPrepareLoad(placeHolderDrawable);
            waitingView.setVisibility(View.VISIBLE);
            // Clicks are disabled while loading, so the viewer can't open for an image that hasn't
            // arrived.
            removeOnClickListener();
        }


        private void removeOnClickListener()
        {
            imageContainerView.setOnClickListener(null);
            imageContainerView.setClickable(false);
        }


        private void setOnClickListener()
        {
            Context context = imageContainerView.getContext();

            // setOnClickListener also makes the container clickable again after
            // removeOnClickListener cleared it.
            if (context instanceof Activity)
            {
                imageContainerView.setOnClickListener(new OnImageClickListener((Activity)context, url));
            }
            else
            {
                // The image viewer can only be started from an activity context
                MpApplication.getCrashlytics().logException(new IllegalStateException("Cannot attach click listener to an image in chat: view's context is not an activity"));
            }
        }
    }
}
