/*
 * Builds the upload steps for editing an existing ad by comparing it with a snapshot taken by
 * captureState. createSteps adds steps in this order: an edit step when the ad's JSON differs, a
 * delete step when original image ids are gone, an upload step for new image URIs, and a rearrange
 * step when order changed or new images are not at the end. Unchanged parts add no step.
 * captureState must run before createSteps. Without a snapshot, wasEdited and hasRearrangedImages
 * report true and no deletions are counted.
 */
package be.syvirex.m.util.ryi;

import android.os.Bundle;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.UpdateAdRequest;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.CreateAdStep;
import be.syvirex.m.util.syi.SyiAnalytics;
import be.syvirex.m.util.syi.UploadImagesStep;

import com.android.volley.Request;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class RyiAdUploadController extends AdUploadController {

	private List<String> originalImageIds;
	private JSONObject originalJson;

	@NotNull
	@Override
	protected List<Step> createSteps(SyiAd ad) {
		ArrayList<Step> result = new ArrayList<Step>();
		if (wasEdited(ad))
			result.add(new EditAdStep(ad));
		int numberOfDeletedImages = getNumberOfDeletedImages(ad);
		if (numberOfDeletedImages != 0)
			result.add(new DeleteImagesStep(ad, numberOfDeletedImages));
		ArrayList<String> newImages = getUrisOfNewImages(ad);
		if (!newImages.isEmpty())
			result.add(new RyiUploadImagesStep(ad.getOriginalAd().getAdId(), newImages));
		if (hasNewImagesInTheMiddle(ad) || hasRearrangedImages(ad))
			result.add(new RearrangeImagesStep(ad));
		return result;
	}

	/**
	 * Stores the image ids and the JSON form as the baseline. If JSON conversion fails, the
	 * baseline JSON stays null, so every later wasEdited call returns true.
	 */
	public void captureState(SyiAd ad) {
		originalImageIds = ad.getImageIds();
		try {
			originalJson = ad.asJsonObject();
		} catch (JSONException e) {
			originalJson = null;
			Logger.e("TWH", "Cannot convert ad to JSON", e);
		}
	}

	/**
	 * Compares the serialized JSON text of the snapshot with that of the current ad. A failure to
	 * serialize counts as edited, so the update is sent rather than skipped.
	 */
	public boolean wasEdited(SyiAd ad) {
		if (originalJson == null)
			return true;
		JSONObject currentJson = null;
		try {
			currentJson = ad.asJsonObject();
		} catch (JSONException e) {
			Logger.e("TWH", "Cannot convert ad to JSON", e);
		}
		if (currentJson == null)
			return true;
		String originalString = originalJson.toString();
		String currentString = currentJson.toString();
		return !originalString.equals(currentString);
	}

	/**
	 * Walks the current images by position and skips entries with no id or not in the snapshot.
	 * Returns true when a kept image now sits at a different index. Example: with original [a, b],
	 * the current list [b, a] gives true at index 0. With [a, x, b], where x is not in the
	 * snapshot, it gives true because b moved from index 1 to 2.
	 */
	protected boolean hasRearrangedImages(SyiAd ad) {
		if (originalImageIds == null)
			return true;
		for (int i = 0; i < ad.getImages().size(); i++) {
			SyiAd.SyiImage image = ad.getImages().get(i);
			if (image.id == null || !originalImageIds.contains(image.id))
				continue;
			if (i >= originalImageIds.size())
				return true;
			String oldImage = originalImageIds.get(i);
			if (!image.id.equals(oldImage))
				return true;
		}
		return false;
	}

	/**
	 * Counts n new image URIs and checks only the last n entries; if any of them has an id, an
	 * existing image sits after the new ones. Example: images [a, new, b] with one new URI checks
	 * only b, which has an id, so the result is true.
	 */
	public boolean hasNewImagesInTheMiddle(SyiAd ad) {
		int numberOfNewImages = getUrisOfNewImages(ad).size();
		if (numberOfNewImages == 0)
			return false;

		List<SyiAd.SyiImage> images = ad.getImages();
		for (int i = images.size() - numberOfNewImages; i < images.size(); i++)
			if (images.get(i).id != null)
				return true;

		return false;
	}

	/**
	 * Counts snapshot ids missing from the current ids, with nulls removed first. Example:
	 * original [a, b, c] and current [a, null, c] give 1.
	 */
	public int getNumberOfDeletedImages(SyiAd ad) {
		if (originalImageIds == null)
			return 0;

		List<String> currentImages = ad.getImageIds();
		Utils.removeNulls(currentImages);

		int countDeletedImages = 0;
		for (String originalImage : originalImageIds) {
			if (!currentImages.contains(originalImage))
				countDeletedImages++;
		}
		return countDeletedImages;
	}

	public static class EditAdStep extends CreateAdStep {

		public EditAdStep(SyiAd ad) {
			super(ad);
		}

		@Override
		public String getLabel() {
			return MpApplication.getAppContext().getString(R.string.ryi_step_label_edit_ad);
		}

		@Override
		protected Request getRequest() {
			return new UpdateAdRequest(ad);
		}

		@Override
		protected String getUnknownErrorMessage() {
			return MpApplication.getAppContext().getString(R.string.update_ad_failed_message);
		}
	}

	public static class RyiUploadImagesStep extends UploadImagesStep {

		private final String adId;

		public RyiUploadImagesStep(String adId, ArrayList<String> imageUris) {
			super(imageUris);
			this.adId = adId;
		}

		@Override
		protected String getAdId(Bundle extras) {
			return adId;
		}

		@Override
		protected String getErrorMessage() {
			int messageId = numberOfFailedImages == 1 ?
					R.string.ryi_step_message_upload_one_image_failed :
					R.string.ryi_step_message_upload_many_images_failed;
			return MpApplication.getAppContext().getString(messageId);
		}
	}

	public static class RearrangeImagesStep extends DeleteImagesStep {

		public RearrangeImagesStep(SyiAd ad) {
			// Reuses DeleteImagesStep's request and event matching. The count of 0 never shows,
			// because both the label and the failure message are overridden.
			super(ad, 0);
		}

		@Override
		public String getLabel() {
			return MpApplication.getAppContext().getString(R.string.ryi_step_label_rearrange_images);
		}

		@Override
		protected int getFailureMessage() {
			return R.string.ryi_step_label_message_rearrange_images_failed;
		}
	}

	@Override
	protected int getUserFriendlySuccessMessage() {
		return R.string.edit_ad;
	}

	@Override
	protected String getGaTimingEventAction() {
		return "ad_edited";
	}

	@Override
	protected SyiAnalytics getSyiAnalytics() {
		return RyiAnalytics.getInstance();
	}
}
