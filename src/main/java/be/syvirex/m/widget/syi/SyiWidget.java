/*
 * Base form widget that shows a title, a required marker and an error line, and recolours them
 * from a validator's verdict. It observes the shared data model. When the ad reports a change to
 * this widget's own part, or the steps object reports a visited widget, it re-runs validate().
 * That method asks the validator for a state and hands it to setUiState. notifyVisited records the
 * widget's tag as visited in the steps object. The child views are looked up in onFinishInflate,
 * so the methods that touch them need inflation to have finished first.
 */
package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.util.syi.SyiSteps;

import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.Nullable;

public abstract class SyiWidget<T> extends FrameLayout implements Observer {

    /**
     * Compared by identity with the notification argument in update, so only a change to this
     * exact part object triggers validation.
     */
    protected SyiAd.Part adPart;
    protected @Nullable
    SyiWidgetValidator validator;
    protected ColorStateList textColorNormalPrimary;
    protected int textColorNormalSecondary;
    protected int textColorError;
    protected TextView titleView;
    protected TextView requiredView;
    protected TextView errorMessageView;

    public SyiWidget(Context context) {
        super(context);
    }

    public SyiWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyiWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SyiWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleView = (TextView) findViewById(R.id.title);
        this.requiredView = (TextView) findViewById(R.id.required);
        this.errorMessageView = (TextView) findViewById(R.id.extra);

        // The title's inflated colours are captured here so that setUiState can restore them after
        // an error state.
        textColorNormalPrimary = titleView.getTextColors();
        textColorNormalSecondary = titleView.getResources().getColor(R.color.secondary_text);
        textColorError = titleView.getResources().getColor(R.color.error_text);
        requiredView.setVisibility(GONE);
    }

    @Override
    public void update(Observable observable, Object o) {
        // Both checks compare by reference, so a notification from another model instance or
        // another part object is ignored.
        if (observable == MpDataModel.getSyiAd() && o == adPart) {
            validate();
        }
        // Any widget being marked visited re-validates every widget handling this notification,
        // not only the widget that was visited.
        if (observable == MpDataModel.getSyiSteps() && o == SyiSteps.Part.VISITED_WIDGET) {
            validate();
        }
    }

    public void validate() {
        if (validator != null) {
            setUiState(validator.getState());
        }
    }

    public void notifyVisited() {
        Object tag = getTag();
        if (tag != null)
            MpDataModel.getSyiSteps().addVisitedWidget(tag.toString());
    }

    public void setTitle(String title) {
        this.titleView.setText(title);
    }

    public void setTitle(int title) {
        this.titleView.setText(title);
    }

    public String getTitle() {
        return this.titleView.getText().toString();
    }

    public void setUiState(SyiAd.Validation state) {
        // The message text comes from the validator, so an error state with no validator recolours
        // the views but leaves the old message untouched.
        if (state.isError()) {
            titleView.setTextColor(textColorError);
            requiredView.setTextColor(textColorError);
            if (validator != null)
                showErrorMessage(validator.getErrorMessage());
        } else {
            titleView.setTextColor(textColorNormalPrimary);
            requiredView.setTextColor(textColorNormalPrimary);
            hideErrorMessage();
        }
    }

    public void setRequired(boolean required) {
        this.requiredView.setVisibility(required ? VISIBLE : GONE);
    }

    public abstract void setValue(T value);

    /**
     * Validates at once, so the new validator's verdict shows without waiting for a model
     * notification. With null, the current colours and message stay as they are.
     */
    public void setValidator(@Nullable SyiWidgetValidator validator) {
        this.validator = validator;
        validate();
    }

    public void setAdPart(SyiAd.Part adPart) {
        this.adPart = adPart;
    }

    public void showErrorMessage(String message) {
        // findViewById returns null when the inflated layout has no view with this id, so widgets
        // without an error line skip this.
        if (errorMessageView != null) {
            errorMessageView.setText(message);
            errorMessageView.setVisibility(VISIBLE);
        }
    }

    public void hideErrorMessage() {
        if (errorMessageView != null) {
            errorMessageView.setText(null);
            // INVISIBLE rather than GONE keeps the line's space in the layout, so the form does
            // not shift when errors come and go.
            errorMessageView.setVisibility(INVISIBLE);
        }
    }
}
