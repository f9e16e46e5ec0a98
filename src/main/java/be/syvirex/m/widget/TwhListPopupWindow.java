/*
 * A list popup that keeps its own reference to the adapter. When adapters are swapped through
 * setAndRegisterAdapter, an old one that listens to shared-preference changes is unregistered from
 * the app settings. A new one that listens is then registered.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.ListPopupWindow;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import be.syvirex.m.ShSettings;

import nl.brisabex.android.MpApplication;

public class TwhListPopupWindow extends ListPopupWindow {
	/**
	 * Mirrors the adapter last passed to setAdapter; setAndRegisterAdapter relies on it to find
	 * what to unregister.
	 */
	private ListAdapter adapter;

	public TwhListPopupWindow(Context context) {
		super(context);
	}

	public TwhListPopupWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TwhListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public TwhListPopupWindow(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	@Deprecated
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter;
	}

	public void setAndRegisterAdapter(ListAdapter adapter) {
		ShSettings settings = MpApplication.getSettings();

		// Unregistering must come before setAdapter overwrites the field, or the old listener
		// could no longer be reached.
		if (this.adapter instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			settings.unregisterListener((SharedPreferences.OnSharedPreferenceChangeListener) this.adapter);
		}
		setAdapter(adapter);
		if (this.adapter instanceof SharedPreferences.OnSharedPreferenceChangeListener) {
			settings.registerListener((SharedPreferences.OnSharedPreferenceChangeListener) this.adapter);
		}
	}
}
