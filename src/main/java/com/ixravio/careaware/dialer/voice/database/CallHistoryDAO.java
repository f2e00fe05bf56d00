package com.ixravio.careaware.dialer.voice.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.CallRecordState;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_HISTORY_MAX_RECORD_CNT;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORDS_TABLE_NAME;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_EXTERNAL_PREFIX;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_CALLER_NAME;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_CALL_END_TIME;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_CALL_NUMBER;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_CALL_START_TIME;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_CALL_STATE;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_DATA_SERVER_NAME;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_ID;
import static com.ixravio.careaware.dialer.voice.database.CallHistorySqliteHelper.CALL_RECORD_FIELD_UUID;

/**
 * Data Access Object for call history. The call history data is stored using an SQLiteDatabase. The Data Access Object
 * fetches data from sqlite async using a handler thread whose looper will be used to execute all of the runnables which
 * will allow for the dao base methods to be thread safe.
 */
public final class CallHistoryDAO extends HandlerThread {
    private static final String TAG = CallHistoryDAO.class.getSimpleName();

    private final Handler callHistoryHandler;

    private CallHistoryDataChangeListener listener;
    private SQLiteDatabase database;
    /**
     * This in-memory cache mirrors the table and is mutated by runnables on this handler thread.
     * Synchronized, because setCallHistoryDataChangeListener copies it on the caller's thread.
     */
    private final List<CallRecord> callRecords = Collections.synchronizedList(Lists.<CallRecord>newLinkedList());
    private static CallHistoryDAO instance;

    private static final String SELECTION_OPERATOR = " = ?";

    /**
     * Private constructor to cause this datasource class to be a singleton. Creates the thread that will be used to
     * interact with the database, the handler to queue runnables to the thread looper, opens the database and loads
     * the stored records.
     */
    private CallHistoryDAO() {
        super("CallHistoryDAOThread");
        // start() must come before getLooper(), which blocks until the thread's looper is ready.
        start();
        this.callHistoryHandler = new Handler(this.getLooper());

        // The database is opened on the worker thread. Because the looper runs posts in order,
        // every runnable posted later sees database already set.
        callHistoryHandler.post(new Runnable() {
            @Override
            public void run() {
                CallHistorySqliteHelper dbHelper = new CallHistorySqliteHelper(ConnectApplication.getInstance());
                database = dbHelper.getWritableDatabase();
                // This posts a further runnable, so the initial load happens after this one
                // returns.
                fetchDataFromStorage();
            }
        });
    }

    /**
     * Synchronized method that creates the one and only instance of the CallHistoryDAO if it doesn't exist already.
     *
     * @return the CallHistoryDAO
     */
    public static synchronized CallHistoryDAO getInstance() {
        if (instance == null) {
            // The instance is created lazily once, and its thread stays alive from then on.
            instance = new CallHistoryDAO();
        }
        return instance;
    }

    /**
     * Used to attach a listener that will be called anytime a change is made to the call history data.
     *
     * @param listener - A call history data change listener that will receive updates
     */
    public synchronized void setCallHistoryDataChangeListener(CallHistoryDataChangeListener listener) {
        // A non-null listener immediately receives the current snapshot. Passing null detaches the
        // current listener.
        this.listener = listener;
        if (listener != null) {
            notifyDataSetChange();
        }
    }

