// Stand-in for the telemetry agent's SQLiteInstrumentation (the agent cannot be had).
package com.newrelic.agent.android.instrumentation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Does the SQLiteDatabase call it wraps. */
public final class SQLiteInstrumentation {

    private SQLiteInstrumentation() {}

    /**
     * In this stub each call only delegates to the database, whereas the agent's version also
     * traces the call.
     */
    public static void execSQL(SQLiteDatabase database, String sql) {
        database.execSQL(sql);
    }

    public static long insert(SQLiteDatabase database, String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public static int update(SQLiteDatabase database, String table, ContentValues values, String whereClause,
                             String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public static Cursor rawQuery(SQLiteDatabase database, String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
