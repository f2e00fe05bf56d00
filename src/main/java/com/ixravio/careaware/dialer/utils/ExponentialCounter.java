package com.ixravio.careaware.dialer.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to provide an exponentially increasing back off strategy
 */
public class  ExponentialCounter {

    private static final String TAG = ExponentialCounter.class.getSimpleName();
    private final AtomicInteger exponentialFactor = new AtomicInteger(0);
    private final int initialValue;
    private final int maxValue;
    private int currentValue;

    /**
     * Create a new exponential counter that has no maximum limit
     *
     * @param initialValue   - The value the counter should start at and reset to
     */
    public ExponentialCounter(int initialValue) {
        // A max of 0 means no cap, because getNextValue applies the cap only when maxValue > 0.
        this(initialValue,0);
    }

    /**
     * Create a new exponential counter.  Can set the initial and max values that this counter
     * will assume during its lifetime.
     *
     * @param initialValue   - The value the counter should start at and reset to
     * @param maxValue       - The max value the counter should increment to.
     */
    public ExponentialCounter(int initialValue,int maxValue) {
        this.initialValue = initialValue;
        this.maxValue = maxValue;
        this.currentValue = initialValue;
    }

    /**
     * Retrieves the current value without running any calculations on it
     * @return - the value retrieved
     */
    public int getValue() {
        return currentValue;
    }

    /**
     * Will take the initial value of the counter, raise 2 to the value of the power of the number of times
     * this method has been called below a max value then multiply it by the initial value.
     *
     * @return - spacing in milliseconds that should be used between timeouts
     */
    public int getNextValue() {
        // A value past the cap is cut to the cap. With initial 1000 and max 5000, the calls give
        // 1000, 2000, 4000, then 5000 from then on.
        if (maxValue > 0 && currentValue >= maxValue) {
            CLog.d(TAG, "Maximum time limit of retry reached. Retrying in  " + maxValue / 1000 + " seconds");
            return maxValue;
        }

        // The first call uses 2^0, so it returns initialValue itself.
        currentValue = initialValue * (int) Math.pow(2, exponentialFactor.getAndIncrement());
        if (maxValue > 0 && currentValue > maxValue) {
            currentValue = maxValue;
        }

        CLog.d(TAG, "Retrying in " + currentValue / 1000 + " seconds");
        return currentValue;
    }

    /**
     * Resets the counter to the initial value
     */
    public void reset() {
        // Both the exponent and the current value go back to the start, so the next call returns
        // initialValue again.
        exponentialFactor.set(0);
        currentValue = initialValue;
    }
}
