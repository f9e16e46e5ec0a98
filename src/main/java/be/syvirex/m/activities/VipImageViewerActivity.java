/*
 * Pages full-screen through the images of the data model's vipAd, with a page indicator that
 * follows the selected page and a selected page that survives recreation. A floating contact menu
 * offers email, SMS, call, bid, chat and website actions. Each action sends an analytics event,
 * sets its own result code and finishes, leaving the actual contact to the caller. The contact
 * button is shown only when the ad is not the logged-in user's own, and it hides while a picture
 * is zoomed in. Zoom events arrive on the event bus, registered at the end of onCreate and
 * unregistered in onDestroy.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.fragments.VipImageFragment;
import be.syvirex.m.util.FloatUtils;
import be.syvirex.m.widget.asq.FloatingAsqMenu;
import be.syvirex.m.widget.asq.MenuProtectionShower;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.uielements.FabFlipper;
import nl.brisabex.android.uielements.PageControl;

import org.jetbrains.annotations.NotNull;

public class VipImageViewerActivity extends ShBaseActivity implements FloatingAsqMenu.FloatingAsqMenuListener {

    private static final String SELECTED_PAGE = "SELECTED_PAGE";

    private Ad ad;
    private ViewPager imagePager;
    private VipImagePagerAdapter pagerAdapter;
    private PageControl pageControl;
    private FloatingAsqMenu asqMenu;
    private FabFlipper fabFlipper;
    private View contactMenuProtectionView;

    /**
     * The caller starts this screen with this request code and reads one of the result codes
     * below, 10 to 15, each unique, to learn which contact action was picked.
     */
    public final static int REQUEST_CODE = 11;
    public final static int RESULT_CODE_EMAIL_SELLER = 10;
    public final static int RESULT_CODE_SMS_SELLER = 11;
    public final static int RESULT_CODE_CALL_SELLER = 12;
    public final static int RESULT_CODE_PLACE_BID = 13;
    public final static int RESULT_CODE_CHAT_SELLER = 14;
    public static final int RESULT_CODE_OPEN_WEBSITE = 15;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_swiper);

        ad = MpDataModel.getInstance().vipAd;
        // Without an ad there is nothing to page through, so the activity closes before any view
        // wiring or bus registration.
        if (ad == null) {
            finish();
            return;
        }

        pageControl = (PageControl) findViewById(R.id.page_control);
        pageControl.setPageCount(ad.getImages().size());
        pageControl.setCurrentPage(0);

        pagerAdapter = new VipImagePagerAdapter(getSupportFragmentManager());
        imagePager = ((ViewPager) findViewById(R.id.vipImagePager));
        imagePager.setAdapter(pagerAdapter);
        imagePager.setOnPageChangeListener(new ImageChangedListener());

        contactMenuProtectionView = findViewById(R.id.contact_menu_protection);
        // Tapping the overlay behind the expanded contact menu collapses it.
        contactMenuProtectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                asqMenu.collapse();
            }
        });

        fabFlipper = (FabFlipper) findViewById(R.id.fab_switcher);
        asqMenu = (FloatingAsqMenu) findViewById(R.id.contact_menu);
        asqMenu.setListener(this);
        asqMenu.setOnFloatingActionsMenuUpdateListener(new MenuProtectionShower(contactMenuProtectionView));
        asqMenu.onPrepareMenu();

        // The contact button is revealed after half a second, and only for other users' ads.
        if (!isOwnAd()) {
            fabFlipper.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fabFlipper.showFab();
                }
            }, 500L);
        }

        MpApplication.getEventBus().register(this);
    }

    @Override
    protected String getActivityTitle() {
        return "";
    }

    /**
     * Returns the normal-size URL of image i; i must be within the ad's image list.
     */
    public String getImageUrl(int i) {
        return ad.getImages().get(i).normal.url;
    }

    private class VipImagePagerAdapter extends FragmentStatePagerAdapter {

        public VipImagePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The state adapter creates a fragment for each page from its URL when the pager needs
            // it.
            return VipImageFragment.newInstance(getImageUrl(i));
        }

        @Override
        public int getCount() {
            return ad.getImages().size();
        }

    }

    private class ImageChangedListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int arg0) {
            //Ignore
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            //Ignore
        }

        @Override
        public void onPageSelected(int newPage) {
            pageControl.setCurrentPage(newPage);
        }

    }


    @Override
    public void onEmailClick(@NotNull Ad ad) {
        report("EmailClick");
        setResult(RESULT_CODE_EMAIL_SELLER);
        finish();
    }

    @Override
    public void onSmsClick(@NotNull Ad ad) {
        report("SMSClick");
        setResult(RESULT_CODE_SMS_SELLER);
        finish();
    }

    @Override
    public void onCallClick(@NotNull Ad ad) {
        report("PhoneClick");
        setResult(RESULT_CODE_CALL_SELLER);
        finish();
    }

    @Override
    public void onBidClick(@NotNull Ad ad) {
        report("BidClick");
        setResult(RESULT_CODE_PLACE_BID);
        finish();
    }

    @Override
    public void onChatClick(@NotNull Ad ad) {
        report("ChatClick");
        setResult(RESULT_CODE_CHAT_SELLER);
        finish();
    }

    @Override
    public void onWebsiteClick(@NotNull Ad ad) {
        report("WebsiteClick");
        setResult(RESULT_CODE_OPEN_WEBSITE);
        finish();
    }

    @SuppressWarnings("unused")
    public void onEvent(VipImageFragment.PictureZoomLevelChangedEvent event) {
        if (!isOwnAd()) {
            // A level of 1 means no zoom, checked through FloatUtils.areEquals rather than ==:
            // level 2.0 hides the button, 1.0 shows it again. The change is posted 250 ms later.
            final boolean pictureZoomedIn = !FloatUtils.areEquals(event.level, 1f);
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (pictureZoomedIn) {
                        fabFlipper.hideFab();
                    } else {
                        fabFlipper.showFab();
                    }
                }
            };
            fabFlipper.postDelayed(r, 250L);
        }
    }

    @Override
    @Nullable
    public Ad getAdForAsq() {
        return ad;
    }

    @Override
    protected void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    private boolean isOwnAd() {
        // The ad counts as the user's own when its user uid equals the logged-in user id.
        return ad.getUser().uid == MpApplication.getInstance().getLoggedInUserId();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page is saved here and restored in onRestoreInstanceState, which runs after
        // onCreate has attached the adapter.
        outState.putInt(SELECTED_PAGE, imagePager.getCurrentItem());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(SELECTED_PAGE)) {
            imagePager.setCurrentItem(savedInstanceState.getInt(SELECTED_PAGE));
        }
    }

    private void report(String event) {
        // Uses the screen name as the event category, the action name as the event, and null for
        // both remaining arguments.
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), event, null, null);
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return "ImageView";
    }
}
