/*
 * Follows the cars home page from the home screen's first quick link through a body type, a fuel
 * and a dragged minimum price. After each step it checks that the show button's label equals a
 * count taken from the stub server's store with a matching predicate. Each predicate is built from
 * the one before it with and, so every step narrows the last. The results screen must then list
 * exactly the titles the last predicate keeps, in the store's order.
 */
package be.syvirex.m.activities.cars;

import static be.syvirex.m.ApiServerRule.pumpUntil;
import static be.syvirex.m.Screens.find;
import static be.syvirex.m.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.Screens;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchResultsActivityTest;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.RefinementRangeWidget;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import nl.brisabex.android.datamodel.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarsHomepageTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void bodyFuelAndPriceCountTheAutosAndShowThem() {
        screens.start(SpringboardActivity.class).findViewById(R.id.quick_link_1).performClick();
        // The quick link starts the cars page, which Screens builds as the next screen.
        CarsHomepage cars = screens.next(CarsHomepage.class);
        Button show = (Button) cars.findViewById(R.id.right_button);
        DataStore store = api.server().store();
        // Dutch ads in Belgium, built from 2010 on
        Predicate<DataStore.StoredAd> shown = ad -> ad.arc.get(0).equals("auto") && ad.language().equals("nl")
                && store.place(ad.postcode).country.equals("be") && Integer.parseInt(ad.values("auto_bj").get(0)) >= 2010;
        // the count is shown once the search is in; until then the button shows a spinner
        pumpUntil(() -> show.isShown() && show.getText().toString().equals(autos(store, shown)));

        tap(cars.findViewById(R.id.root), "Break");
        // Picking the Break body type keeps only stored ads whose body values include
        // stationwagon.
        Predicate<DataStore.StoredAd> breaks = shown.and(ad -> ad.values("auto_carrosserie").contains("stationwagon"));
        pumpUntil(() -> show.isShown() && show.getText().toString().equals(autos(store, breaks)));
        // Diesel is chosen here, but its count is only checked together with the price below.
        tap(cars.findViewById(R.id.root), "Diesel");
        // the lowest price dragged a third of the way up
        RefinementRangeWidget price = (RefinementRangeWidget) cars.findViewById(R.id.price);
        // The drag runs from the bar's left edge to a third of its width, at half its height,
        // which moves the lowest price; all three events share one timestamp.
        View bar = price.findViewById(R.id.range);
        long time = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, bar.getWidth() / 3f, bar.getHeight() / 2f, 0));
        // The value the widget settled on is read back rather than predicted, so the test doesn't
        // depend on the widget's price scale.
        int minimumEuros = price.getSelectedValues()[0].getValue();
        assertTrue(minimumEuros > 0);
        // Stored prices are in cents, hence the factor 100: a minimum of 5000 euros keeps ads of
        // 500000 cents and more.
        Predicate<DataStore.StoredAd> chosen = breaks.and(ad -> ad.values("auto_brandstof").contains("diesel")
                && ad.priceCents >= minimumEuros * 100);
        pumpUntil(() -> show.isShown() && show.getText().toString().equals(autos(store, chosen)));

        // The layout around the show button opens the search results.
        cars.findViewById(R.id.right_layout).performClick();
        SearchSession results = SearchResultsActivityTest.session(screens.next(SearchResultsActivity.class));
        List<String> titles = results.getItems().stream().map(Ad::getAdTitle).collect(Collectors.toList());
        // Lists are compared, not sets, so the order of the results is checked too.
        assertEquals(store.ads().stream().filter(chosen).map(ad -> ad.title).collect(Collectors.toList()), titles);
    }

    /**
     * The label the button should show, e.g. TOON 12 AUTO'S when twelve stored ads pass the
     * filter.
     */
    private static String autos(DataStore store, Predicate<DataStore.StoredAd> filter) {
        return "TOON " + store.ads().stream().filter(filter).count() + " AUTO'S";
    }
}
