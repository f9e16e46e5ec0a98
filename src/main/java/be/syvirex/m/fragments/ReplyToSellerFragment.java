/*
 * Shows a reply form addressed to a seller, with the recipient name, an optional ad title, a
 * message box and a "send me a copy" checkbox. onCreate reads the name and title from the fragment
 * arguments, and onCreateView builds the form from them. The checkbox state is kept in the app
 * settings across replies. When the email menu item is chosen, the message and checkbox state go
 * to the hosting activity, but only if it implements ReplyToSellerListener. The listener is set in
 * onAttach and cleared in onDetach.
 */
package be.syvirex.m.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

public class ReplyToSellerFragment extends Fragment {

    /**
     * Keys for the argument bundle; onCreate reads only the recipient name and the title.
     */
    public static String EXTRA_RECIPIENT_NAME = "recipient_name";
    public static String EXTRA_AD_TITLE = "title";
    public static String EXTRA_AD_ID = "ad_id";
    public static String EXTRA_BID_ID = "bid_id";


    private String recipientNameText;
    private String titleText;
    private EditText textView;
    private CheckBox sendMeACopyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();

        // With no arguments, recipientNameText stays null, so the check below throws and the
        // fragment cannot be created.
        if (args != null) {
            this.titleText = args.getString(EXTRA_AD_TITLE);
            this.recipientNameText = args.getString(EXTRA_RECIPIENT_NAME);
        }

        // The recipient name is required, while the title may be absent.
        if (recipientNameText == null) {
            throw new IllegalArgumentException("Recipient name must be in arguments");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.reply_to_seller_fragment, container, false);

        TextView recipientNameLabel = (TextView)view.findViewById(R.id.sellerName);
        recipientNameLabel.setText(recipientNameText);

        TextView titleLabel = (TextView)view.findViewById(R.id.title);
        // A null or empty title hides both the title value and its label, so no blank row appears.
        if (TextUtils.isEmpty(titleText)) {
            titleLabel.setVisibility(View.GONE);
            view.findViewById(R.id.title_label).setVisibility(View.GONE);
        } else {
            titleLabel.setText(this.titleText);
        }

        textView = (EditText) view.findViewById(R.id.text);

        sendMeACopyView = (CheckBox) view.findViewById(R.id.send_copy);
        // The saved state defaults to true when nothing has been stored yet. The listener below
        // writes every change under the same key, so the next reply starts with the last choice.
        sendMeACopyView.setChecked(MpApplication.getSettings().getBoolean("send_me_a_copy_state", true));
        sendMeACopyView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MpApplication.getSettings().putBoolean("send_me_a_copy_state", isChecked);
            }
        });

        // Show the keyboard shortly after the view is created
        textView.postDelayed(new Runnable() {
            @Override public void run() {
                MpApplication.showKeyboard(textView);
            }
        }, 100);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.asq_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // This relies on textView and sendMeACopyView from onCreateView. With no listener, the
        // item goes to the base class and is not consumed here.
        if (item.getItemId() == R.id.email && listener != null) {
            listener.reply(textView.getText().toString(), sendMeACopyView.isChecked());
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public interface ReplyToSellerListener {
        public void reply(String message, boolean sendCopy);
    }

    private ReplyToSellerListener listener;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity does not implement the interface, listener stays null and the email item
        // does nothing in this fragment.
        if (activity instanceof ReplyToSellerListener) {
            listener = (ReplyToSellerListener) activity;
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops the fragment from keeping a reference to the activity after
        // detach.
        listener = null;
        super.onDetach();
    }
}
