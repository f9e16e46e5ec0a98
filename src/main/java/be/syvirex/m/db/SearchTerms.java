/*
 * Keeps a recent-search history in the search_terms table. add stores a term with the current
 * time, prunes entries older than KEEP_HISTORY_DAYS and posts InvalidatedEvent so that listeners
 * can query again. withSubString and all return cursors with the newest terms first. The text
 * column's name matches SearchManager.SUGGEST_COLUMN_TEXT_1, which add and the queries use to
 * address it.
 */
package be.syvirex.m.db;

import android.app.SearchManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Calendar;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class SearchTerms extends Storage.Part {
	/**
	 * On each add, any term whose date_added is older than this many days is deleted.
	 */
	public static final int KEEP_HISTORY_DAYS = 14;

	private final Storage storage;
	private static final String TABLE_NAME_SEARCH_TERMS = "search_terms";

	/**
	 * The unique constraint on the term, together with CONFLICT_IGNORE in add, keeps one row per
	 * term.
	 */
	private static final String CREATE_SEARCH_TERMS_TABLE = "create table if not exists " + TABLE_NAME_SEARCH_TERMS + " ("
			+ "_id integer primary key autoincrement, "
			+ "suggest_text_1 text unique, "
			+ "date_added integer"
			+ ")";

	SearchTerms(Storage storage) {
		this.storage = storage;
	}

	@Override
	void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_SEARCH_TERMS_TABLE);
	}

	@Override
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// no changes
	}

	public void add(String term) {
		ContentValues values = new ContentValues(1);
		values.put(SearchManager.SUGGEST_COLUMN_TEXT_1, term);
		values.put("date_added", storage.getCurrentTime());

		SQLiteDatabase db = storage.getWritableDatabase();
		if (db != null) {
			// Removing the old entry first lets a repeated term come back with a fresh date;
			// otherwise CONFLICT_IGNORE would keep the old row. The match is ASCII
			// case-insensitive.
			db.delete(TABLE_NAME_SEARCH_TERMS, SearchManager.SUGGEST_COLUMN_TEXT_1 + " = ? COLLATE NOCASE", new String[] {term});
			db.insertWithOnConflict(TABLE_NAME_SEARCH_TERMS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			removeOldEntries(db);
			notifyInvalidated();
		}
	}

	@Nullable
	public Cursor withSubString(String subString) {
		SQLiteDatabase db = storage.getReadableDatabase();
		Cursor result = null;
		if (db != null) {
			result = db.query(TABLE_NAME_SEARCH_TERMS,
					new String[] {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, "date_added"},
					SearchManager.SUGGEST_COLUMN_TEXT_1 + " like " + "?",
					new String[] {subString + "%"},
					null, null,
					"date_added desc");
		}
		return result;
	}

	@Nullable
	public Cursor all() {
		// The empty prefix becomes the pattern %, which matches every term.
		return withSubString("");
	}

	public void deleteAll() {
		SQLiteDatabase db = storage.getWritableDatabase();
		if (db != null) {
			db.delete(TABLE_NAME_SEARCH_TERMS, null, null);
			// Listeners are told so that any cursor they hold can be queried again.
			notifyInvalidated();
		}
	}

	private void removeOldEntries(SQLiteDatabase db) {
		Calendar calendar = Calendar.getInstance();
		// The cutoff is now minus 14 days in epoch milliseconds, the same unit getCurrentTime
		// stores. For example, an entry added 15 days ago falls below it and is removed.
		calendar.add(Calendar.DAY_OF_MONTH, -KEEP_HISTORY_DAYS);
		String eldestEntry = String.valueOf(calendar.getTimeInMillis());
		db.delete(TABLE_NAME_SEARCH_TERMS, "date_added < ?", new String[]{eldestEntry});
	}

	private void notifyInvalidated() {
		MpApplication.getEventBus().post(new InvalidatedEvent());
	}

	/**
	 * Carries no data; it only signals that earlier query results are out of date.
	 */
	public static class InvalidatedEvent {

	}
}
