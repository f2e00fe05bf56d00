/*
 * Defines and migrates the SQLite table that holds call records, using the public column-name
 * constants to build both the CREATE TABLE and the upgrade statements. The schema is created at
 * version 2, and upgrading adds the server-name and external-prefix text columns. Each statement
 * goes through the instrumentation wrapper when the database is an SQLiteDatabase, and otherwise
 * straight to execSQL.
 */
package com.ixravio.careaware.dialer.voice.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Sqlite Helper class to create and manage call history List of Call Records
 * in the CallHistory Data Base.
 *
 */

public class CallHistorySqliteHelper extends SQLiteOpenHelper {
    //Call History table name and field names
    public static final String CALL_RECORDS_TABLE_NAME = "CallRecords";
    /**
     * Autoincrement primary key, so SQLite gives each new record a higher id than any id used
     * before, even after rows are deleted.
     */
    public static final String CALL_RECORD_FIELD_ID = "call_record_id";
    public static final String CALL_RECORD_FIELD_UUID = "call_record_uuid";
    public static final String CALL_RECORD_FIELD_CALL_NUMBER = "call_record_call_number";
    public static final String CALL_RECORD_FIELD_CALLER_NAME = "call_record_caller_name";
    public static final String CALL_RECORD_FIELD_CALL_START_TIME = "call_record_call_start_time";
    public static final String CALL_RECORD_FIELD_CALL_STATE = "call_record_call_state";
    public static final String CALL_RECORD_FIELD_CALL_END_TIME = "call_record_call_end_time";
    public static final String CALL_RECORD_FIELD_DATA_SERVER_NAME = "call_record_data_server_name";
    public static final String CALL_RECORD_EXTERNAL_PREFIX = "call_record_external_prefix";


    // The maximum number of records saved in the Database
    public static final int CALL_HISTORY_MAX_RECORD_CNT = 100;


    private static final String DB_NAME = "ConnectVoiceHistory.db";
    /**
     * Android compares this with the version stored in the file and calls onUpgrade when it is
     * higher, so changing the schema needs a higher number here.
     */
    private static final int DB_VERSION = 2;

    public CallHistorySqliteHelper(Context context) {
        // The null cursor factory makes queries return the platform's default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both datetime columns take the local time at insert when a row leaves them out; call
        // number and call state must be given because they are not null.
        String sql = "CREATE TABLE " + CALL_RECORDS_TABLE_NAME + " ( "
                + CALL_RECORD_FIELD_ID + " integer primary key autoincrement, "
                + CALL_RECORD_FIELD_UUID + " text, "
                + CALL_RECORD_FIELD_CALL_NUMBER + " text not null, "
                + CALL_RECORD_FIELD_CALLER_NAME + " text, "
                + CALL_RECORD_FIELD_CALL_START_TIME + " datetime default(datetime('now','local')), "
                + CALL_RECORD_FIELD_CALL_STATE + " text not null, "
                + CALL_RECORD_FIELD_CALL_END_TIME + " datetime default(datetime('now','local')), "
                + CALL_RECORD_FIELD_DATA_SERVER_NAME + " text, "
                + CALL_RECORD_EXTERNAL_PREFIX + " text" + ");";

        // The parameter type is SQLiteDatabase, so any non-null db takes the instrumented branch.
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sql);
        } else {
            SQLiteInstrumentation.execSQL(db, sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both ALTER statements run whatever oldVersion is, and SQLite rejects ADD COLUMN for a
        // column that already exists, so this only works on a table that has neither column yet.
        String sqlExternalUpdate = "ALTER TABLE " + CALL_RECORDS_TABLE_NAME + " ADD COLUMN "
                + CALL_RECORD_FIELD_DATA_SERVER_NAME + " text";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlExternalUpdate);
        } else {
            SQLiteInstrumentation.execSQL(db, sqlExternalUpdate);
        }
        String sqlExternalCountry = "ALTER TABLE " + CALL_RECORDS_TABLE_NAME + " ADD COLUMN "
                + CALL_RECORD_EXTERNAL_PREFIX + " text";
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL(sqlExternalCountry);
        } else {
            SQLiteInstrumentation.execSQL(db, sqlExternalCountry);
        }
    }

}
