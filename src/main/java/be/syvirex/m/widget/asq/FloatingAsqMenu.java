/*
 * A floating action menu for contacting the seller of an Ad. After inflation it adds six mini
 * buttons (email, SMS, call, bids, chat, website) that share one onAsqMenuItemClickListener, and
 * it replaces the library's main button with one whose icon is a TwoIconsDrawable animated with
 * the menu's expand and collapse. The Ad comes from the external FloatingAsqMenuListener set
 * through setListener and held by that shared click listener. onPrepareMenu reads the Ad to show
 * only the buttons that fit it, and clicks go back to the same external listener.
 */
package be.syvirex.m.widget.asq;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import be.syvirex.m.R;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class FloatingAsqMenu extends FloatingActionsMenu {

    private FloatingActionButton emailView;
    private FloatingActionButton smsView;
    private FloatingActionButton callView;
    private FloatingActionButton bidView;
    private FloatingActionButton chatView;
    private FloatingActionButton websiteView;

    /**
     * Created in init and attached to every item by newMenuItemView, so it must exist before
     * addMenuItems runs.
     */
    @NotNull private onAsqMenuItemClickListener onMenuItemClickListener;

    public FloatingAsqMenu(final Context context) {
        super(context);
    }

    public FloatingAsqMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingAsqMenu(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(final Context context, final AttributeSet attrs) {
        super.init(context, attrs);

        this.onMenuItemClickListener = new onAsqMenuItemClickListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The six item fields are set only here, so onPrepareMenu must not be called before
        // inflation has finished.
        addMenuItems();
    }

    private void addMenuItems() {
        emailView = newMenuItemView(R.id.fab_email, R.drawable.ic_email_white_24dp, R.string.email);
        smsView = newMenuItemView(R.id.fab_sms, R.drawable.ic_textsms_white_24dp, R.string.sms);
        callView = newMenuItemView(R.id.fab_call, R.drawable.ic_call_white_24dp, R.string.call);
        bidView = newMenuItemView(R.id.fab_bid, R.drawable.ic_bid_white_24dp, R.string.bids);
        chatView = newMenuItemView(R.id.fab_chat, R.drawable.ic_chat_white_24dp, R.string.chat);
        websiteView = newMenuItemView(R.id.fab_website, R.drawable.ic_globe_white_24dp, R.string.visit_website);

        addButton(emailView, smsView, callView, bidView, chatView, websiteView);
    }

    /**
     * The id given here is what onAsqMenuItemClickListener switches on to pick a callback, so it
     * must stay one of the six fab ids.
     */
    private FloatingActionButton newMenuItemView(@IdRes int id, @DrawableRes int icon, @StringRes int title) {
        final FloatingActionButton button = new FloatingActionButton(getContext());
        button.setId(id);
        button.setIcon(icon);
        button.setTitle(getContext().getString(title));
        button.setSize(FloatingActionButton.SIZE_MINI);
        button.setColorNormal(getContext().getResources().getColor(R.color.fab_menu_item_color_normal));
        button.setColorPressed(getContext().getResources().getColor(R.color.fab_menu_item_color_pressed));
        button.setOnClickListener(onMenuItemClickListener);
        return button;
    }

    /**
     * When no Ad is available (no listener set, or it returns null), the visibilities are left as
     * they were. Call and SMS share one condition: the device can make calls and the phone is
     * non-blank after trimming, so a phone of "  " hides both. The website item needs isIcasAd
     * true and a non-empty getIcasUrl.
     */
    public void onPrepareMenu() {
        Ad ad = getAd();
        if (ad != null) {
            boolean deviceCanMakeCalls = MpApplication.getDeviceInfo().deviceCanMakeCalls();
            boolean sellerHasPhoneNumber = (ad.getPhone() != null) && (ad.getPhone().trim().length() != 0);
            boolean canCallSeller = deviceCanMakeCalls && sellerHasPhoneNumber;

            callView.setVisibility(canCallSeller ? View.VISIBLE : View.GONE);
            smsView.setVisibility(canCallSeller ? View.VISIBLE : View.GONE);
            bidView.setVisibility(ad.isAllowBids() ? View.VISIBLE : View.GONE);
            emailView.setVisibility(ad.isEmailEnabled() ? View.VISIBLE : View.GONE);
            chatView.setVisibility(ad.isChatEnabled() ? View.VISIBLE : View.GONE);
            websiteView.setVisibility(ad.isIcasAd() && !TextUtils.isEmpty(ad.getIcasUrl()) ? View.VISIBLE : View.GONE);
        }
    }

    @Nullable
    private Ad getAd() {
        Ad ad = onMenuItemClickListener.getAdForAsq();
        return ad == null ? null : ad;
    }

    @Override
    protected void createAddButton(Context context) {
        // Uses the add-button colors for both the normal and pressed states, and draws a
        // TwoIconsDrawable instead of the default icon.
        mAddButton = new AddFloatingActionButton(context) {
            @Override
            protected void updateBackground() {
                mColorNormal = mAddButtonColorNormal;
                mColorPressed = mAddButtonColorPressed;
                super.updateBackground();
            }

            @Override
            protected Drawable getIconDrawable() {
                // Expand drives transitionValue from 0 to 2, so the chat icon shrinks away by 1
                // and the cancel icon grows back to full size by 2; collapse runs the reverse.
                // Both animators join the menu's own animation sets, so they play with the item
                // animations, and the overshoot briefly carries the value past its ends.
                final Drawable chat = getResources().getDrawable(R.drawable.ic_fab_chat);
                final Drawable cross = getResources().getDrawable(R.drawable.ic_fab_cancel);
                final Drawable crossAndPlus = new TwoIconsDrawable(new Drawable[] { chat, cross });

                final ObjectAnimator collapseAnimator = ObjectAnimator.ofFloat(crossAndPlus, "transitionValue", 2f, 0f);
                final ObjectAnimator expandAnimator = ObjectAnimator.ofFloat(crossAndPlus, "transitionValue", 0f, 2f);
                final OvershootInterpolator interpolator = new OvershootInterpolator();
                collapseAnimator.setInterpolator(interpolator);
                expandAnimator.setInterpolator(interpolator);

                mExpandAnimation.play(expandAnimator);
                mCollapseAnimation.play(collapseAnimator);

                return crossAndPlus;
            }
        };
        mAddButton.setId(R.id.fab_expand_menu_button);
        mAddButton.setSize(mAddButtonSize);
        mAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(mAddButton, super.generateDefaultLayoutParams());
        mButtonsCount++;
    }

    /**
     * Passing null clears the listener: clicks are then ignored and onPrepareMenu leaves the
     * visibilities unchanged.
     */
    public void setListener(@Nullable FloatingAsqMenuListener listener) {
        onMenuItemClickListener.setExternalListener(listener);
    }

    /**
     * getAdForAsq may return null, and then no click callback is made; each callback gets the Ad
     * fetched at click time.
     */
    public interface FloatingAsqMenuListener {
        @Nullable Ad getAdForAsq();
        void onEmailClick(@NotNull Ad ad);
        void onSmsClick(@NotNull Ad ad);
        void onCallClick(@NotNull Ad ad);
        void onChatClick(@NotNull Ad ad);
        void onBidClick(@NotNull Ad ad);
        void onWebsiteClick(@NotNull Ad ad);
    }
}
