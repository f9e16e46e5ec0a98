/*
 * Immutable value for one saved-search row: its id, title, subtitle and the search parameters as
 * JSON text. A row is built either directly from its fields or from a cursor that is already
 * positioned on a row, and equality compares the parsed parameters rather than the raw JSON.
 */
package be.syvirex.m.db;

import android.database.Cursor;
import android.provider.BaseColumns;

import be.syvirex.m.search.SearchParams;

import org.jetbrains.annotations.Nullable;

/**
 * 	Data class to access the {@link SavedSearches#TABLE_NAME} database table.
 */

public class SavedSearchRow {
	public final long id;
	@Nullable public final String title;
	@Nullable public final String subtitle;
	@Nullable public final String params;

	public SavedSearchRow(long id,
						  @Nullable String title,
						  @Nullable String subtitle,
						  @Nullable String params) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.params = params;
	}

	/**
	 * Reads columns by name, so the cursor's query must select _ID, title, subtitle and params,
	 * and the cursor must already be moved onto a row.
	 */
	SavedSearchRow(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		title = cursor.getString(cursor.getColumnIndex(SavedSearches.COLUMN_TITLE));
		subtitle = cursor.getString(cursor.getColumnIndex(SavedSearches.COLUMN_SUBTITLE));
		params = cursor.getString(cursor.getColumnIndex(SavedSearches.COLUMN_PARAMS));
	}

	@Nullable
	private SearchParams buildSearchParams() {
		return params == null ? null : SearchParams.fromJson(params);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SavedSearchRow) {
			final SavedSearchRow other = (SavedSearchRow)o;
			final boolean sameTitle = title == null ? other.title == null : title.equals(other.title);
			final boolean sameSubtitle = subtitle == null ? other.subtitle == null : subtitle.equals(other.subtitle);

			final SearchParams thisParams = buildSearchParams();
			final SearchParams otherParams = other.buildSearchParams();
			// Because the parsed SearchParams are compared, two rows can be equal when their JSON
			// text differs but parses to equal params.
			final boolean sameParams = thisParams == null ? otherParams == null :thisParams.equals(otherParams);
			result = sameTitle && sameSubtitle && sameParams && id == other.id;
		}
		return result;
	}

	@Override
	public int hashCode() {
		// The id is narrowed to an int, keeping its low 32 bits. The weights 3, 5 and 7 spread the
		// field hashes before they are summed.
		int hash = Long.valueOf(id).intValue();
		hash += title == null ? 0 : title.hashCode() * 3;
		hash += subtitle == null ? 0 : subtitle.hashCode() * 5;
		hash += buildSearchParams() == null ? 0 : buildSearchParams().hashCode() * 7;
		return hash;
	}
}
