/*
 * Presents a property with two choices as a pair of radio buttons, each tagged with its ValuePair
 * from the property's possible values. setupWith binds the title, required mark and both options,
 * and a change in the group is reported to the listener as a one-element list holding the checked
 * option.
 */
package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import be.syvirex.m.R;
import be.syvirex.m.model.OptionsProperty;
import be.syvirex.m.model.Property;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

public class SyiTwoOptionsWidget extends SyiOptionsWidget implements RadioGroup.OnCheckedChangeListener {

    private RadioGroup radioGroup;
    private RadioButton radioButton1;
    private RadioButton radioButton2;

    public SyiTwoOptionsWidget(Context context) {
        super(context);
    }

    public SyiTwoOptionsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SyiTwoOptionsWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        inflate(getContext(), R.layout.widget_syi_two_options, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        radioButton1 = (RadioButton) findViewById(R.id.radio_button_1);
        radioButton2 = (RadioButton) findViewById(R.id.radio_button_2);
        // The group is taken as the direct parent of the first button, so the layout must keep
        // that button inside the RadioGroup.
        radioGroup = (RadioGroup) radioButton1.getParent();
        radioGroup.setOnCheckedChangeListener(this);
    }

    public void setupWith(Property property) {
        // Only OptionsProperty is accepted; any other Property type throws
        // IllegalArgumentException.
        if (property instanceof OptionsProperty) {
            tag = property.getId();
            hint = property.getHint();
            titleView.setText(property.getTitle());
            requiredView.setVisibility(property.isRequired() ? View.VISIBLE : View.GONE);

            if (property.getConstraints() != null) {

                // Needs at least two possible values, since List.get throws for fewer; values
                // after the second are ignored. Without constraints the buttons keep their layout
                // text and no tag.
                List<ValuePair> possibleValues = property.getConstraints().getPossibleValues();
                radioButton1.setTag(possibleValues.get(0));
                radioButton1.setText(possibleValues.get(0).title);
                radioButton2.setTag(possibleValues.get(1));
                radioButton2.setText(possibleValues.get(1).title);
            }
        } else {
            throw new IllegalArgumentException("Cannot setup OptionsWidget with " + property.getClass().getSimpleName());
        }
    }

    @Override
    public void setListener(OnOptionsSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (listener != null) {
            List<ValuePair> checkedOption = new ArrayList<>();
            // Every id other than the first button's maps to the second button, and the list
            // always has exactly one entry.
            if (checkedId == radioButton1.getId()) {
                checkedOption.add((ValuePair) radioButton1.getTag());
            } else {
                checkedOption.add((ValuePair) radioButton2.getTag());
            }

            listener.onOptionsSelected(this, checkedOption);
        }
    }
}
