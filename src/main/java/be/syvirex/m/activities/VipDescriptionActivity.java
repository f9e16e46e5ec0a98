/*
 * Shows the full description of the data model's current vipAd in a text view, and uses that ad's
 * title as the screen title, so vipAd must be set before launch.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

public class VipDescriptionActivity extends ShBaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MpDataModel dataModel = MpDataModel.getInstance();

        Ad ad = dataModel.vipAd;

        setContentView(R.layout.ad_description);
        TextView descriptionView = (TextView) findViewById(R.id.fullDescription);
        // The text comes from the ad's description accessor meant for web views and is placed as
        // plain text.
        descriptionView.setText(ad.getDescriptionForWebView());
    }

    @Override
    protected String getActivityTitle() {
        return MpDataModel.getInstance().vipAd.getAdTitle();
    }

}
