/*
 * Upload step that places the ad through a request on the Volley queue and turns the request's
 * result events into completion or failure. A payment-required error still counts as placed: the
 * step completes with the fee info and the payment flag, which the controller reads at the end.
 * Other errors become one message for the user, which lists invalid and missing properties when
 * the error carries them.
 */
package be.syvirex.m.util.syi;

import android.os.Bundle;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.TrackingUtil;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.PlaceAdRequest;
import be.syvirex.m.util.InsertionFeeInfo;

import com.android.volley.Request;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class CreateAdStep extends AdUploadController.Step {

    protected final SyiAd ad;

    public static final String EXTRA_AD_ID = "ad_id";
    public static final String EXTRA_AD_AFDELING_ID = "ad_afdeling_id";

    public CreateAdStep(SyiAd ad) {
        this.ad = ad;
    }

    @Override
    public String getLabel() {
        return MpApplication.getAppContext().getString(R.string.syi_step_label_upload_ad);
    }

    @Override
    public void execute(int id, Object tag, Bundle extras) {
        super.execute(id, tag, extras);
        MpApplication.getRequestQueue().add(getRequest());
    }

    /**
     * Protected, so a subclass can send another request while keeping this event handling.
     */
    protected Request getRequest() {
        return new PlaceAdRequest(ad);
    }

    public void onEvent(PlaceAdRequest.AdPlacedEvent event) {
        onAdPlaced(event.ad.getAdId(), null);
    }

    public void onEvent(PlaceAdRequest.PlaceAdFailedEvent event) {
        if (event.getError() instanceof PlaceAdRequest.PaymentRequiredError) {
            InsertionFeeInfo insertionFeeInfo = ((PlaceAdRequest.PaymentRequiredError) event.getError()).insertionFeeInfo;
            // arcName is the rubriek title, a space, then the category title.
            insertionFeeInfo.arcName = ad.getRubriek().title + " " + ad.getCategory().title;
            // The fee info's adv_id stands in as the new ad id.
            onAdPlaced(insertionFeeInfo.adv_id, insertionFeeInfo);
        } else {
            String userFriendlyErrorMessage;
            // A specific message resource is used as it is; the generic unknownError is replaced
            // by getUnknownErrorMessage, which subclasses can override.
            if (event.getUserFriendlyMessage() != R.string.unknownError) {
                userFriendlyErrorMessage = MpApplication.getAppContext().getString(event.getUserFriendlyMessage());
            } else {
                userFriendlyErrorMessage = getUnknownErrorMessage();
            }
            // Invalid-property details replace whichever message was chosen above.
            if(event.getError() instanceof PlaceAdRequest.InvalidPropertiesError) {
                PlaceAdRequest.InvalidPropertiesHolder invalidProperties = ((PlaceAdRequest.InvalidPropertiesError)event.getError()).invalidProperties;
                userFriendlyErrorMessage = userFriendlyMessageAboutInvalidProperties(invalidProperties);
            }
            notifyFailed(userFriendlyErrorMessage);
        }
    }

    void onAdPlaced(String newAdId, @Nullable InsertionFeeInfo insertionFeeInfo) {
        Logger.d("TWH", "Ad placed, new id = " + newAdId);
        Bundle extras = new Bundle();
        extras.putString(EXTRA_AD_ID, newAdId);
        extras.putString(EXTRA_AD_AFDELING_ID, TrackingUtil.getAfdelingIdOrNull(ad));

        if (insertionFeeInfo != null) {
            extras.putBoolean(AdUploadController.EXTRA_PAYMENT_REQUIRED, true);
            extras.putSerializable(AdUploadController.EXTRA_PAYMENT_INFO, insertionFeeInfo);
        }

        notifyCompleted(id, extras);
    }

    protected String getUnknownErrorMessage() {
        return MpApplication.getAppContext().getString(R.string.place_ad_failed_message);
    }

    /**
     * Builds a header with one bullet per invalid property and its message, then a header with one
     * bullet per missing property. With invalid property A (too long) and nothing missing, the
     * text ends in "• A (too long)\n\n", and the last two characters are trimmed; when missing
     * properties follow, only the newline after the last bullet is removed.
     */
    private String userFriendlyMessageAboutInvalidProperties(PlaceAdRequest.InvalidPropertiesHolder invalidProperties) {
        StringBuilder message = new StringBuilder();

        if(!invalidProperties.invalid_properties.isEmpty()) {
            message.append(MpApplication.getAppContext().getString(R.string.invalid_properties)).append("\n");
        }

        for(PlaceAdRequest.InvalidPropertyModel p : invalidProperties.invalid_properties) {
            message.append("\u2022 ").append(p.title).append(" (").append(p.message).append(")\n\n");
        }

        if(invalidProperties.missing_properties.isEmpty()) {
            message.deleteCharAt(message.length() - 1);
            message.deleteCharAt(message.length() - 1);
            return message.toString();
        }

        message.append(MpApplication.getAppContext().getString(R.string.missing_properties)).append("\n");

        for(PlaceAdRequest.InvalidPropertyModel p : invalidProperties.missing_properties) {
            message.append("\u2022 ").append(p.title).append("\n");
        }

        message.deleteCharAt(message.length() - 1);

        return message.toString();
    }
}
