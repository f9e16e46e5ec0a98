/*
 * Reads and writes the saved_searches table through the shared Storage helper and announces
 * changes on the application event bus. Every write goes through insertOrUpdate, which derives the
 * title, subtitle and timestamp from the SearchParams and inserts with REPLACE semantics. A
 * successful write posts AddedEvent, and a removed row posts DeletedEvent. Storage calls onCreate
 * and onUpgrade while it opens the database. The upgrade from version 2 rereads all rows, converts
 * their mileage refinements with AutoKmReplacer and writes them back under their old ids. When no
 * database can be opened, the public methods do nothing or return null or an empty list.
 */
package be.syvirex.m.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import be.syvirex.m.search.SearchParams;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 	Holding database operations for {@link #TABLE_NAME} table.
 */
public class SavedSearches extends Storage.Part {
	public static final String TABLE_NAME = "saved_searches";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_SUBTITLE = "subtitle";
	public static final String COLUMN_PARAMS = "params";
	public static final String COLUMN_DATE_ADDED = "date_added"; // is stored as currentTimeMillis

	private final Storage storage;

	public SavedSearches(Storage storage) {
		this.storage = storage;
	}

	@Override
	void onCreate(SQLiteDatabase db) {
		// params is unique, so saving the same search twice cannot create a second row. Under
		// CONFLICT_REPLACE the older row is removed and the new one gets a fresh id.
		db.execSQL("create table if not exists "+ TABLE_NAME +" (" +
				BaseColumns._ID + " integer primary key autoincrement, "+
				COLUMN_TITLE +" text,"+
				COLUMN_SUBTITLE + " text,"+
				COLUMN_PARAMS + " text unique, "+
				COLUMN_DATE_ADDED + " integer)");
	}

	@Override
	void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database at version 2 holds saved searches in the old km format. An upgrade from
		// version 1 creates this table empty in Storage.onUpgrade, so there is nothing to convert.
		if (oldVersion == 2 && newVersion >= 3) {
			replaceAutoKm(db);
		}
	}

	private void replaceAutoKm(SQLiteDatabase db) {
		// Uses the db handed in by the open helper, because calling storage's getters here would
		// reenter the helper while it is still opening the database.
		List<SavedSearchRow> original = getAll(db);
		List<SavedSearchRow> updated = new AutoKmReplacer().replace(original);

		for (SavedSearchRow row : updated) {
			insertOrUpdate(db, row);
		}
	}

	private void insertOrUpdate(SQLiteDatabase db, SavedSearchRow row) {
		// The subtitle stored in the row is not passed on; insertOrUpdate derives it from the
		// params again, and date_added is reset to the current time.
		insertOrUpdate(db, row.id, row.title, SearchParams.fromJson(row.params));
	}


	public void add(@Nullable String title, SearchParams searchParams) {
		SQLiteDatabase db = storage.getWritableDatabase();

		// A null id lets SQLite assign a new one.
		insertOrUpdate(db, null, title, searchParams);
	}

	private void insertOrUpdate(@Nullable SQLiteDatabase db, @Nullable Long originalRowId, @Nullable String title, SearchParams searchParams) {
		if (db != null) {
			ContentValues values = new ContentValues();
			SearchParams.ParamsDescription paramsDescription = searchParams.getDescription();

			// An empty or null title falls back to the title derived from the params.
			String titleToSave = TextUtils.isEmpty(title) ? paramsDescription.getTitle() : title;
			if (originalRowId != null) {
				// Passing the old id makes REPLACE overwrite that row in place. If the new params
				// equal another row's params, REPLACE also removes that other row because the
				// params column is unique.
				values.put(BaseColumns._ID, originalRowId);
			}
			values.put(COLUMN_TITLE, titleToSave);
			values.put(COLUMN_SUBTITLE, paramsDescription.getSubtitle());
			values.put(COLUMN_PARAMS, searchParams.toJson());
			values.put(COLUMN_DATE_ADDED, storage.getCurrentTime());

			int conflictAlgorithm = SQLiteDatabase.CONFLICT_REPLACE;
			long rowId = db.insertWithOnConflict(TABLE_NAME, null, values, conflictAlgorithm);
			// insertWithOnConflict returns -1 on failure. Only then is an exception reported, and
			// no AddedEvent is posted.
			if (rowId == -1) {
				MpApplication.getGaTracker().sendException("insert_saved_search_into_db", "unknown_error");
			} else {
				MpApplication.getEventBus().post(new AddedEvent(titleToSave, rowId, searchParams));
			}
		}
	}

	@Nullable
	public SavedSearchRow getById(long id) {
		SavedSearchRow result = null;
		SQLiteDatabase db = storage.getReadableDatabase();
		if (db != null) {
			String[] columns = {BaseColumns._ID, COLUMN_TITLE, COLUMN_SUBTITLE, COLUMN_PARAMS, COLUMN_DATE_ADDED};
			Cursor cursor = db.query(
					TABLE_NAME,
					columns,
					BaseColumns._ID + "=" + id,
					null,
					null,null,
					null
			);
			// getCount is checked first so that moveToNext is only called when a row exists; it
			// moves from before the first row onto the single match.
			if (cursor.getCount() != 0) {
				cursor.moveToNext();
				result = new SavedSearchRow(cursor);
			}
			cursor.close();
		}
		return result;
	}


	@Nullable
	public SavedSearchRow getLastAdded() {
		SavedSearchRow result = null;
		SQLiteDatabase db = storage.getReadableDatabase();
		if (db != null) {
			String[] columns = {BaseColumns._ID, COLUMN_TITLE, COLUMN_SUBTITLE, COLUMN_PARAMS, COLUMN_DATE_ADDED};
			// Sorting by date_added in descending order with a limit of 1 returns the newest saved
			// search.
			Cursor cursor = db.query(
					TABLE_NAME,
					columns,
					null,
					null,
					null,null,
					COLUMN_DATE_ADDED+ " desc",
					"1"
			);
			if (cursor.getCount() != 0) {
				cursor.moveToNext();
				result = new SavedSearchRow(cursor);
			}
			cursor.close();
		}
		return result;
	}

	public List<SavedSearchRow> getAll() {
		SQLiteDatabase readableDatabase = storage.getReadableDatabase();
		return getAll(readableDatabase);
	}

	@NotNull
	private List<SavedSearchRow> getAll(@Nullable SQLiteDatabase db){
		List<SavedSearchRow> result = new ArrayList<>();
		if (db != null) {
			String[] columns = {BaseColumns._ID, COLUMN_TITLE, COLUMN_SUBTITLE, COLUMN_PARAMS, COLUMN_DATE_ADDED};
			// Newest first, the same order getLastAdded uses.
			Cursor cursor = db.query(
					TABLE_NAME,
					columns,
					null,
					null,
					null,
					null,
					COLUMN_DATE_ADDED+ " desc"
			);
			while (cursor.moveToNext()) {
				result.add(new SavedSearchRow(cursor));
			}
			cursor.close();
		}
		return result;
	}

	public void delete(long id) {
		SQLiteDatabase db = storage.getWritableDatabase();
		if (db != null) {
			int deleted = db.delete(
					TABLE_NAME,
					BaseColumns._ID + "=" + id,
					null
			);

			// The event is posted only when a row was actually removed, so deleting an unknown id
			// posts nothing.
			if (deleted > 0) {
				MpApplication.getEventBus().post(new DeletedEvent(id));
			}
		}
	}

	public void deleteAll() {
		SQLiteDatabase db = storage.getWritableDatabase();
		if (db != null) {
			// Unlike delete, this posts no DeletedEvent.
			db.execSQL("delete from " + TABLE_NAME);
		}
	}

	public static class DeletedEvent {
		public final long deletedRowId;

		public DeletedEvent(long deletedRowId) {
			this.deletedRowId = deletedRowId;
		}
	}

	public static class AddedEvent {
		public final String title;
		public final long rowId;
		public final SearchParams searchParams;

		public AddedEvent(String title, long rowId, SearchParams searchParams) {
			this.title = title;
			this.rowId = rowId;
			this.searchParams = searchParams;
		}
	}
}
