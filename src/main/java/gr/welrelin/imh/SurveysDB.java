/*
 * SQLite store for survey states keyed by URL, kept in a surveys table with url and state text
 * columns. The constructor opens a writable database through the nested helper and sets its
 * locale. insertSurvey and updateSurvey store the state as its enum name, and getSurvey reads the
 * first matching row back into a Survey. A database version change drops and recreates the table,
 * discarding stored states.
 */
package gr.welrelin.imh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class SurveysDB {

    // Database creation sql statement
    private static final String CREATE_TABLE_SURVEYS =
            "create table surveys (url text not null, state text not null)";
    private static final String DROP_TABLE_SURVEYS =
            "DROP TABLE IF EXISTS surveys";
    private static final String[] SURVEYS_TABLE_COLS = {
            "url", "state"};
    private static final String DATABASE_NAME = "surveys";
    private static final String SURVEYS_TABLE = "surveys";
    private static final int DATABASE_VERSION = 4;
    private SQLiteDatabase db;
    private DatabaseHelper mOpenHelper;

    public SurveysDB(Context context) {
        mOpenHelper = new DatabaseHelper(context);
        try {
            db = mOpenHelper.getWritableDatabase();
            db.setLocale(Utils.dbLocale);
        } catch (SQLiteException e) {
        }
    }

    public void insertSurvey(Survey survey) {
        ContentValues vals = new ContentValues();
        vals.put("url", survey.url);
        // Stores the enum name, for example "REMIND_ME_LATER", which getSurvey turns back into a
        // State with valueOf.
        vals.put("state", survey.state.toString());

        db.insert(SURVEYS_TABLE, null, vals);
    }

    public void updateSurvey(Survey survey) {
        String q = "UPDATE surveys SET state=? WHERE url=?";
        // String.valueOf turns a null url into the text "null" rather than a null bind argument.
        db.execSQL(q, new Object[]{survey.state.toString(), String.valueOf(survey.url)});
    }

    public Survey getSurvey(String url) {
        Survey result;
        Cursor c = db.query(SURVEYS_TABLE,
                SURVEYS_TABLE_COLS,
                "url=?",
                new String[]{String.valueOf(url)}, null, null, null);

        // Only the first matching row is read; index 1 is the state column, following the order in
        // SURVEYS_TABLE_COLS.
        if (c.getCount() > 0) {
            c.moveToFirst();
            String state = c.getString(1);
            // Going through the String constructor means an unrecognised stored state name throws.
            result = new Survey(url, state);
        } else
            result = null;
        c.close();

        return result;
    }


    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SURVEYS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Any version difference, upward or downward, drops the table and recreates it empty.
            if (oldVersion != newVersion) {
                db.execSQL(DROP_TABLE_SURVEYS);
                onCreate(db);
            }
        }
    }

}