    /**
     * Used to add a call record to the database. Inserts the call record into the database and adds the record to the
     * call records list. If the records cached in memory exceeds 100, calls fetchDataFromStorage to cleanup the records
     * stored in memory
     *
     * @param newCallRecord - the call record added to the database
     */
    public synchronized void addCallRecord(final CallRecord newCallRecord) {

            // The insert runs on the handler thread, so this method returns before the record is
            // stored.
            callHistoryHandler.post(new Runnable() {
                @Override
                public void run() {
                    final ContentValues initialValues = callRecordToContentValue(newCallRecord);
                    final long val = SQLiteInstrumentation.insert(database, CALL_RECORDS_TABLE_NAME, null,
                            initialValues);

                    CLog.d(TAG, "Affected rows from insert: " + val + ". Adding call to db: " + String.valueOf(newCallRecord));

                    // insert returns the new row id, or -1 on failure. On failure, neither the
                    // cache nor the listener is touched.
                    if (val > 0) {
                        // Keep only the latest 100 records in the database
                        SQLiteInstrumentation.execSQL(database, "DELETE FROM CallRecords " +
                                "WHERE call_record_id NOT IN " +
                                "(SELECT call_record_id FROM CallRecords ORDER BY " +
                                "call_record_id DESC  LIMIT 100);");

                        callRecords.add(newCallRecord);
                        // The table now holds at most 100 rows. When the cache grows past that,
                        // for example on the 101st add, the cache is cleared and reloaded from the
                        // trimmed table, and that reload notifies the listener.
                        if (callRecords.size() > CALL_HISTORY_MAX_RECORD_CNT) {
                            callRecords.clear();
                            fetchDataFromStorage();
                        } else {
                            notifyDataSetChange();
                        }
                    }
                }
            });
    }

    /**
     * Used to update a call record in the database. Call records are identified by their call UUID and if that is not
     * found, then the call records are identified by their call start time and incoming/outgoing phone number. On
     * successfully updating a call record, the data change listener is notified.
     *
     * @param updatedCallRecord The call record update
     */
    public synchronized void updateCallRecord(final CallRecord updatedCallRecord) {
        callHistoryHandler.post(new Runnable() {
            @Override
            public void run() {
                CLog.d(TAG, "Updating call record: " + String.valueOf(updatedCallRecord));
                ContentValues initialValues = callRecordToContentValue(updatedCallRecord);

                String selection;
                String[] selectionArgs;

                // Without a UUID, the record is matched by SIP address and start time, which is
                // stored as epoch milliseconds. getCallStartTime() must be non-null.
                if (StringUtils.isEmpty(updatedCallRecord.getCallUUID())) {
                    // Because UUID wasn't available, match the call by phone number and call start time
                    selectionArgs = new String[]{updatedCallRecord.getSipAddress(), String.valueOf(updatedCallRecord.getCallStartTime().getTime())};
                    selection = "call_record_call_number" + SELECTION_OPERATOR + " AND " + "call_record_call_start_time" + SELECTION_OPERATOR;
                } else {
                    selection = "call_record_uuid" + SELECTION_OPERATOR;
                    selectionArgs = new String[]{updatedCallRecord.getCallUUID()};
                }

                long val = SQLiteInstrumentation.update(database, CALL_RECORDS_TABLE_NAME, initialValues, selection, selectionArgs);
                CLog.d(TAG, "Affected rows from update: " + val);

                boolean success = true;
                // If the UUID match updated no row, the update is retried by number and start
                // time. When the UUID was empty, this repeats the same query.
                if (val == 0) {
                    CLog.d(TAG, "Trying update with number and call time");
                    //find last saved call with the call number and call time
                    selection = "call_record_call_number" + SELECTION_OPERATOR + " AND " + "call_record_call_start_time" + SELECTION_OPERATOR;
                    selectionArgs = new String[]{updatedCallRecord.getSipAddress(), String.valueOf(updatedCallRecord.getCallStartTime().getTime())};
                    val = SQLiteInstrumentation.update(database, CALL_RECORDS_TABLE_NAME, initialValues, selection, selectionArgs);
                    CLog.d(TAG, "New update return value: " + val);
                    success = val > 0;
                }

                if (success) {
                    // The record is found using CallRecord.equals. A match is replaced in place to
                    // keep its position, and an unmatched record is appended.
                    int index = callRecords.indexOf(updatedCallRecord);
                    CLog.d(TAG, "Index of call record in list: " + index);
                    if (index != -1) {
                        callRecords.remove(index);
                        callRecords.add(index, updatedCallRecord);
                    } else {
                        callRecords.add(updatedCallRecord);
                    }
                    notifyDataSetChange();
                }
            }
        });
    }

