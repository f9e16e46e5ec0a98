/*
 * Serves search suggestions to Android's search framework. query takes the last path segment of
 * the URI as the typed text, trims it, looks up stored search terms that contain it, and copies
 * them into a cursor laid out with SearchManager suggestion columns. A "delete all" entry is added
 * at the end. The provider accepts no writes: insert and getType return null, and delete and
 * update change nothing and return 0.
 */
package be.syvirex.m.contentprovider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class SearchTermsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String input = uri.getLastPathSegment();
        input = input.trim();

        SearchTermsCursor cursor;
        // Input that is empty or only whitespace returns a null cursor, without a storage lookup.
        if (TextUtils.isEmpty(input)) {
            cursor = null;
        } else {
            Cursor cursorFromDb = MpApplication.getStorage().searchTerms().withSubString(input);
            cursor = new SearchTermsCursor(cursorFromDb);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    /**
     * Holds its rows in memory, so the source cursor can be closed once its rows are copied.
     */
    private static class SearchTermsCursor extends MatrixCursor {

        private static final String[] COLUMN_NAMES = new String[] {
                "_id", SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_FLAGS
        };

        public SearchTermsCursor(@Nullable Cursor cursorFromDb) {
            super(COLUMN_NAMES);

            // The storage cursor is read to its end and closed here, so the returned cursor does
            // not depend on it.
            if (cursorFromDb != null) {
                // add cursor items
                while (cursorFromDb.moveToNext()) {
                    addRow(row(cursorFromDb));
                }
                cursorFromDb.close();
                // add "delete all" row
                if (getCount() > 0) {
                    addRow(deleteAllRow());
                }
            }
        }

        private Object[] deleteAllRow() {
            String title = MpApplication.getAppContext().getString(R.string.search_terms_delete_all);
            return row(Integer.MAX_VALUE, title,
                    R.drawable.ic_search_term_delete, Intent.ACTION_DELETE, 0);
        }

        private Object[] row(Cursor cursor) {
            String term = cursor.getString(cursor.getColumnIndex("suggest_text_1"));
            int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
            // Stored terms carry no intent action. FLAG_QUERY_REFINEMENT lets the user copy the
            // term into the search box instead of submitting it.
            return row(rowId, term, R.drawable.ic_search_term_search, null,
                    SearchManager.FLAG_QUERY_REFINEMENT);
        }

        private Object[] row(int rowId, String term, int rightIcon, String action, int flags) {
            // Values follow the COLUMN_NAMES order. The term fills both the display text and the
            // intent extra data, so a chosen suggestion passes the term itself on.
            Object[] row = new Object[COLUMN_NAMES.length];
            row[0] = rowId;
            row[1] = rightIcon;
            row[2] = term;
            row[3] = term;
            row[4] = action;
            row[5] = flags;
            return row;
        }
    }
}
