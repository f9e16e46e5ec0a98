/*
 * Opens the app's SQLite database through SQLiteOpenHelper and splits the schema into two parts,
 * each extending Part. Create and upgrade calls are forwarded to both parts, which are built on
 * first use and shared with the callers of searchTerms and savedSearches. The database getters log
 * any failure to open and return null instead of throwing, so every caller checks for null.
 */
package be.syvirex.m.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class Storage extends SQLiteOpenHelper {
	/**
	 * Raising this makes the helper call onUpgrade with the stored and the new version, and each
	 * part then decides what to migrate.
	 */
	private static final int VERSION = 3;
	private static final String NAME = "2dehands.db";

	private SearchTerms searchTerms;
	private SavedSearches savedSearches;

	public Storage() {
		super(MpApplication.getAppContext(), Storage.NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		searchTerms().onCreate(db);
		savedSearches().onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 had no saved searches table, so it is created here before the parts upgrade.
		if (oldVersion < 2) {
			savedSearches().onCreate(db);
		}
		searchTerms().onUpgrade(db, oldVersion, newVersion);
		savedSearches().onUpgrade(db, oldVersion, newVersion);
	}

	public SearchTerms searchTerms() {
		// Built on first use, so onCreate, onUpgrade and outside callers all share one instance
		// per Storage.
		if (searchTerms == null) {
			searchTerms = new SearchTerms(this);
		}
		return searchTerms;
	}

	public SavedSearches savedSearches() {
		if (savedSearches == null) {
			savedSearches = new SavedSearches(this);
		}
		return savedSearches;
	}

	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	@Override
	@Nullable
	public SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase result;
		try {
			result = super.getWritableDatabase();
		} catch (Exception e) {
			MpApplication.getCrashlytics().logException(e);
			result = null;
		}
		return result;
	}

	@Override
	@Nullable
	public SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase result;
		try {
			result = super.getReadableDatabase();
		} catch (Exception e) {
			MpApplication.getCrashlytics().logException(e);
			result = null;
		}
		return result;
	}

	public static abstract class Part {
		abstract void onCreate(SQLiteDatabase db);
		abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}
}
