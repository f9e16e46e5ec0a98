/*
 * Forwards an incoming link as an implicit "twh.open.ulink" intent with the same data, extras and
 * referrer, then closes itself whether or not a handler exists.
 */
package be.syvirex.m.ulinks;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class ULinksRouterActivity extends Activity {

    public static final String INTENT_ACTION_OPEN_ULINK = "twh.open.ulink";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(INTENT_ACTION_OPEN_ULINK);
        // Need to add all of the parameters from non-explicit intents
        i.setData(getIntent().getData());
        i.putExtras(getIntent());

        // Resolved here so the next activity reads this activity's caller from the extra, not this
        // router.
        Uri referrer = ReferrerUtils.getReferrer(this);
        ReferrerUtils.putReferrer(i, referrer);

        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.e("TWH", "", e);
        }
        // Reached on both success and failure.
        finish();
    }
}
