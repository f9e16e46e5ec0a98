package com.ebay.ecg.mobile.common.android.util;

/**
 * Maps one value to another, e.g. for {@link Lists#map}.
 */
public interface Function<F, T> {

	T execute(F input);

}
