/*
 * Runs a multi-step ad placement flow in a ViewPager whose pages come from the shared SyiSteps
 * model, while the ad being built is kept in MpDataModel as a SyiAd. On a fresh start, onCreate
 * installs the ad (a restored draft or a new one) and the steps, and wires up the event bus. It
 * then builds the views and adds observers that keep the title, options menu, page indicator and
 * add-pictures button in step with model changes. Page changes push the current index into
 * SyiSteps and analytics, and onStop saves a draft. onDestroy unregisters listeners and deletes
 * the draft after an upload; when finishing, it also undoes the shared wiring and may schedule a
 * reminder notification.
 */
package be.syvirex.m.activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Toast;

import be.syvirex.m.AlarmReceiver;
import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.ads.SyiIntentionHelper;
import be.syvirex.m.ads.SyiIntentionHelperImpl;
import be.syvirex.m.api.model.JsonProperty;
import be.syvirex.m.controllers.ArcSuggestionsController;
import be.syvirex.m.fragments.dialogs.InfoDialogFragment;
import be.syvirex.m.fragments.vip.SyiPreviewFragment;
import be.syvirex.m.fragments.vip.VipFragment;
import be.syvirex.m.model.Property;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.network.requests.ArcPropertiesRequest;
import be.syvirex.m.util.SnackbarUtils;
import be.syvirex.m.util.syi.PicturesStep;
import be.syvirex.m.util.syi.PreviewStep;
import be.syvirex.m.util.syi.SyiAnalytics;
import be.syvirex.m.util.syi.SyiSteps;
import be.syvirex.m.widget.PageIndicator;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SyiActivity extends ShBaseDrawerActivity implements ViewPager.OnPageChangeListener,
        SyiPreviewFragment.PreviewAdHolder, InfoDialogFragment.DialogButtonListener {

    /**
     * Fixed positions in SyiSteps: a new flow starts at the arc step (0), a resumed draft at
     * STATIC_PROPERTIES_STEP_INDEX (2), and resetSyiFlow jumps back to 0.
     */
    public static final int ARC_STEP_INDEX = 0;
    public static final int PICTURES_STEP_INDEX = 1;
    public static final int STATIC_PROPERTIES_STEP_INDEX = 2;

    public static final String GA_SCREEN_NAME = "SYI";
    public static final String EXTRA_SOURCE = "source";
    public static final String EXTRA_AD_PLACED = "ad_placed";
    /**
     * Set by doPositiveClick when the dialog arguments carry EXTRA_AD_PLACED true, just before the
     * activity finishes.
     */
    public static final int RESULT_AD_PLACED = 101;
    public static final String SOURCE_FAB_ON_HOMEPAGE = "fab_on_homepage";
    public static final String SOURCE_LRP_INLINE = "lrp_inline";
    public static final String SOURCE_MAIN_MENU = "main_menu";
    public static final String SOURCE_MENU_ON_PERSONAL_PAGE = "menu_on_personal_page";
    public static final String SOURCE_SYI_DRAFT_NOTIFICATION = "syi_draft_notification";
    /**
     * To pass to startActivityForResult to handle the result in
     * {@link android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)}.
     * onActivityResult will receive {@link #RESULT_AD_PLACED} if an ad was placed successfully.
     */
    public static final int REQUEST_CODE = 36473;
    private SyiIntentionHelper syiIntentionHelper = new SyiIntentionHelperImpl();

    protected FloatingActionsMenu addPicturesView;
    protected ViewPager pagerView;
    private PageIndicator pageIndicator;
    private View takePictureView;
    private View selectPictureView;
    private Snackbar snackbar;
    private int indexOfPreviewStep = -1; // not found
    /**
     * Compared with the pager's current item to decide whether the floating add-pictures menu is
     * shown; looked up once in onCreate.
     */
    private int indexOfPicturesStep;

    /**
     * Ad handed to the preview fragment through PreviewAdHolder; null until setAd is called, and
     * this class does not write it to saved state.
     */
    private Ad ad;

    /**
     * The source string is read back in onCreate and passed to analytics begin or resume, on a
     * fresh start only.
     */
    public static Intent withSource(Context context, String source) {
        Intent activity = new Intent(context, SyiActivity.class);
        activity.putExtra(EXTRA_SOURCE, source);
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh launch replaces the model; a recreated activity reuses the static model so
        // the flow continues. These two registrations are undone in onDestroy only when finishing,
        // so repeating them on each rotation would register them twice.
        if(savedInstanceState == null) {
            setSyiAdToDataModel();
            setStepsToModel();

            // setup events
            MpApplication.getEventBus().register(MpDataModel.getSyiAd().getArcNodesController());
            MpDataModel.getSyiAd().addObserver(MpDataModel.getSyiSteps());

            syiIntentionHelper.putSellIntention();
        }
        // If recreation finds the static model empty, it is rebuilt before finishing because
        // onDestroy dereferences both the ad and the steps.
        if(MpDataModel.getSyiAd() == null || MpDataModel.getSyiSteps() == null) {
            setSyiAdToDataModel();
            setStepsToModel();
            finish();
            return;
        }

        setContentView(R.layout.activity_syi);
        // Looked up after the model exists; getStepIndex yields -1 when a step is not in the list.
        indexOfPreviewStep = getIndexOfPreviewStep();
        indexOfPicturesStep = getIndexOfPicturesStep();

        addPicturesView = (FloatingActionsMenu) findViewById(R.id.add_picture_floating_menu);
        takePictureView = findViewById(R.id.take_picture);
        selectPictureView = findViewById(R.id.select_picture);
        takePictureView.setOnClickListener(onFloatingMenuItemSelectedListener);
        selectPictureView.setOnClickListener(onFloatingMenuItemSelectedListener);

        pagerView = (ViewPager) findViewById(R.id.view_pager);
        pagerView.setAdapter(new PagesAdapter());
        // Opens the pager at the model's current step, so a recreated activity shows the same page
        // as before.
        pagerView.setCurrentItem(MpDataModel.getSyiSteps().getCurrentIndex());
        pagerView.setOnPageChangeListener(this);

        pageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        pageIndicator.setTotalNoOfDots(MpDataModel.getSyiSteps().count());

        // These observers and this registration are removed in onDestroy on every destroy, unlike
        // the fresh-start ones above.
        MpDataModel.getSyiAd().addObserver(menuUpdater);
        MpDataModel.getSyiAd().addObserver(addPicturesButtonUpdater);
        MpDataModel.getSyiSteps().addObserver(pageIndicator);
        MpDataModel.getSyiSteps().addObserver(activityTitleUpdater);
        MpApplication.getEventBus().register(this);

        // After orientation change onPageSelected isn't called, so set the initial dot manually
        if (savedInstanceState != null) {
            pageIndicator.update(MpDataModel.getSyiSteps(), null);
        }

        if (!MpApplication.getDeviceInfo().deviceHasCamera()) {
            takePictureView.setVisibility(View.GONE);
        }

        // true skips the show/hide animation on first layout.
        updateAddPictureView(true);

        final String source = getIntent().getStringExtra(EXTRA_SOURCE);
        if(savedInstanceState == null) {
            // A stored draft makes analytics report a resume instead of a begin; this is skipped
            // on recreation, so a rotation does not count as a new session.
            if(MpDataModel.getSyiAd().draft().exists()) {
                getSyiAnalytics().resume(source);
            } else {
                getSyiAnalytics().begin(source);
            }
            MpApplication.getAdjustTracker().trackPostAdBegin();
        }
        // Marks every step up to and including the current one as visited. For example, current
        // index 2 marks steps 0, 1 and 2; index 0 changes nothing.
        if(MpDataModel.getSyiSteps().getCurrentIndex() > 0) {
            for (int i = 0; i <= MpDataModel.getSyiSteps().getCurrentIndex(); i++) {
                MpDataModel.getSyiSteps().getStep(i).setVisited(true);
            }
        }
        // Runs on every create, including recreation, unlike begin/resume above.
        getSyiAnalytics().stepShown(MpDataModel.getSyiSteps().getCurrentIndex());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cancel any syi notifications because the app is already visible
        MpApplication.getSystemNotifier().cancelSyiDraftNotification();
    }


    /**
     * Clears the current SYI draft, removes data from its forms, and clears its visited information
     * so that the activity may be reused to create a new ad.
     */
    public void resetSyiFlow() {
        MpDataModel.getSyiAd().reset();
        MpDataModel.getSyiAd().draft().delete();
        // Removing the flag makes scheduleSyiDraftNotificationIfNeeded fall back to its default of
        // true, so a reminder can be scheduled again for the new ad.
        MpApplication.getSettings().remove("syi_draft_notification_must_be_scheduled");
        // setCurrentItem triggers onPageSelected when the page changes, which moves the model
        // index and reports the step to analytics.
        pagerView.setCurrentItem(ARC_STEP_INDEX);
        setAllStepsVisited(false);
        getSyiAnalytics().reset();
    }

    protected void setAllStepsVisited(boolean value) {
        SyiSteps steps = MpDataModel.getSyiSteps();
        for (int i = 0; i < steps.count(); i++) {
            SyiSteps.Step step = steps.getStep(i);
            step.setVisited(value);
        }
    }

    protected void setStepsToModel() {
        // A fresh SyiAd is used only to probe draft storage. With a draft, the flow starts at
        // index 2 and skips the category and pictures steps; otherwise it starts at 0.
        int startIndex = new SyiAd().draft().exists() ? STATIC_PROPERTIES_STEP_INDEX : ARC_STEP_INDEX;
        MpDataModel.setSyiSteps(new SyiSteps(startIndex));
    }

    protected void setSyiAdToDataModel() {
        // restoreSyiDraft may return null when nothing is stored, in which case an empty ad is
        // used.
        SyiAd ad = restoreSyiDraft();
        if (ad == null) {
            ad = new SyiAd();
        }
        MpDataModel.setSyiAd(ad);
    }

    /**
     * @return true if the draft was successfully saved
     */
    protected boolean saveSyiDraft(@Nullable SyiAd ad) {
        // Stores nothing and returns false unless the ad exists and has a category chosen.
        boolean saved = false;
        if (ad != null && ad.getCategory() != null) {
            ad.draft().save();
            saved = true;
        }
        return saved;
    }

    @Nullable
    protected SyiAd restoreSyiDraft() {
        return new SyiAd().draft().restore();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps progress when the user leaves the app; the boolean result is
        // ignored here.
        saveSyiDraft(MpDataModel.getSyiAd());
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.place_ad);
    }

    @Override
    protected void onDestroy() {
        MpDataModel.getSyiSteps().deleteObserver(activityTitleUpdater);
        MpDataModel.getSyiSteps().deleteObserver(pageIndicator);
        MpDataModel.getSyiAd().deleteObserver(addPicturesButtonUpdater);
        MpDataModel.getSyiAd().deleteObserver(menuUpdater);
        MpApplication.getEventBus().unregister(this);

        // syiCompleted always asks the SYI upload controller. uploaded goes through the
        // overridable isAdUploaded, so subclasses can supply their own answer for the
        // cancel-analytics and reminder decision below.
        final boolean syiCompleted = MpApplication.getSyiAdUploadController().isAdUploaded();
        final boolean uploaded = isAdUploaded();     // before the recycle below
        // After an upload, the draft, any scheduled reminder and the scheduling flag are all
        // removed, so a later flow starts clean.
        if (syiCompleted) {
            MpDataModel.getSyiAd().draft().delete();
            AlarmReceiver.cancelSyiDraftNotification(MpApplication.getAppContext());
            MpApplication.getSettings().remove("syi_draft_notification_must_be_scheduled");
        }

        // Only when the flow really ends, not on a configuration change, are the fresh-start
        // registrations from onCreate undone and pending arc requests cancelled.
        if (isFinishing()) {
            ArcSuggestionsController arcSuggestionsController = MpDataModel.getSyiAd().getArcNodesController();
            arcSuggestionsController.cancelAllRequests();
            MpDataModel.getSyiAd().deleteObserver(MpDataModel.getSyiSteps());
            MpDataModel.getSyiSteps().clearVisitedWidgets();
            MpApplication.getEventBus().unregister(arcSuggestionsController);
            MpApplication.getSyiAdUploadController().recycle();
        }

        // Leaving without an upload reports a cancel and may schedule a reminder for the draft
        // saved in onStop.
        if (isFinishing() && !uploaded) {
            getSyiAnalytics().cancel(MpDataModel.getSyiAd());
            scheduleSyiDraftNotificationIfNeeded();
        }

        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onEvent(ArcPropertiesRequest.PropertiesReceivedEvent event) {
        List<Property> properties = new ArrayList<>();

        for (JsonProperty p : event.getProperties()) {
            properties.add(Property.newProperty(p));
        }

        if (MpApplication.config().showAltLanguageInSyi()) {
            properties.add(Property.newAlternativeLanguageSwitcherProperty(this));
            properties.add(Property.newAlternativeLanguageTitleProperty(this));
            properties.add(Property.newAlternativeLanguageDescriptionProperty(this));
        }

        MpDataModel.getSyiAd().setProperties(properties);

        if (MpDataModel.getSyiAd().draft().exists()) {
            showDraftRestoredMessageDelayed();
        }
    }

    protected void showDraftRestoredMessageDelayed() {
        // Indefinite snackbar with empty text whose action restarts the flow through resetSyiFlow;
        // it is dismissed by the timer below or by a page change.
        final Snackbar snackbar = Snackbar.make(findViewById(R.id.root), "", Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(getResources().getColor(R.color.primary_text))
            .setAction(R.string.start_again, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetSyiFlow();
                }
            });

        SnackbarUtils.setBackgroundColor(snackbar, getResources().getColor(R.color.yellow_dark));
        // Shown after 500 ms and dismissed at 3500 ms, so it stays up about three seconds. The
        // field is assigned only when it shows, so onPageSelected and the second runnable can
        // reach it only from then on.
        pagerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                SyiActivity.this.snackbar = snackbar;
                snackbar.show();
            }
        }, 500);

        pagerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A page change may already have dismissed and cleared it, hence the null check.
                if (SyiActivity.this.snackbar != null) {
                    SyiActivity.this.snackbar.dismiss();
                    SyiActivity.this.snackbar = null;
                }
            }
        }, 3500);
    }

    @SuppressWarnings("unused")
    public void onEvent(ArcPropertiesRequest.PropertiesRequestFailedEvent event) {
        Toast.makeText(this, event.getUserFriendlyMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // ignore
    }

    @Override
    public void onPageSelected(int page) {
        // Analytics, model index and add-pictures button are updated in that order for each page
        // change.
        getSyiAnalytics().stepShown(page);
        MpDataModel.getSyiSteps().setCurrent(page);
        updateAddPictureView(false);
        if (snackbar != null) { // avoid cluttering the interface
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void updateAddPictureView(boolean immediately) {
        // The limit counts as reached only when the image count equals MAX_IMAGES_COUNT; then the
        // menu is hidden at once on any page. Otherwise it shows only on the pictures step.
        boolean pictureCountLimitReached = MpDataModel.getSyiAd().getImages().size() == SyiAd.MAX_IMAGES_COUNT;
        if (pictureCountLimitReached) {
            hideAddPicturesView(true);
        } else if (pagerView.getCurrentItem() == indexOfPicturesStep) {
            showAddPicturesView(immediately);
        } else {
            hideAddPicturesView(immediately);
        }
    }

    private void showAddPicturesView(boolean immediately) {
        // Guarded so repeated calls do not restart the pop-in. The plus button grows from scale 0
        // to 1 with an overshoot, taking 0 ms when immediate. setListener(null) drops the hide
        // listener, which would otherwise set GONE when this animation ends.
        if (addPicturesView.getVisibility() != View.VISIBLE) {
            // The child at index 2 is the main plus button
            final View plusButton = addPicturesView.getChildAt(2);
            plusButton.setScaleX(0f);
            plusButton.setScaleY(0f);
            addPicturesView.setVisibility(View.VISIBLE);
            plusButton.animate()
                    .setInterpolator(new OvershootInterpolator())
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(immediately ? 0 : 200)
                    .setListener(null)
                    .start();
        }
    }

    private void hideAddPicturesView(boolean immediately) {
        if (addPicturesView.getVisibility() == View.VISIBLE) {
            // Sub-buttons are collapsed first; the plus button shrinks to scale 0, and only when
            // the animation ends is the whole menu set GONE.
            addPicturesView.collapse();
            // The child at index 2 is the main plus button
            final View plusButton = addPicturesView.getChildAt(2);
            plusButton.animate()
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(immediately ? 0 : 100)
                    .scaleX(0f)
                    .scaleY(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            addPicturesView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) { }

                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    })
                    .start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Hides the keyboard each time the pager settles after a swipe or a programmatic page
        // change.
        switch(state) {
            case ViewPager.SCROLL_STATE_IDLE:
                MpApplication.hideKeyboard(getWindow());
                break;
        }
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    private Observer activityTitleUpdater = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            // Runs whenever SyiSteps notifies; the preview step gets its own title and every other
            // step gets the default one.
            if(MpDataModel.getSyiSteps().getCurrentIndex() == indexOfPreviewStep) {
                getSupportActionBar().setTitle(R.string.activity_title_on_preview_step);
            } else {
                getSupportActionBar().setTitle(getActivityTitle());
            }
        }
    };

    private Observer menuUpdater = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Any ad change rebuilds the menu, so onPrepareOptionsMenu re-checks whether the
            // next-step item is enabled.
            invalidateOptionsMenu();
        }
    };

    /**
     * In the PicturesStep of SYI the 'add' button has to be reinvestigated whenever the images
     * change.
     */
    private Observer addPicturesButtonUpdater = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Reference comparison with the enum constant; notifications about other parts of the
            // ad are ignored.
            if(data == SyiAd.Part.IMAGES) {
                updateAddPictureView(true);
            }
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true when the next-step item exists, so the menu is displayed even if super
        // returned false.
        boolean superResult = super.onPrepareOptionsMenu(menu);

        MenuItem nextStepMenuItem = menu.findItem(R.id.next_step);
        if (nextStepMenuItem != null) {
            prepareNextStepMenuItem(nextStepMenuItem);
            superResult = true;
        }

        return superResult;
    }

    private void prepareNextStepMenuItem(final @NotNull MenuItem nextStepMenuItem) {
        int stepId = MpDataModel.getSyiSteps().getCurrentIndex();
        SyiSteps.Step currentStep = MpDataModel.getSyiSteps().getStep(stepId);
        // Enabled only while the current step is VALID; menuUpdater re-runs this after each ad
        // change.
        nextStepMenuItem.setEnabled(currentStep.getState() == SyiSteps.Step.State.VALID);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.next_step) {
            // Handled here, then still passed to super.
            gotoNextStep();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posting on the event bus lets code without a reference to this activity switch steps.
     * onEventMainThread receives it only while this activity is registered, from onCreate until
     * onDestroy.
     */
    public static void requestGotoStep(SyiSteps.Step step) {
        MpApplication.getEventBus().post(new GotoStepRequestedEvent(step));
    }

    public void onEventMainThread(GotoStepRequestedEvent event) {
        gotoStep(event.step);
    }

    public void gotoStep(SyiSteps.Step step) {
        // An unknown step yields -1; it is logged and the page stays where it is.
        int stepIndex = MpDataModel.getSyiSteps().getStepIndex(step);
        if(stepIndex == -1) {
            Logger.w("TWH", "No such step: " + step);
        } else {
            pagerView.setCurrentItem(stepIndex);
        }
    }

    public void gotoNextStep() {
        SyiSteps steps = MpDataModel.getSyiSteps();
        int currentStep = steps.getCurrentIndex();
        int nextStep = currentStep + 1;
        // For example, with 5 steps and current index 4, next is 5 ≥ 5, so a warning is logged.
        // Otherwise setCurrentItem fires onPageSelected.
        if(nextStep >= steps.count()) {
            Logger.w("TWH", "Step " + nextStep + " is last step, cannot go to next step");
        } else {
            pagerView.setCurrentItem(nextStep);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded menu, then steps back one page; only on the first step
        // does it leave the activity.
        if (addPicturesView.isExpanded()) {
            addPicturesView.collapse();
        } else {
            int currentStep = MpDataModel.getSyiSteps().getCurrentIndex();
            if(currentStep > 0) {
                pagerView.setCurrentItem(currentStep - 1);
            } else {
                super.onBackPressed();
            }
        }
    }

    public boolean gotoFirstInvalidStep() {
        // Goes to the first step, in order, that is not VALID and returns true; returns false when
        // all steps are valid.
        for (int i=0; i<MpDataModel.getSyiSteps().count(); i++) {
            SyiSteps.Step step = MpDataModel.getSyiSteps().getStep(i);
            if(step.getState() != SyiSteps.Step.State.VALID) {
                gotoStep(step);
                return true;
            }
        }
        return false;
    }

    private static class GotoStepRequestedEvent {
        public final SyiSteps.Step step;

        private GotoStepRequestedEvent(SyiSteps.Step step) {
            this.step = step;
        }
    }

    /**
     * Carries the id of the take-picture or select-picture view so subscribers can tell which was
     * tapped.
     */
    public static class OnFloatingMenuItemSelectedEvent {
        public final int viewId;

        public OnFloatingMenuItemSelectedEvent(int viewId) {
            this.viewId = viewId;
        }
    }

    private View.OnClickListener onFloatingMenuItemSelectedListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            MpApplication.getEventBus().post(new OnFloatingMenuItemSelectedEvent(view.getId()));
            // The menu is collapsed without animation 250 ms after the tap.
            collapseAddPicturesViewDelayed();
        }

        void collapseAddPicturesViewDelayed() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    addPicturesView.collapseImmediately();
                }
            }, 250);
        }
    };

    /** Whether this flow's upload is done (RyiActivity asks the RYI controller). */
    protected boolean isAdUploaded() {
        return MpApplication.getSyiAdUploadController().isAdUploaded();
    }

    private void scheduleSyiDraftNotificationIfNeeded() {
        // The flag defaults to true, so the first unfinished flow schedules a reminder, if remote
        // config enables it. The flag is then set false, so later flows skip this until
        // resetSyiFlow or a completed upload removes it.
        boolean mustBeScheduled = MpApplication.getSettings().getBoolean(
                "syi_draft_notification_must_be_scheduled",
                true);

        if (mustBeScheduled) {
            boolean syiDraftNotificationsEnabled =
                    MpApplication.getRemoteConfig().getBoolean(
                            "syi_draft_notification");

            if (syiDraftNotificationsEnabled) {
                AlarmReceiver.scheduleSyiDraftNotification(MpApplication.getAppContext());
                MpApplication.getSettings().putBoolean("syi_draft_notification_must_be_scheduled",
                        false);
            }
        }
    }

    /**
     * Page count and page contents are read from the shared SyiSteps each time. Each page gets a
     * new fragment built reflectively from the step's fragment class.
     */
    private class PagesAdapter extends FragmentStatePagerAdapter {
        public PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            SyiSteps steps = MpDataModel.getSyiSteps();
            SyiSteps.Step step = steps.getStep(i);
            Class<? extends Fragment> fragment = step.fragment();

            try {
                // Needs an accessible no-argument constructor; on either reflection failure it
                // logs and returns null.
                return fragment.newInstance();
            } catch (InstantiationException e) {
                Logger.e("TWH", "Cannot create fragment " + fragment.getSimpleName(), e);
            } catch (IllegalAccessException e) {
                Logger.e("TWH", "Cannot create fragment " + fragment.getSimpleName(), e);
            }

            return null;
        }

        @Override
        public int getCount() {
            SyiSteps steps = MpDataModel.getSyiSteps();
            return steps.count();
        }
    }

    @Override
    public Ad getAd(VipFragment f) {
        return ad;
    }

    @Override
    public void setAd(VipFragment f, Ad ad) {
        this.ad = ad;
    }

    @Override
    public void deleteAd(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void callSeller(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void getAdDetails(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void favoriteAd(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void unfavoriteAd(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void startTopUpFlow(VipFragment f) {
        // NVT, ad is not yet placed
    }

    @Override
    public void startBuyItNowFlow(VipFragment f, String buyItNowPaymentUrl) {
        // nvt
    }

    @Override
    public void editAd(VipFragment f) {
        // nvt
    }

    @Override
    public void invalidateAd(VipFragment vipFragment) {
        // nvt
    }

    @Override
    public boolean isAdOnScreen(VipFragment f) {
        return false;
    }

    @Override
    public void doPositiveClick(Bundle args) {
        // null arguments count as not placed. Otherwise the activity finishes with
        // RESULT_AD_PLACED, so the caller's onActivityResult sees it.
        boolean adPlaced = (args != null) && args.getBoolean(EXTRA_AD_PLACED);
        if (adPlaced) {
            setResult(RESULT_AD_PLACED);
            finish();
        }
    }

    @Override
    public void doNegativeClick(Bundle args) {
        // nothing
    }

    protected int getIndexOfPreviewStep() {
        // A new PreviewStep serves only as the lookup key for getStepIndex; -1 means the step list
        // has no such step.
        return MpDataModel.getSyiSteps().getStepIndex(new PreviewStep(null));
    }

    protected int getIndexOfPicturesStep() {
        return MpDataModel.getSyiSteps().getStepIndex(new PicturesStep());
    }

    @Override
    protected boolean isReplaceUpNavigation() {
        return false;
    }

    @Override
    protected boolean isLockMainMenuClosed() {
        return true;
    }

    protected SyiAnalytics getSyiAnalytics() {
        return SyiAnalytics.getInstance();
    }
}
