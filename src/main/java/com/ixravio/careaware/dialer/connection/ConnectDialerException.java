package com.ixravio.careaware.dialer.connection;

import java.io.Serializable;

/**
 * Carries a notification title, notification text and an error code. The exception message may
 * differ from the notification text.
 */
public class ConnectDialerException extends Exception implements Serializable{
    private final String notificationMessage;
    private final String notificationTitle;
    private final int errorCode;

    /**
     * The message serves as both the exception message and the notification message.
     */
    public ConnectDialerException(final String title, final String message, final int errorCode) {
        super(message);
        this.notificationTitle = title;
        this.notificationMessage = message;
        this.errorCode = errorCode;
    }

    /**
     * The notification text is kept separate from the exception message.
     */
    public ConnectDialerException(final String title, final String notificationMessage, final String message, final int errorCode) {
        super(message);
        this.notificationTitle = title;
        this.notificationMessage = notificationMessage;
        this.errorCode = errorCode;
    }

    /**
     * Gets the notification message associated with this exception. If no unique notification message is used (i.e. one is not passed into the constructor), then the exception message parameter will be used for what is returned.
     *
     * @return the notification message associated to this exception
     */
    public String getNotificationMessage() {
        return notificationMessage;
    }
    public int getErrorCode() { return errorCode; }

    public String getNotificationTitle(){return notificationTitle;}
}
