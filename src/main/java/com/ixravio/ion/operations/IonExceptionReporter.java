package com.ixravio.ion.operations;

import android.content.Context;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;

  /**
   * Exception handler that logs uncaught exceptions and flushes them.
   */
  public class IonExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = IonExceptionReporter.class.getSimpleName();
    private final Context context;

    /**
     * The remote exception log.
     */
    public RemoteErrorLog log = new RemoteErrorLog();

    /**
     * A "do nothing" UncaughtExceptionHandler, used as the initial previous
     * handler.
     */
    public Thread.UncaughtExceptionHandler doNothing = new Thread.UncaughtExceptionHandler() {
      @Override
      public void uncaughtException(Thread thread, Throwable ex) {
      }
    };
    /**
     * Defaults to a no-op handler, so uncaughtException can always delegate without a null check.
     */
    Thread.UncaughtExceptionHandler previous = doNothing;

    /**
     * Constructor.
     * @param context a context to use for persisting exceptions.
     */
    public IonExceptionReporter(Context context) {
      this.context = context;
    }
    
    boolean isRemote() {
      return ProcessUtil.isRemote(context);
    }
    
    /**
     * Attaches this UncaughtExceptionHandler to the default UncaughtExceptionHandler,
     * saving a reference to what was attach previously. Has no effect
     * if there is already an IonExceptionReporter attached.
     */
    public void attach(){
      // The remote process is never attached.
      if (isRemote()) {
        Logger.i(TAG, "Not tracking exceptions on remote process itself.");
      } else {
        Thread.UncaughtExceptionHandler threadUncaughtExceptionHandler =
          Thread.getDefaultUncaughtExceptionHandler();
        // Avoids wrapping another IonExceptionReporter, which would report every crash twice and
        // could delegate in a loop.
        if (threadUncaughtExceptionHandler instanceof IonExceptionReporter) {
          Logger.i(TAG, "Already attached.");
        } else {
          // If the attached Thread.UncaughtExceptionHandler is not yet a
          // IonExceptionReporter, then wrap it. If it is a
          // IonExceptionReporter, do nothing
          if (threadUncaughtExceptionHandler != null) {
            // With no default handler, the no-op handler stays as previous.
            this.previous = threadUncaughtExceptionHandler;
          }
          Thread.setDefaultUncaughtExceptionHandler(this);
          Logger.i(TAG, "Now reporting on exceptions from main process.");
          // Flushed only after this reporter is installed.
          log.flush(context);
        }
      }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
      Logger.e(TAG, "uncaughtException", ex);
      // A failure while reporting must not stop delegation to the previous handler.
      try {
        log.reportCrash(context, /* activity */ null, thread, ex);
        // Pending checkpoints are archived so they are not lost when the process dies.
        CheckpointService.archivePendingCheckpoints(context);
      } catch (Throwable t) {
        try {
          Logger.e(TAG, "Exception reporting exception: ", t);
        } catch (Throwable t2) {
          // When even logging fails, the previous handler runs here and the error is rethrown, so
          // the call below is skipped on this path.
          this.previous.uncaughtException(thread, ex);
          throw t2;
        }
      }
      // Delegation always follows reporting, so the previous default handler's crash handling
      // still runs.
      this.previous.uncaughtException(thread, ex);
    }
  }
