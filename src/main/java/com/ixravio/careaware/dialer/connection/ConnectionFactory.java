package com.ixravio.careaware.dialer.connection;

import android.content.Context;

import com.ixravio.careaware.dialer.connection.counterpath.CounterPathConnection;
import com.ixravio.careaware.dialer.listener.ConnectionUpdateListener;
import com.ixravio.careaware.dialer.utils.CLog;

/**
 * Factory class to create connections. This is concrete, final and non instantiable.
 */
public final class ConnectionFactory {

    private static final String TAG = ConnectionFactory.class.getSimpleName();

    /**
     * ConnectionFactory should never be instantiated.
     */
    private ConnectionFactory() {
    }

    /**
     * <p>This returns a new instance of Connection each time the method is invoked.
     * It accepts a {@linkplain android.content.Context} and a {@linkplain ConnectionUpdateListener}.</p>
     *
     * @param context           the android context instance, cannot be null
     * @param connectionUpdateListener the listener to respond to the connectionStatus state changes
     * @return concrete connection object
     */
    public static Connection getConnection(final Context context, final ConnectionUpdateListener connectionUpdateListener) {
        // Always builds a new CounterPathConnection and caches nothing, so callers must keep the
        // returned instance. The listener may be null, in which case status changes go
        // unpublished.
        CLog.d(TAG, "Getting new instance of CounterPathConnection.");

        return new CounterPathConnection(context, connectionUpdateListener);
    }

}
