/*
 * Lists the attributes of the ad stored in the shared data model's vipAd as key/value rows, each
 * followed by a one-pixel divider. Attributes whose joined value is empty are skipped. The ad is
 * read from the singleton both when the screen is created and for the title, so vipAd has to be
 * set before this screen opens.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.syvirex.m.R;

import java.util.List;

import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

@Deprecated
public class VipAttributesActivity extends ShBaseDrawerActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MpDataModel dataModel = MpDataModel.getInstance();

        setContentView(R.layout.ad_attributes);

        Ad ad = dataModel.vipAd;

        LinearLayout attributesList = (LinearLayout) findViewById(R.id.attributesList);
        List<Ad.AttributeWithId> attributes = ad.getAttributes();
        for (Ad.AttributeWithId mpAttribute : attributes) {
            String value = listToString(mpAttribute.getAttribute().value);
            if (!TextUtils.isEmpty(value))
                inflateKeyValueRow(attributesList, mpAttribute.getAttribute().title, value);
        }
    }

    @Override
    protected String getActivityTitle() {
        return MpDataModel.getInstance().vipAd.getAdTitle();
    }

    /**
     * Joins the values with ", " and adds no separator after the last one: ["red", "blue",
     * "green"] gives "red, blue, green", ["red"] gives "red", and an empty list returns "" early,
     * which the caller then skips.
     */
    private String listToString(List<String> list) {
        if (list.isEmpty()) {
            return "";
        }
        StringBuffer valueForUser = new StringBuffer();
        for (int i = 0; i < list.size() - 1; i++) {
            valueForUser.append(list.get(i)).append(", ");
        }
        valueForUser.append(list.get(list.size() - 1));
        return valueForUser.toString();
    }

    private void inflateKeyValueRow(ViewGroup viewGroup, String key, String value) {
        // Inflated with attachToRoot false so that the parent's layout params apply but the row is
        // added explicitly below, before its divider.
        View view = getLayoutInflater().inflate(R.layout.key_value_row, viewGroup, false);

        ((TextView) view.findViewById(R.id.keyText)).setText(key);
        ((TextView) view.findViewById(R.id.valueText)).setText(value);
        viewGroup.addView(view);
        View line = new View(this);
        line.setBackgroundColor(getResources().getColor(R.color.inactiveGrey));
        // The divider fills the parent's width and is 1 pixel high, in the inactiveGrey color.
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        viewGroup.addView(line);
    }

}
