// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the phone.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipPhoneHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The engine instance. Its handlers receive phone events on the main looper.
 */
public class SipPhone {
    /**
     * One counter for every handle the stand-in gives out, so a handle is never reused.
     */
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private final int handle = nextHandle();
    private final List<SipPhoneHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile boolean loggingEnabled;
    private volatile int logLevel;

    protected SipPhone() {
        FarEnd.phone = this;
    }

    static int nextHandle() {
        return HANDLES.incrementAndGet();
    }

    public int handle() {
        return handle;
    }

    public void addHandler(SipPhoneHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipPhoneHandler handler) {
        handlers.remove(handler);
    }

    /**
     * The handlers as they are when an event is delivered.
     */
    protected List<SipPhoneHandler> getHandlers() {
        return handlers;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Shuts the phone down; it delivers no further events.
     */
    public void end() {
        handlers.clear();
    }
}
