/*
 * Migrates saved searches whose refinements still hold old mileage bucket keys into the numeric
 * km_stand and km_stand__tot refinements. The public replace walks the rows, parses each row's
 * params JSON, rewrites the refinements through the private replace, and builds a new row that
 * keeps the id, title and subtitle. Three static tables, one per vehicle family, map each bucket
 * key to its lower and upper kilometre bound, where null means open on that side. The tables are
 * filled once in the static block and only read afterwards.
 */
package be.syvirex.m.db;

import android.util.Pair;

import be.syvirex.m.search.SearchParams;

import com.ebay.ecg.mobile.common.android.util.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoKmReplacer {
	/**
	 * Car buckets. The first has no lower bound and the last has no upper bound, and
	 * putKmStandRefinements turns each null into a missing key rather than a value.
	 */
	private static Map<String, Pair<Integer, Integer>> autoKmMap = new HashMap<>();
	/**
	 * Camper buckets share the -km suffix and some key texts with the motor table, but the ranges
	 * differ: here 50-000-75-000-km is followed by 75-000-100-000-km, while for motors 75-000-km
	 * is the open top bucket.
	 */
	private static Map<String, Pair<Integer, Integer>> camperKmMap = new HashMap<>();
	private static Map<String, Pair<Integer, Integer>> motorKmMap = new HashMap<>();

	static {
		autoKmMap.put("tot-20-000", new Pair<Integer, Integer>(null, 20_000));
		autoKmMap.put("20-000-30-000", new Pair<>(20_000, 30_000));
		autoKmMap.put("30-000-40-000", new Pair<>(30_000, 40_000));
		autoKmMap.put("40-000-50-000", new Pair<>(40_000, 50_000));
		autoKmMap.put("50-000-60-000", new Pair<>(50_000, 60_000));
		autoKmMap.put("60-000-70-000", new Pair<>(60_000, 70_000));
		autoKmMap.put("70-000-80-000", new Pair<>(70_000, 80_000));
		autoKmMap.put("80-000-90-000", new Pair<>(80_000, 90_000));
		autoKmMap.put("90-000-100-000", new Pair<>(90_000, 100_000));
		autoKmMap.put("100-000-120-000", new Pair<>(100_000, 120_000));
		autoKmMap.put("120-000-140-000", new Pair<>(120_000, 140_000));
		autoKmMap.put("140-000-160-000", new Pair<>(140_000, 160_000));
		autoKmMap.put("160-000-180-000", new Pair<>(160_000, 180_000));
		autoKmMap.put("180-000-200-000", new Pair<>(180_000, 200_000));
		autoKmMap.put("200-000-250-000", new Pair<>(200_000, 250_000));
		autoKmMap.put("250-000-300-000", new Pair<>(250_000, 300_000));
		autoKmMap.put("300-000-en-meer", new Pair<Integer, Integer>(300_000, null));

		camperKmMap.put("10-000-km", new Pair<Integer, Integer>(null, 10_000));
		camperKmMap.put("10-000-20-000-km", new Pair<>(10_000, 20_000));
		camperKmMap.put("20-000-30-000-km", new Pair<>(20_000, 30_000));
		camperKmMap.put("30-000-40-000-km", new Pair<>(30_000, 40_000));
		camperKmMap.put("40-000-50-000-km", new Pair<>(40_000, 50_000));
		camperKmMap.put("50-000-75-000-km", new Pair<>(50_000, 75_000));
		camperKmMap.put("75-000-100-000-km", new Pair<>(75_000, 100_000));
		camperKmMap.put("100-000-150-000-km", new Pair<>(100_000, 150_000));
		camperKmMap.put("150-000-200-000-km", new Pair<>(150_000, 200_000));
		camperKmMap.put("200-000-300-000-km", new Pair<>(200_000, 300_000));
		camperKmMap.put("300-000-km", new Pair<Integer, Integer>(300_000, null));

		motorKmMap.put("10000-km", new Pair<Integer, Integer>(null, 10_000));
		motorKmMap.put("10-000-20-000-km", new Pair<>(10_000, 20_000));
		motorKmMap.put("20-000-30-000-km", new Pair<>(20_000, 30_000));
		motorKmMap.put("30-000-40-000-km", new Pair<>(30_000, 40_000));
		motorKmMap.put("40-000-50-000-km", new Pair<>(40_000, 50_000));
		motorKmMap.put("50-000-75-000-km", new Pair<>(50_000, 75_000));
		motorKmMap.put("75-000-km", new Pair<Integer, Integer>(75_000, null));
	}

	@NotNull
	public List<SavedSearchRow> replace(@NotNull List<SavedSearchRow> original) {
		// A row is left out of the result when the private replace returns null, which happens
		// when its params do not parse. SavedSearches only writes back the rows returned here, so
		// any other row stays as it was in storage.
		ArrayList<SavedSearchRow> updated = new ArrayList<>();
		for (SavedSearchRow originalRow : original) {
			SearchParams updatedParams = replace(SearchParams.fromJson(originalRow.params));
			if (updatedParams != null) {
				updated.add(
						new SavedSearchRow(originalRow.id, originalRow.title, originalRow.subtitle, updatedParams.toJson()));
			}
		}
		return updated;
	}

	@Nullable
	private SearchParams replace(@Nullable SearchParams bla) {
		SearchParams updatedParams = null;
		if (bla != null) {
			// Works on a copy so the parsed input is not changed; the rebuilt map then replaces
			// the copy's refinements as a whole.
			updatedParams = bla.getCopy();
			Map<String, ArrayList<String>> refinements = bla.getRefinements();
			if (refinements != null) {
				HashMap<String, ArrayList<String>> updatedRefinements = new HashMap<>();
				// Each of the three old keys is dropped and replaced by the shared km_stand pair,
				// and every other refinement is carried over under its own key. If several old
				// keys are present, they write the same two keys, so later ones in the map's
				// iteration order overwrite earlier ones.
				for (String refinementId : refinements.keySet()) {
					ArrayList<String> refinementValue = refinements.get(refinementId);
					if ("auto_km".equals(refinementId)) {
						Pair<Integer, Integer> autoKmBoundaries = updateAutoKm(refinementValue);
						putKmStandRefinements(updatedRefinements, autoKmBoundaries);
					} else if ("caravan_camper_km".equals(refinementId)) {
						Pair<Integer, Integer> autoKmBoundaries = updateCamperKm(refinementValue);
						putKmStandRefinements(updatedRefinements, autoKmBoundaries);
					} else if ("motor_km".equals(refinementId)) {
						Pair<Integer, Integer> autoKmBoundaries = updateMotorKm(refinementValue);
						putKmStandRefinements(updatedRefinements, autoKmBoundaries);
					} else {
						updatedRefinements.put(refinementId, refinementValue);
					}
				}
				updatedParams.setRefinements(updatedRefinements);
			}
		}
		return updatedParams;
	}

	private void putKmStandRefinements(HashMap<String, ArrayList<String>> updatedRefinements, Pair<Integer, Integer> autoKmBoundaries) {
		// A null bound means the range is open on that side, so that key is left out. A (null,
		// null) pair, from an empty or missing selection, removes the km filter entirely.
		if (autoKmBoundaries.first != null) {
			updatedRefinements.put("km_stand", Lists.newArrayList(String.valueOf(autoKmBoundaries.first)));
		}
		if (autoKmBoundaries.second != null) {
			updatedRefinements.put("km_stand__tot", Lists.newArrayList(String.valueOf(autoKmBoundaries.second)));
		}
	}

	protected Pair<Integer, Integer> updateCamperKm(@Nullable List<String> autoKmValue) {
		return replace(camperKmMap, autoKmValue);
	}

	protected Pair<Integer, Integer> updateMotorKm(@Nullable List<String> autoKmValue) {
		return replace(motorKmMap, autoKmValue);
	}

	protected Pair<Integer, Integer> updateAutoKm(@Nullable List<String> autoKmValue) {
		return replace(autoKmMap, autoKmValue);
	}

	/**
	 * Takes the lower bound of the first selected key and the upper bound of the last one, which
	 * assumes the selections are ordered from low to high; nothing is sorted. For example,
	 * ["20-000-30-000", "50-000-60-000"] gives (20000, 60000), and ["tot-20-000"] alone gives
	 * (null, 20000). A key missing from the map gives null on its side.
	 */
	private Pair<Integer, Integer> replace(Map<String, Pair<Integer, Integer>> valuesMap, @Nullable List<String> autoKmValue) {
		Pair<Integer, Integer> autoKmBoundaries;
		if (autoKmValue == null || autoKmValue.isEmpty()) {
			autoKmBoundaries = new Pair<>(null, null);
		} else {
			Pair<Integer, Integer> lowBoundary = valuesMap.get(autoKmValue.get(0));
			Pair<Integer, Integer> highBoundary = valuesMap.get(autoKmValue.get(autoKmValue.size() - 1));
			autoKmBoundaries = new Pair<>(lowBoundary == null ? null : lowBoundary.first, highBoundary == null ? null : highBoundary.second);
		}
		return autoKmBoundaries;
	}
}
