/*
 * Static helpers that copy a list into a new ArrayList, optionally only its first items, or map
 * each element through a Function in the same order.
 */
package com.ebay.ecg.mobile.common.android.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Lists {

	public static <F, T> List<T> map(List<F> l, Function<F, T> f) {
		List<T> newList = new ArrayList<T>();

		for (F input : l)
			newList.add(f.execute(input));

		return (newList);
	}

	public static <T> ArrayList<T> newArrayList(T ... values) {
		return newArrayList(Arrays.asList(values));
	}

	public static <T> ArrayList<T> newArrayList(List<T> values) {
		// Integer.MAX_VALUE always loses the Math.min below, so every element is copied.
		return newArrayList(values, Integer.MAX_VALUE);
	}

	public static <T> ArrayList<T> newArrayList(List<T> values, int limit) {
		// The limit caps how many leading elements are copied. A limit of 2 on a five-element list
		// copies elements 0 and 1. A limit of 0 or less leaves the loop unrun and returns an empty
		// list.
		int size = Math.min(limit, values.size());
		ArrayList<T> newList = new ArrayList<T>();

		for (int i = 0; i < size; i++) {
			newList.add(values.get(i));
		}
		return newList;
	}

}
