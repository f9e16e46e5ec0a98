/*
 * Lets the user search for a postcode by place name or number and hands the chosen PostcodeInfo
 * back to the calling activity. onCreate fills the search field from the launch Intent, registers
 * with the event bus and runs a first search. Every text change goes through updatePostcodes,
 * which clears the list and queues a GetPostcodesRequest. Results come back through onEvent, which
 * installs a new PostcodesAdapter. A tapped row is returned under EXTRA_POSTCODE with RESULT_OK.
 * The event bus registration made in onCreate is undone in onDestroy.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.PostcodeInfo;
import be.syvirex.m.network.requests.GetPostcodesRequest;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.MpUiTextUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Can return found {@link PostcodeInfo}.
 */
public class SelectPostcodeActivity extends ShBaseDrawerActivity implements TextWatcher, AdapterView.OnItemClickListener {
    /**
     * Callers pass the starting query under EXTRA_USER_INPUT. The selected PostcodeInfo comes back
     * in the result Intent under EXTRA_POSTCODE.
     */
    public static final String EXTRA_USER_INPUT = "user_input";
    public static final String EXTRA_POSTCODE = "postcode";
    public static final int REQUEST_CODE = 8252;

    private EditText searchView;
    private ListView postcodesView;
    private View dividerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_postcode);

        searchView = (EditText) findViewById(R.id.search_query);
        postcodesView = (ListView) findViewById(R.id.postcodes);
        dividerView = findViewById(R.id.divider_above_postcodes_view);

        findViewById(R.id.up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The shadow is added as a footer before any adapter is set, because older ListView
        // versions need footers added before setAdapter. Passing isSelectable false keeps taps on
        // the shadow away from onItemClick.
        View shadow = getLayoutInflater().inflate(R.layout.shadow_horizontal, postcodesView, false);
        postcodesView.addFooterView(shadow, null, false);

        postcodesView.setOnItemClickListener(this);

        findViewById(R.id.toolbar).setVisibility(View.GONE);

        searchView.setHint(R.string.hint_search_location);
        // The initial text is set before the watcher is attached, so it does not fire
        // onTextChanged. The explicit updatePostcodes call below runs the first search instead.
        searchView.setText(getIntent().getStringExtra(EXTRA_USER_INPUT));
        searchView.addTextChangedListener(this);

        // Registration happens before the first request is queued, so its PostcodesReceivedEvent
        // can reach onEvent.
        MpApplication.getEventBus().register(this);

        updatePostcodes();
    }

    /**
     * Empties the list, hides the divider and cancels anything queued under the "get_postcodes"
     * tag. It then queries only when the trimmed input has at least two characters: " g " trims to
     * "g" (length 1) and leaves the list empty, while "ge" sends a request.
     */
    private void updatePostcodes() {
        postcodesView.setAdapter(null);
        dividerView.setVisibility(View.GONE);

        MpApplication.getRequestQueue().cancelAll("get_postcodes");

        if (getUserInput().length() >= 2) {
            GetPostcodesRequest request = new GetPostcodesRequest(getUserInput());
            MpApplication.getRequestQueue().add(request);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(GetPostcodesRequest.PostcodesReceivedEvent event) {
        // Each response replaces the adapter. The divider is shown only when at least one postcode
        // came back.
        postcodesView.setAdapter(new PostcodesAdapter(event.postcodes));
        dividerView.setVisibility(event.postcodes.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updatePostcodes();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is read through the parent's adapter rather than PostcodesAdapter directly,
        // because the footer makes the ListView wrap the adapter and that wrapper resolves the
        // position.
        PostcodeInfo postcode = (PostcodeInfo) parent.getAdapter().getItem(position);

        Intent data = new Intent();
        data.putExtra(EXTRA_POSTCODE, postcode);
        setResult(RESULT_OK, data);
        finish();
    }

    private String getUserInput() {
        return searchView.getText().toString().trim();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.add_postcode);
    }

    @Override
    protected void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    private class PostcodesAdapter extends BaseAdapter {
        @NotNull
        private List<PostcodeInfo> postcodes;

        private PostcodesAdapter(@NotNull List<PostcodeInfo> postcodes) {
            this.postcodes = postcodes;
        }

        @Override
        public int getCount() {
            return postcodes.size();
        }

        @Override
        public PostcodeInfo getItem(int position) {
            return postcodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick works from the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and tagged with a ViewsHolder only when convertView is null.
            // Recycled rows reuse the holder stored in their tag.
            ViewsHolder views;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.two_lines_two_icons_item, parent, false);
                views = new ViewsHolder(convertView);
                convertView.setTag(views);
            } else {
                views = (ViewsHolder) convertView.getTag();
            }

            PostcodeInfo postcode = getItem(position);
            views.fillWithPostcode(postcode);

            return convertView;
        }

        private class ViewsHolder {
            private final TextView cityNameView;
            private final TextView postcodeView;
            private final ImageView leftIconView;
            private final ImageView rightIconView;

            private ViewsHolder(View rootView) {
                cityNameView = (TextView) rootView.findViewById(R.id.line_1);
                postcodeView = (TextView) rootView.findViewById(R.id.line_2);
                leftIconView = (ImageView) rootView.findViewById(R.id.left_icon);
                rightIconView = (ImageView) rootView.findViewById(R.id.right_icon);
            }

            void fillWithPostcode(PostcodeInfo postcode) {
                // The query is read again at bind time, so both the place name and the postal code
                // are passed to boldAllSubStrings together with the text now in the search field.
                String userInput = getUserInput();
                cityNameView.setText(MpUiTextUtils.boldAllSubStrings(postcode.placename, userInput));
                postcodeView.setText(MpUiTextUtils.boldAllSubStrings(postcode.postalcode, userInput));
                leftIconView.setImageResource(R.drawable.ic_location_light_grey_24dp);
                rightIconView.setVisibility(View.GONE);
            }
        }
    }
}
