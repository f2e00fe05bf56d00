package com.ixravio.careaware.dialer.utils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Utility methods for dealing with Future instances
 */
public final class FutureUtils {

    private FutureUtils() {/* Class cannot be instantiated for utility usage */}

    /**
     * Check to see if the future is done but unsuccessfully, meaning it was either cancelled or
     * threw an exception from which no output was acquired. This method will return false if the
     * future is NOT done or was successful or not cancelled and did not throw any exceptions
     * @param future The future to check
     * @return True if the future is done and was not successful, or false if it was a success or
     *         is not done yet
     */
    public static boolean isDoneUnsuccessfully(Future future) {
        //If it's not done we don't know if its a success or not yet
        if(future.isDone()) {
            // This is reached only after isDone, so get returns at once. A cancelled future throws
            // CancellationException, and a failed one throws ExecutionException.
            try {
                //If we can use this future object without an exception, it is safe to say that it
                // was done and successful if it didn't throw
                future.get();
            } catch(CancellationException|ExecutionException|InterruptedException e) {
                //If it's done, and we got an exception, then we know that it was done with and
                // unsuccessful state
                return true;
            }
        }
        // A future that is not yet done also returns false here, so false does not mean success.
        return false;
    }
}
