/*
 * Adds the custom_var_visitor_cache table to an existing analytics SQLite database on the device
 * when the table is absent. The repair is best-effort: if the database file does not exist,
 * nothing is opened, and every Exception thrown along the way is swallowed, so callers get no
 * signal of success or failure.
 */
package nl.brisabex.android.utils.analytics;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

/**
 * Will add the missing custom_var_visitor_cache table to the google_analytics.db database.
 */

public class GoogleAnalyticsDbFixer {

    private static final String DATABASE_NAME = "google_analytics.db";

    /**
     * IF NOT EXISTS turns the statement into a no-op when the table is already there, so repeated
     * calls do no harm.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static String CREATE_CUSTOM_VAR_VISITOR_CACHE_TABLE =
                "CREATE TABLE IF NOT EXISTS custom_var_visitor_cache" +
                            " ('cv_id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            " 'cv_index' INTEGER NOT NULL," +
                            " 'cv_name' CHAR(64) NOT NULL," +
                            " 'cv_value' CHAR(64) NOT NULL);";

    public static void fixGoogleAnalyticsDb(Context context) {
        try {
            File database = context.getDatabasePath(DATABASE_NAME);

            // The existence check means the database is only opened when the file is already
            // present.
            if (database.exists()) {
                SQLiteDatabase db = null;
                try {
                    db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
                    db.execSQL(CREATE_CUSTOM_VAR_VISITOR_CACHE_TABLE);
                } catch (SQLiteException exception) {
                    return;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

            }
        } catch (Exception e) {
        }
    }
}