    /**
     * Used to clear the call history stored in the database and that is used to power the recycler view. Executes a SQL
     * command to remove all data from the CallRecords database table and clears the local call record list.
     */
    public void clearCallHistory() {
        callHistoryHandler.post(new Runnable() {
            @Override
            public void run() {
                CLog.d(TAG, "Clearing all call history.");
                SQLiteInstrumentation.execSQL(database, "DELETE FROM CallRecords");
                callRecords.clear();
                notifyDataSetChange();
            }
        });
    }

    /**
     * Used to retrieve the most recent outgoing call record off the call history.
     *
     * @return A future with the most recent outgoing call record, or null if none was found.
     */
    public ListenableFuture<CallRecord> fetchLatestCallRecord() {
        final SettableFuture<CallRecord> future = SettableFuture.create();
        // The future completes on the handler thread. Any query or mapping failure is delivered
        // through the future instead of being thrown.
        callHistoryHandler.post(() -> {
            Cursor cursor = null;
            try {
                CLog.v(TAG, "Fetching latest call record from database");
               // Rows are ordered by row id, so this returns the most recently inserted outgoing
               // record, not the one with the latest start time.
               cursor =  SQLiteInstrumentation.rawQuery(database, "SELECT * FROM CallRecords WHERE "
                                + "call_record_call_state" + SELECTION_OPERATOR + " ORDER BY " +
                                "call_record_id DESC LIMIT 1",
                        new String[]{CallRecordState.OUTGOING.toString()});

               CallRecord callRecord = null;
               if (cursor != null && cursor.moveToNext()) {
                   callRecord = cursorToCallRecord(cursor);
                   CLog.v(TAG, "Fetched latest call record: " + callRecord);
               } else {
                   CLog.w(TAG, "Unable to fetch latest call record.");
               }
               // The future holds null when no outgoing record exists.
               future.set(callRecord);
            } catch (Exception e) {
                future.setException(e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        });
        return future;
    }

    /**
     * Used to convert a CallRecord object to a ContentValues object.
     *
     * @param newCallRecord - the call record we want converted to a ContentValues object
     * @return - the ContentValues object for the given CallRecord
     */
    private ContentValues callRecordToContentValue(CallRecord newCallRecord) {
        // A null record throws NullPointerException. The start and end times must also be non-null
        // because they are stored as epoch milliseconds.
        Preconditions.checkNotNull(newCallRecord);
        ContentValues cv = new ContentValues();
        cv.put(CALL_RECORD_FIELD_UUID, newCallRecord.getCallUUID());
        cv.put(CALL_RECORD_FIELD_CALL_NUMBER, newCallRecord.getSipAddress());
        cv.put(CALL_RECORD_FIELD_CALLER_NAME, newCallRecord.getCallerName());
        cv.put(CALL_RECORD_FIELD_CALL_END_TIME, newCallRecord.getCallEndTime().getTime());
        cv.put(CALL_RECORD_FIELD_CALL_START_TIME, newCallRecord.getCallStartTime().getTime());
        // The state is stored by enum name, and cursorToCallRecord reads it back with valueOf.
        cv.put(CALL_RECORD_FIELD_CALL_STATE, newCallRecord.getCallRecordState().name());
        cv.put(CALL_RECORD_FIELD_DATA_SERVER_NAME, newCallRecord.getCallDataServerName());
        cv.put(CALL_RECORD_EXTERNAL_PREFIX, newCallRecord.getCallExternalPrefix());
        return cv;
    }

    /**
     * Used to convert a cursor object into a list of CallRecord objects.
     *
     * @param cursor The cursor to process
     * @return The list of CallRecords identified by the cursor
     */
    private List<CallRecord> cursorToCallRecordList(Cursor cursor) {
        List<CallRecord> callRecords = Lists.newArrayListWithCapacity(cursor.getCount());
        while (cursor.moveToNext()) {
            CallRecord callRecord = cursorToCallRecord(cursor);
            callRecords.add(callRecord);
        }
        return callRecords;
    }

    /**
     * Used to convert a cursor object into a CallRecord.
     *
     * @param cursor The cursor to process
     * @return The CallRecord found in the cursor
     */
    private CallRecord cursorToCallRecord(Cursor cursor) {
        // An unknown state name makes valueOf throw IllegalArgumentException.
        return new CallRecord(
                cursor.getString(cursor.getColumnIndex(CALL_RECORD_FIELD_CALL_NUMBER)),
                cursor.getString(cursor.getColumnIndex(CALL_RECORD_FIELD_CALLER_NAME)),
                new Date(cursor.getLong(cursor.getColumnIndex(CALL_RECORD_FIELD_CALL_START_TIME))),
                new Date(cursor.getLong(cursor.getColumnIndex(CALL_RECORD_FIELD_CALL_END_TIME))),
                CallRecordState.valueOf(cursor.getString(cursor.getColumnIndex(CALL_RECORD_FIELD_CALL_STATE))),
                cursor.getString(cursor.getColumnIndex(CALL_RECORD_FIELD_UUID)),
                cursor.getString(cursor.getColumnIndex(CALL_RECORD_FIELD_DATA_SERVER_NAME)),
                cursor.getString(cursor.getColumnIndex(CALL_RECORD_EXTERNAL_PREFIX))
        );
    }

    /**
     * Fetches current data async from database and notifies listeners when complete.
     */
    private void fetchDataFromStorage() {
        callHistoryHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rows come back newest id first. A null cursor leaves the cache as it was, but
                // the listener is still notified.
                final Cursor cursor = SQLiteInstrumentation.rawQuery(database,
                        "SELECT * FROM " + CALL_RECORDS_TABLE_NAME + " ORDER BY " + CALL_RECORD_FIELD_ID + " DESC", null);
                final List<CallRecord> newRecords;

                if (cursor != null) {
                    newRecords = cursorToCallRecordList(cursor);
                    cursor.close();
                    // Updates current data and notify listeners
                    callRecords.clear();
                    callRecords.addAll(newRecords);
                }
                notifyDataSetChange();
            }
        });
    }

    /**
     * Used to notify the listener, if present, of a data change to the call history records that has been fetched and
     * cached in memory. The listener is notified on the UI thread.
     */
    private synchronized void notifyDataSetChange() {
        CLog.d(TAG, "Record size: " + callRecords.size() + " listener: " + listener);

        // The copy isolates the listener's list from later changes the handler thread makes to the
        // cache. This method is synchronized, so a copy taken later is also posted later.
        final List<CallRecord> callRecordList = Lists.newArrayList(callRecords);
        // Sort the list of records before notifying the listener so that it doesn't try to sort while the user
        // is trying to scroll through the list.
        Collections.sort(callRecordList, new Comparator<CallRecord>() {
            @Override
            public int compare(CallRecord o1, CallRecord o2) {
                // The sort is ascending by start time, and the reverse below puts the latest call
                // first.
                return o1.getCallStartTime().compareTo(o2.getCallStartTime());
            }
        });
        // After sorting, reversing the order of records, so they are sorted in descending order
        Collections.reverse(callRecordList);

        // Delivery happens on the main thread. The listener is read when the post runs, so a
        // listener swapped in the meantime receives the list.
        final Handler replyHandler = new Handler(Looper.getMainLooper());
        replyHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDataChange(Collections.unmodifiableList(callRecordList));
                }
            }
        });
    }

    /**
     * Listener interface for classes to receive call history record data change notifications.
     */
    public interface CallHistoryDataChangeListener {
        /**
         * Triggers when the data the listener was listening for has a change.
         *
         * @param callRecords A List of call record data changes.
         */
        void onDataChange(List<CallRecord> callRecords);
    }
}
