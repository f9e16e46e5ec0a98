/*
 * Turns a search Uri into a SearchParams object. The category comes from the path segments after
 * the last lrp or arc segment, built into a CategoryLevel chain with placeholder names. The query
 * parameters it knows set the term, countries, languages, price bounds, user, homepage flag, sort
 * order, radius and offset, each only when present and non-empty. Every other parameter passes
 * through as a refinement with comma-separated values.
 */
package nl.brisabex.android.capi;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchParamsParser {

	private static final String QUERY = "query";
	private static final String COUNTRY = "country";
	private static final String LANGUAGE = "language";
	private static final String OFFSET = "offset";
	private static final String PRICE_MAXIMUM = "price_maximum";
	private static final String PRICE_MINIMUM = "price_minimum";
	private static final String UID = "uid";
	private static final String SORT_BY = "sort_by";
	private static final String SORT_ORDER = "sort_order";
	private static final String DISTANCE = "distance";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String HOMEPAGE_ADS = "homepage_advertentie";

	/**
	 * Placeholder name for levels parsed from a Uri; CategoryLevel later swaps it for a title from
	 * search results.
	 */
	public static final String DEFAULT_ARC_NODE_NAME = "-";
	/**
	 * Parameter names that are never treated as refinements. Any name outside this set becomes
	 * one.
	 */
	private static final Set<String> NOT_REFINEMENTS = new HashSet<>();

	static {
		NOT_REFINEMENTS.add(QUERY); NOT_REFINEMENTS.add(COUNTRY); NOT_REFINEMENTS.add(LANGUAGE);
		NOT_REFINEMENTS.add(PRICE_MAXIMUM); NOT_REFINEMENTS.add(PRICE_MINIMUM); NOT_REFINEMENTS.add(OFFSET);
		NOT_REFINEMENTS.add(UID); NOT_REFINEMENTS.add(SORT_BY); NOT_REFINEMENTS.add(SORT_ORDER);
		NOT_REFINEMENTS.add(DISTANCE); NOT_REFINEMENTS.add(LATITUDE); NOT_REFINEMENTS.add(LONGITUDE);
		NOT_REFINEMENTS.add(HOMEPAGE_ADS); NOT_REFINEMENTS.add("display_refinements"); NOT_REFINEMENTS.add("display_short_description");
		NOT_REFINEMENTS.add(HOMEPAGE_ADS); NOT_REFINEMENTS.add("display_top"); NOT_REFINEMENTS.add("limit");
	}


	public SearchParams parseSearchParams(Uri uri){
		SearchParams searchParams = new SearchParams();

		CategoryLevel categoryLevel = parseArc(uri);
		if(categoryLevel != null) {
			searchParams.setCategoryLevel(categoryLevel);
		}

		searchParams.setSearchTerm(uri.getQueryParameter(QUERY));

		String countryParam = uri.getQueryParameter(COUNTRY);
		if(!TextUtils.isEmpty(countryParam)){
			searchParams.setCountries(parseCountries(countryParam));
		}

		String languageParam = uri.getQueryParameter(LANGUAGE);
		if(!TextUtils.isEmpty(languageParam)){
			searchParams.setLanguages(parseLanguages(languageParam));
		}

		String priceMaxStr = uri.getQueryParameter(PRICE_MAXIMUM);
		if(!TextUtils.isEmpty(priceMaxStr)) {
			// Text that isn't a number falls back to VALUE_NOT_SET. The value is truncated to an
			// int, e.g. "12.9" becomes 12.
			Double priceMax = parseDouble(priceMaxStr, (double) SearchParams.VALUE_NOT_SET);
			searchParams.setToPrice(priceMax.intValue());
		}

		String priceMinStr = uri.getQueryParameter(PRICE_MINIMUM);
		if(!TextUtils.isEmpty(priceMinStr)) {
			Double priceMin = parseDouble(priceMinStr, (double) SearchParams.VALUE_NOT_SET);
			searchParams.setFromPrice(priceMin.intValue());
		}

		String uid = uri.getQueryParameter(UID);
		if(!TextUtils.isEmpty(uid)){
			searchParams.setUserId(uid);
		}

		String homepageAdsParam = uri.getQueryParameter(HOMEPAGE_ADS);
		if(!TextUtils.isEmpty(homepageAdsParam)){
			// Any non-empty value other than "0" turns the flag on, e.g. "1" or "yes".
			searchParams.setHomepageFeaturedAds(!"0".equals(homepageAdsParam));
		}

		String sortByStr = uri.getQueryParameter(SORT_BY);
		String sortOrderStr = uri.getQueryParameter(SORT_ORDER);
		// The sort order is set only when both the field and the direction are given.
		if(!TextUtils.isEmpty(sortByStr) && !TextUtils.isEmpty(sortOrderStr)){
			searchParams.setSortOrder(SearchParams.SortOrder.byValues(sortByStr, sortOrderStr));
		}

		String distanceStr = uri.getQueryParameter(DISTANCE);
		String longitudeStr = uri.getQueryParameter(LONGITUDE);
		String latitudeStr = uri.getQueryParameter(LATITUDE);
		// A radius needs all three values. Distance is in metres and integer division turns it
		// into whole kilometres, e.g. "2500" gives 2. An unparsable distance falls back to
		// Integer.MAX_VALUE, which gives 2147483. Unparsable coordinates become Double.MIN_VALUE,
		// the smallest positive double.
		if(!TextUtils.isEmpty(distanceStr) && !TextUtils.isEmpty(longitudeStr) && !TextUtils.isEmpty(latitudeStr)){
			SearchParams.City city = new SearchParams.City(
					"", null, parseDouble(latitudeStr, Double.MIN_VALUE), parseDouble(longitudeStr, Double.MIN_VALUE)
			);
			int distance = parseInteger(distanceStr, Integer.MAX_VALUE) / 1000;
			searchParams.setRadius(distance, true, city);
		}

		Set<String> parameterNames = uri.getQueryParameterNames();
		// Each name outside NOT_REFINEMENTS becomes a refinement. getQueryParameter returns only
		// the first value for a repeated name, and that value is split on commas, e.g. "a,b" gives
		// [a, b].
		for(String paramName : parameterNames){
			if (isRefinement(paramName)){
				String paramValue = uri.getQueryParameter(paramName);
				searchParams.addRefinement(paramName, asList(paramValue));
			}
		}

		String offsetStr = uri.getQueryParameter(OFFSET);
		if(!TextUtils.isEmpty(offsetStr)){
			// A non-numeric offset becomes 0.
			int offset = parseInteger(offsetStr, 0);
			searchParams.setOffset(offset);
		}

		return searchParams;
	}

	@Nullable
	private CategoryLevel parseArc(Uri uri) {
		CategoryLevel arc = null;

		List<String> path = uri.getPathSegments();

		// the path segments after the last "lrp" or "arc" segment form the category arc
		List<String> arcValues = new ArrayList<>();
		for (int i = path.size() - 1; i >= 0; i--) {
			String arcValue = path.get(i);
			if ("lrp".equals(arcValue) || "arc".equals(arcValue)) {
				break;
			} else {
				arcValues.add(0, arcValue);
			}
		}

		if (arcValues.isEmpty()) {
			return null;
		} else {
			arc = new CategoryLevel();
			for (String id : arcValues) {
				arc = new CategoryLevel(arc, id, DEFAULT_ARC_NODE_NAME);
			}
		}

		return arc;
	}

	/**
	 * Returns the default for text that isn't an integer, including values too large for an int.
	 */
	private int parseInteger(String integer, int defaultValue) {
		int returnValue = defaultValue;
		try {
			returnValue = Integer.parseInt(integer);
		} catch (NumberFormatException ignored) { }
		return returnValue;
	}

	/**
	 * Returns the default when the text can't be parsed as a double.
	 */
	private Double parseDouble(String number, double defaultValue) {
		Double returnValue = defaultValue;
		try {
			returnValue = Double.parseDouble(number);
		} catch (NumberFormatException ignored) { }
		return returnValue;
	}

	@NotNull
	private ArrayList<SearchRefineLanguage> parseLanguages(String languageString){
		ArrayList<SearchRefineLanguage> languages = new ArrayList<>();
		if("all".equals(languageString)){
			languages.add(SearchRefineLanguage.FRENCH); languages.add(SearchRefineLanguage.DUTCH);
		}else{
			String[] split = languageString.split(",");
			for(String testLanguage : split){
				SearchRefineLanguage language = SearchRefineLanguage.byCode(testLanguage);
				if(language != null) languages.add(language);
			}
		}
		return languages;
	}

	@NotNull
	private ArrayList<SearchRefineCountry> parseCountries(String countryString){
		// Codes with no matching country are skipped, so the list may be empty.
		ArrayList<SearchRefineCountry> countries = new ArrayList<>();
		String[] split = countryString.split(",");
		for(String testCountry : split){
			SearchRefineCountry country = SearchRefineCountry.byCode(testCountry);
			if(country != null) countries.add(country);
		}
		return countries;
	}

	private List<String> asList(String csv){
		// A null or empty value gives an empty list. Otherwise the value is split on commas into a
		// fixed-size list.
		return TextUtils.isEmpty(csv) ? Collections.<String>emptyList() : Arrays.asList(csv.split(","));
	}

	private boolean isRefinement(String paramName) {
		return !NOT_REFINEMENTS.contains(paramName);
	}
}
