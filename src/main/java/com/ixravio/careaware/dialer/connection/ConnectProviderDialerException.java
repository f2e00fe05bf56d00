/*
 * Provider-side variant of the dialer exception: both constructors pass their arguments unchanged
 * to the matching parent constructors and add no state of their own.
 */
package com.ixravio.careaware.dialer.connection;

public class ConnectProviderDialerException extends ConnectDialerException  {
    public ConnectProviderDialerException(String title, String message, int errorCode) {
        super(title, message, errorCode);
    }

    public ConnectProviderDialerException(String title, String notificationMessage, String message, int errorCode) {
        super(title, notificationMessage, message, errorCode);
    }
}
