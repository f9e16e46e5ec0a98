/*
 * Binds an Ad to the views of one list row. The constructor looks up every subview once by ID, and
 * each fillWithAd call writes text, images, extra attributes and decorations into those views as
 * the holder is reused for other ads. Most views may be absent from a given layout, so writes to
 * them are guarded by null checks or go through UiUtils helpers, while the row layout itself is
 * required. fillWithAd runs its steps in a fixed order: clear old decoration, fill the shared
 * fields, fill the distance, then apply the top-ad or ICAS decoration, because each later step
 * overwrites text that an earlier one set. Small tap targets are enlarged by posting a Runnable to
 * the row that installs a TouchDelegate later, rather than during binding.
 */
package be.syvirex.m.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import be.syvirex.m.R;

import com.squareup.picasso.Transformation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.SimpleValuePair;
import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.images.CropWatermarkTransformation;
import nl.brisabex.android.utils.images.GrayscaleTransformation;
import nl.brisabex.android.utils.images.Transformations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AdViewsHolder {
    @NotNull
    public final View rootView;

    @Nullable
    public final ImageView listThumbImageView;
    @Nullable
    public final ImageView normalImageView;
    @Nullable
    public final ImageView previewImageView;
    @Nullable
    public final TextView extraLine1LeftView;
    @Nullable
    public final TextView extraLine2LeftView;
    @Nullable
    public final TextView priceView;
    @Nullable
    public final TextView extraLine1RightView;
    @Nullable
    public final TextView extraLine2RightView;
    @Nullable
    public final TextView descriptionView;
    @Nullable
    public final TextView titleView;
    @Nullable
    public final View overflowView;
    @NotNull
    public final View parentLayout;
    @Nullable
    public final View marginTopView;
    @Nullable
    public final View marginBottomView;

    @NotNull
    public final View extraInfoRootView;
    @Nullable
    public final TextView extraInfoView1;
    @Nullable
    public final TextView extraInfoView2;
    @Nullable
    public final TextView extraInfoView3;
    @Nullable
    public final TextView extraInfoView4;
    @Nullable
    public final ImageView extraInfoHouseEnergyLabel;

    /**
     * Built once in the constructor and posted again on every bind that shows the overflow button,
     * to enlarge that button's touch area on parentLayout.
     */
    private Runnable expandOverflowMenuTouchableArea;
    public AdViewsHolder(View rootView) {
        this.rootView = rootView;
        this.listThumbImageView = (ImageView) rootView.findViewById(R.id.listthumb_image);
        this.normalImageView = (ImageView) rootView.findViewById(R.id.normal_image);
        this.previewImageView = (ImageView) rootView.findViewById(R.id.preview_image);
        this.extraLine1LeftView = (TextView) rootView.findViewById(R.id.extra_line1_left);
        this.extraLine2LeftView = (TextView) rootView.findViewById(R.id.extra_line_2_left);
        this.priceView = (TextView) rootView.findViewById(R.id.price);
        this.extraLine1RightView = (TextView) rootView.findViewById(R.id.extra_line_1_right);
        this.extraLine2RightView = (TextView) rootView.findViewById(R.id.extra_line_2_right);
        this.descriptionView = (TextView) rootView.findViewById(R.id.description);
        this.titleView = (TextView) rootView.findViewById(R.id.title);
        this.overflowView = rootView.findViewById(R.id.overflow);
        this.parentLayout = rootView.findViewById(R.id.row);
        this.marginTopView = rootView.findViewById(R.id.margin_top);
        this.marginBottomView = rootView.findViewById(R.id.margin_bottom);
        this.extraInfoRootView = rootView.findViewById(R.id.extra_info);
        this.extraInfoView1 = (TextView) rootView.findViewById(R.id.extra_info_1);
        this.extraInfoView2 = (TextView) rootView.findViewById(R.id.extra_info_2);
        this.extraInfoView3 = (TextView) rootView.findViewById(R.id.extra_info_3);
        this.extraInfoView4 = (TextView) rootView.findViewById(R.id.extra_info_4);
        this.extraInfoHouseEnergyLabel = (ImageView) rootView.findViewById(R.id.thumb_energy_label);

        // findViewById returns null when an ID is missing. Every other view may be absent, but the
        // row is used unconditionally for clicks, backgrounds and touch delegates, so a layout
        // without it fails here rather than on the first bind.
        if (parentLayout == null) {
            throw new IllegalArgumentException("Parent layout view not found");
        }
        // overflowView may be null here; ExpandTouchableArea then does nothing when it runs.
        expandOverflowMenuTouchableArea = new ExpandTouchableArea(overflowView, parentLayout);

        // Used by fillHouseEnergyLabelOrHide to turn a raw energy-label value into a drawable
        // resource name.
        nameMapper = new PrefixNameMapper();
    }

    /**
     * Fill the contents of the views with {@code ad} item found at {@code position} in the adapter
     */
    public void fillWithAd(Ad ad, int position, View.OnClickListener rowClickListener) {
        // Clears the ICAS link icon first, so a reused holder does not keep it from a previous ad;
        // decorateIcasAd sets it again when needed.
        removeDecoration();
        fillCommonFields(ad, position, null);
        fillDistanceOrHideViews(ad);
        // fillCommonFields may just have shown the overflow button without a click listener, so
        // this hides it again: rows filled through this method never show it.
        UiUtils.setVisibility(overflowView, View.GONE);

        // Without a listener, the row keeps whatever click listener and background it had before.
        if (rowClickListener != null) {
            parentLayout.setOnClickListener(rowClickListener);
            parentLayout.setBackgroundResource(R.drawable.white_with_feedback);
        }

        // The top-ad decoration takes precedence when both flags are set. Both decorations run
        // last because they overwrite the distance texts that were just written.
        if (ad.isTopAd()) {
            decorateTopAd(ad);
        } else if (ad.isIcasAd()) {
            decorateIcasAd(ad);
        }
    }

    private void decorateIcasAd(final Ad ad) {
        final TextView websiteView = getIcasWebsiteView();
        // Nothing is decorated when the ad has no ICAS URL or when no website view is available.
        if (websiteView != null && !TextUtils.isEmpty(ad.getIcasUrl())) {
            UiUtils.setVisibility(websiteView, View.VISIBLE);
            UiUtils.setVisibility(extraLine2RightView, View.VISIBLE);
            // Blanks the distance value left by fillDistanceOrHideViews while keeping the view
            // visible.
            UiUtils.setText(extraLine2RightView, "");

            final String visitWebsiteText = rootView.getContext().getString(R.string.visit_website);
            websiteView.setText(visitWebsiteText);
            websiteView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_open_in_new_branded_16dp, 0, 0, 0);

            // The filter ignores the matched text and returns the ad's ICAS URL, so the "visit
            // website" label links to that URL rather than to its own words.
            Linkify.TransformFilter tf = new Linkify.TransformFilter() {
                @Override
                public String transformUrl(Matcher matcher, String s) {
                    return ad.getIcasUrl();
                }
            };
            // The localized string is quoted before compiling, so any regex characters in a
            // translation are matched literally.
            Linkify.addLinks(websiteView, Pattern.compile(Pattern.quote(visitWebsiteText)), null, null, tf);
            // A parent holds only one TouchDelegate. This Runnable is posted after the overflow
            // one from fillCommonFields, so for ICAS ads the website link's enlarged area replaces
            // the overflow button's.
            parentLayout.post(new ExpandTouchableArea(websiteView, parentLayout));
        }
    }

    /**
     * Overridable hook that names the view carrying the ICAS link. By default it is the first
     * right-hand line, which otherwise holds the distance label.
     */
    @Nullable
    protected TextView getIcasWebsiteView() {
        return extraLine1RightView;
    }

    private void decorateTopAd(Ad ad) {
        // Clears the date and the distance label, then replaces the distance value with the top-ad
        // text.
        UiUtils.setText(extraLine2LeftView, null);
        UiUtils.setText(extraLine1RightView, null);
        if (extraLine2RightView != null) {
            extraLine2RightView.setText(R.string.top_ad);
            extraLine2RightView.setVisibility(View.VISIBLE);
        }
    }

    private void removeDecoration() {
        // Resets all four compound drawables; in this class only the left one is ever set, by
        // decorateIcasAd.
        UiUtils.setCompoundDrawablesWithIntrinsicBounds(extraLine1RightView, 0, 0, 0, 0);
    }

    /**
     * Convenience overload that passes no row click listener.
     */
    public void fillWithAd(Ad ad, int position) {
        fillWithAd(ad, position, null);
    }

    /**
     * A value of -1 from getDistanceInMeters means there is no distance, and both right-hand lines
     * are hidden. Otherwise the top line gets the distance label and the bottom line the formatted
     * value. The method is protected so subclasses can change this.
     */
    protected void fillDistanceOrHideViews(Ad ad) {
        int distance = ad.getDistanceInMeters();
        if (distance == -1) {
            UiUtils.setVisibility(extraLine1RightView, View.GONE);
            UiUtils.setVisibility(extraLine2RightView, View.GONE);
        } else {
            UiUtils.setText(extraLine1RightView, parentLayout.getResources().getString(R.string.distance));
            UiUtils.setText(extraLine2RightView, humanReadableDistance(distance));
            UiUtils.setVisibility(extraLine1RightView, View.VISIBLE);
            UiUtils.setVisibility(extraLine2RightView, View.VISIBLE);
        }
    }

    /**
     * Any value below 1000 m, including negatives other than -1, becomes "<1 km". Larger values
     * are rounded to the nearest whole kilometre: 1499 m gives 1.499 and "1 km", 1500 m gives "2
     * km", and 12345 m gives "12 km".
     */
    private String humanReadableDistance(int distanceInMeters) {
        String distanceText;
        if (distanceInMeters < 1000) {
            distanceText = "<1 km";
        } else {
            int distanceInKm = Math.round(distanceInMeters / 1000f);
            distanceText = distanceInKm + " km";
        }
        return distanceText;
    }

    /**
     * Enables or disables the row and its text views together. AdWithChatsViewsHolder uses this to
     * disable rows for ads whose URL is empty.
     */
    protected void setRowEnabled(boolean enabled) {
        UiUtils.setEnabled(parentLayout, enabled);
        UiUtils.setEnabled(titleView, enabled);
        UiUtils.setEnabled(priceView, enabled);
        UiUtils.setEnabled(extraLine1LeftView, enabled);
        UiUtils.setEnabled(extraLine2LeftView, enabled);
        UiUtils.setEnabled(extraLine1RightView, enabled);
        UiUtils.setEnabled(extraLine2RightView, enabled);
    }

    /**
     * Writes the fields every row type shares. overflowClickListener may be null; the overflow
     * button is then still shown but has no click listener.
     */
    protected void fillCommonFields(Ad ad, int position, @Nullable OnOverflowMenuClickListener overflowClickListener) {
        fillImage(ad);
        UiUtils.setText(titleView, ad.getAdTitle());
        if (extraLine2LeftView != null) {
            // The start date is shown relative to today by DateFormatter.
            UiUtils.setText(extraLine2LeftView, DateFormatter.getDateRelativeToToday(ad.getStartDate()));
        }
        UiUtils.setText(extraLine1LeftView, ad.getCityName());
        UiUtils.setText(priceView, ad.getPriceString());
        UiUtils.setText(descriptionView, ad.getAdShortDescription());

        // The extra-info block is shown only when the ad carries extra attributes; each view
        // inside it is then shown or hidden on its own.
        if (ad.getExtraInfo() != null && ad.getExtraInfo().attributes != null) {
            fillExtraAttributes(ad.getExtraInfo().attributes);
            UiUtils.setVisibility(this.extraInfoRootView, View.VISIBLE);
        } else {
            UiUtils.setVisibility(this.extraInfoRootView, View.GONE);
            // The energy label is hidden here separately, because it is otherwise only updated on
            // the attributes path.
            UiUtils.setVisibility(extraInfoHouseEnergyLabel, View.GONE);
        }

        if (overflowView != null) {
            setOverflowMenu(ad, position, overflowClickListener);
        }
    }

    private void fillExtraAttributes(Ad.ExtraInfo.ExtraAttributes attributes) {
        fillExtraAttributeOrHide(extraInfoView1, attributes.auto_bj);
        // For mileage, auto_km is used when it is non-null, otherwise km_stand.
        fillExtraAttributeOrHide(extraInfoView2, attributes.auto_km, attributes.km_stand);
        fillExtraAttributeOrHide(extraInfoView3, attributes.auto_brandstof);
        fillExtraAttributeOrHide(extraInfoView4, attributes.auto_transmissie);
        fillHouseEnergyLabelOrHide(extraInfoHouseEnergyLabel, attributes.huis_energie_label);
    }

    /**
     * Shows the value of the first non-null pair and hides the view when there is none. With a
     * single argument the varargs array has length one even when that argument is null, so the
     * loop handles that case. A pair whose value is null also hides the view. Example: (null, a
     * km_stand pair with value V) shows V.
     */
    private void fillExtraAttributeOrHide(@Nullable TextView textView, @Nullable SimpleValuePair ... extraAttributes) {
        if (textView != null) {
            if (extraAttributes == null || extraAttributes.length == 0) {
                textView.setVisibility(View.GONE);
            } else {
                String attributeValue = null;
                for (SimpleValuePair extraAttribute : extraAttributes) {
                    if (extraAttribute != null) {
                        attributeValue = extraAttribute.value;
                        break;
                    }
                }
                textView.setText(attributeValue);
                textView.setVisibility(attributeValue != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The raw label is mapped through nameMapper to a drawable name and looked up at runtime.
     * getIdentifier returns 0 when no such drawable exists, and the view is then hidden instead of
     * keeping an earlier image.
     */
    private void fillHouseEnergyLabelOrHide(@Nullable ImageView imageView, @Nullable SimpleValuePair energyLabel) {
        if (imageView != null) {
            if (energyLabel == null) {
                imageView.setVisibility(View.GONE);
            } else {
                Context context = imageView.getContext();
                String energyLabelRaw = energyLabel.raw_value;
                String energyLabelValue = energyLabel.value;
                int resourceId = context.getResources().getIdentifier(nameMapper.map(energyLabelRaw), "drawable", context.getPackageName());
                if (resourceId != 0) {
                    imageView.setImageResource(resourceId);
                    // The display value is stored as the view's tag, so code holding the view can
                    // read it back.
                    imageView.setTag(energyLabelValue);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void setOverflowMenu(Ad ad, int position, @Nullable OnOverflowMenuClickListener overflowClickListener) {
        overflowView.setVisibility(View.VISIBLE);
        // Made non-focusable so it does not take focus from the row.
        overflowView.setFocusable(false);
        // Storing the ad ID as the tag lets any code handling this view tell which ad it belongs
        // to.
        overflowView.setTag(ad.getAdId());
        View.OnClickListener listener = null;
        if (overflowClickListener != null) {
            listener = new DelegateCallListener(overflowClickListener, overflowView, position);
        }
        // Passing null when no listener is given clears a listener left from an earlier bind.
        overflowView.setOnClickListener(listener);
        // Posted so that the hit rectangle is read after the button has been made visible and laid
        // out, not during binding.
        parentLayout.post(expandOverflowMenuTouchableArea);
    }

    /**
     * A layout may hold any subset of the three image views. Each one present gets the ad's first
     * image at its matching size, with the same small placeholder.
     */
    protected void fillImage(Ad ad) {
        if (listThumbImageView != null) {
            fillImage(ad, listThumbImageView, ad.getFirstImageUrl(Ad.ImageSize.LIST_THUMB), R.drawable.photo_default_small);
        }
        if (previewImageView != null) {
            fillImage(ad, previewImageView, ad.getFirstImageUrl(Ad.ImageSize.PREVIEW), R.drawable.photo_default_small);
        }
        if (normalImageView != null) {
            fillImage(ad, normalImageView, ad.getFirstImageUrl(Ad.ImageSize.NORMAL), R.drawable.photo_default_small);
        }
    }

    /**
     * Loads the {@code photoUrl} into the thumb image view {@code iv}
     * and shows it in grayscale if the Ad is awaiting payment
     * @param ad the Ad you want to grayscale if it's awaiting payment
     * @param iv the thumb image view to load the image into
     * @param photoUrl url of image to load or {@code null} to show no-photo placeholder
     * @param placeholder the placeholder to show while loading
     */
    protected void fillImage(Ad ad, @NotNull ImageView iv, String photoUrl, int placeholder) {
        if(TextUtils.isEmpty(photoUrl)) {
            // Show the no photo placeholder and be done with it
            iv.setImageResource(R.drawable.ic_no_photo);
            return;
        }

        Transformation transformation;

        // Ads awaiting payment get the watermark crop followed by grayscale; all other ads get
        // only the crop. The photo URL is also handed to the crop transformation.
        if (ad.getState() == Ad.State.AWAITING_PAYMENT) {
            transformation = new Transformations(
                    new CropWatermarkTransformation(photoUrl),
                    new GrayscaleTransformation());
        } else {
            transformation = new CropWatermarkTransformation(photoUrl);
        }

        // Loads asynchronously through the application's image manager: the placeholder shows
        // while loading, the no-photo icon on failure, and the transformation is applied before
        // display.
        MpApplication.getInstance()
                .getImageManager()
                .load(photoUrl)
                .placeholder(placeholder)
                .error(R.drawable.ic_no_photo)
                .transform(transformation)
                .into(iv);
    }

    /**Inner classes **/
    private static class ExpandTouchableArea implements Runnable {
        private final View targetView;
        private final View parentLayout;

        private ExpandTouchableArea(@Nullable View targetView, @NotNull View parentLayout) {
            this.targetView = targetView;
            this.parentLayout = parentLayout;
        }

        /**
         * Reads the target's hit rectangle in its parent's coordinates, grows it by painFactor
         * pixels on each side and installs it as the row's only TouchDelegate, replacing any
         * earlier one. Example: a 48x48 hit rect at left 100, top 10 becomes left 50, top -40,
         * right 198, bottom 108. A null target does nothing.
         */
        @Override
        public void run() {
            if (targetView != null) {
                Rect r = new Rect();
                targetView.getHitRect(r);
                // The growth is in raw pixels, not dp, so the added area varies with screen
                // density.
                int painFactor = 50;
                r.left -= painFactor;
                r.bottom += painFactor;
                r.right += painFactor;
                r.top -= painFactor;

                TouchDelegate touchDelegate = new TouchDelegate(r, targetView);
                parentLayout.setTouchDelegate(touchDelegate);
            }
        }
    }


    /**
     * Delegate to a OnOverflowMenuClickListener
     */
    private static class DelegateCallListener implements View.OnClickListener {
        @NotNull
        private final OnOverflowMenuClickListener delegate;
        @NotNull
        final View overflowView;
        private final int position;

        private DelegateCallListener(@NotNull OnOverflowMenuClickListener delegate, @NotNull View overflowView, int position) {
            this.delegate = delegate;
            this.position = position;
            this.overflowView = overflowView;
        }

        @Override
        public void onClick(View v) {
            // Reports the overflow view and the adapter position captured at bind time, not the
            // clicked view v.
            delegate.onOverflowMenuClicked(overflowView, position);
        }
    }

    /**
     * Receives overflow clicks together with the adapter position that was passed to
     * fillCommonFields.
     */
    public interface OnOverflowMenuClickListener {
        void onOverflowMenuClicked(View overflowView, int position);
    }

    public interface OnBuyFeaturesClickListener {
        void onBuyFeaturesClick(int position);
    }

    private final NameMapper nameMapper;
}
