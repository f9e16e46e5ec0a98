/*
 * Lists the ways to reach a seller (call, SMS, email), built from the phone number given to
 * newInstance. Call and SMS start platform intents and send a tracking event. Email is handed back
 * to the host activity through ContactSellerDialogListener, together with the fragment's
 * arguments. onCreate loads the option labels so that onCreateDialog and the click handler can
 * both compare against them.
 */
package be.syvirex.m.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import be.syvirex.m.R;
import be.syvirex.m.tracking.ShGaTracker;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class ContactSellerDialogFragment extends DialogFragment {
    public static final String DIALOG_TAG = "ContactSeller";
    private static final String PHONE_NUMBER = "phonenumber";

    /**
     * Localised labels loaded in onCreate; the click handler compares against them to identify the
     * chosen item.
     */
    private String emailText, callText, smsText;

    public static ContactSellerDialogFragment newInstance(final String phoneNumber) {
        ContactSellerDialogFragment f = new ContactSellerDialogFragment();

        Bundle args = new Bundle();
        args.putString(PHONE_NUMBER, phoneNumber);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        emailText = getString(R.string.email);
        callText = getString(R.string.call);
        smsText = getString(R.string.sms);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final String phoneNumber = getArguments().getString(PHONE_NUMBER);

        List<String> optionsList = new ArrayList<String>();

        // With a null or empty number only the email entry is shown, so the list is either [call,
        // sms, email] or [email].
        if(!TextUtils.isEmpty(phoneNumber)) {
            optionsList.add(callText);
            optionsList.add(smsText);
        }

        optionsList.add(emailText);

        final String[] options = optionsList.toArray(new String[optionsList.size()]);

        final String title = getActivity().getString(R.string.contact_seller);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setInverseBackgroundForced(true);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The choice is matched by label, not by position, because position 0 means call
                // in the three-item list but email in the one-item list. If the host activity does
                // not implement ContactSellerDialogListener, choosing email does nothing.
                if (callText.equals(options[which])) {
                    getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
                    sendEvent("R2SPhoneBegin");
                } else if (smsText.equals(options[which])) {
                    Uri smsUri = Uri.parse("tel:" + phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
                    intent.putExtra("address", phoneNumber);
                    intent.setType("vnd.android-dir/mms-sms");
                    getActivity().startActivity(intent);
                    sendEvent("R2SSMSBegin");
                } else if (emailText.equals(options[which]) && getActivity() instanceof ContactSellerDialogListener) {
                    ((ContactSellerDialogListener)getActivity()).sendEmail(getArguments());
                }
            }

            // Sends a "contact" category event to the analytics tracker with the given action, a
            // label from ShGaTracker.buildFakeEventLabelByArc and no value.
            private void sendEvent(final String action) {
                MpApplication.getGaTracker().sendEvent("contact", action, ShGaTracker.buildFakeEventLabelByArc(), null);
            }
        });
        return builder.create();
    }

    /**
     * The host activity implements this to handle the email option; it receives the argument
     * bundle built by newInstance, which holds the phone number.
     */
    public interface ContactSellerDialogListener {
        void sendEmail(final Bundle arguments);
    }
}
