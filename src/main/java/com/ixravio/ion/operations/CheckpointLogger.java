package com.ixravio.ion.operations;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;

import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.util.Validate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Client class for Checkpointing Events.
 */
public class CheckpointLogger {

  //JSON Tag values
  public static final String EVENT_NAME = "EventName";
  public static final String SUBEVENT_NAME = "SubEventName";
  public static final String EVENT_TIME = "EventTime";
  public static final String METADATA = "MetaData";
  public static final String APP_NAME = "AppName";
  public static final String APP_VERSION = "Version";
  public static final String PROCESS_ID = "ProcessId";
  public static final String PROCESS_NAME ="ProcessName";
  public static final String THREAD_ID ="ThreadId";
  public static final String DEVICE_OS ="DeviceOS";
  public static final String DEVICE_MODEL ="DeviceModel";
  public static final String IP_ADDRESS ="IpAddress";
  public static final String NETWORK_STATUS ="NetworkStatus";
  public static final String OFFSET = "Offset";
  public static final String PROCESS_START = "ProcessStartTime";

  private final static String TAG = CheckpointLogger.class.getSimpleName();

  /**
   * Shared because Gson instances are thread-safe. HTML escaping is off so characters like < and =
   * stay literal in metadata.
   */
  private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /**
   * sends a checkpoint for a simple event.
   * @param context
   *        context of the calling activity or service
   * @param eventName
   *        the short identifier of the event, use ALL CAPS
   */
  public static void logEvent(final Context context, final String eventName) {
    // The cast selects the String constructor, because a bare null would be ambiguous between the
    // two three-argument Checkpoint constructors.
    logEvent(context, new Checkpoint(eventName, null, (String) null));
  }

  /**
   * sends a checkpoint for a simple event. Use this form when making multiple
   * checkpoints for a single "super event"
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param subEventName a short (or not very short) description of the
   *                     sub-event for this Checkpoint. For instance, when you have 4 checks
   *                     that happen during a single event, you might use "CHECK1",...,"CHECK4"
   *                     for the subEventName
   */
  public static void logEvent(final Context context, final String eventName,
      final String subEventName) {
    logEvent(context, new Checkpoint(eventName, subEventName, (String) null));
  }

  /**
   * sends a checkpoint for a simple event.
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param metadata a JSON object representing any supplementary information
   *                 about the event.
   * example {"username": "user1", "sessionId": "1234", "stateName": "CA"}
   */
  public static void logEvent(final Context context, final String eventName,
      final JSONObject metadata) {
    // The metadata must not be null. A null fails the instanceof test and then throws a
    // NullPointerException on toString.
    logEvent(context, new Checkpoint(eventName, null,
        (metadata instanceof JSONObject) ? JSONObjectInstrumentation.toString(metadata)
            : metadata.toString()));
  }

  /**
   * sends a checkpoint for a simple event.
   * @param context context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param metadata a JSON object representing any supplementary information
   *                 about the event.
   * example {"username": "user1", "sessionId": "1234", "stateName": "CA"}
   */
  public static void logEvent(final Context context, final String eventName,
      final JsonObject metadata) {
    logEvent(context, new Checkpoint(eventName, null, metadata));
  }

  /**
   * sends a checkpoint.
   * @param context
   *        context of the calling activity or service
   * @param checkpoint
   *        the checkpoint representing the event
   */
  public static void logEvent(final Context context, final Checkpoint checkpoint){
    // The checkpoint itself must be non-null. getEventName is called on it before any event name
    // check.
    Validate.notNull(context, "Context passed to logEvent");
    Validate.notNullOrBlank(checkpoint.getEventName(), "EventName passed to logEvent");

    final Intent checkpointService = new Intent(CheckpointService.CHECKPOINT_INTENT);
    // Makes the intent explicit to this app's package. Android 5.0 and later reject implicit
    // intents for startService.
    checkpointService.setPackage(context.getPackageName());
    // The checkpoint is queued before the service is started, so it stays queued even if
    // startService fails.
    CheckpointService.addCheckpoint(buildCheckpoint(checkpoint, context));
    try {
      context.startService(checkpointService);
    } catch (IllegalStateException e) {
      Logger.d(TAG, "Checkpoint service called from backgrounded app.");
    }
  }

  public static JsonObject buildCheckpoint(final Checkpoint checkpoint, final Context context) {
    JsonObject checkpointObject = new JsonObject();
    checkpointObject.addProperty(EVENT_NAME, checkpoint.getEventName());
    // A null sub-event name is stored as a JSON null, not skipped.
    checkpointObject.addProperty(SUBEVENT_NAME, checkpoint.getSubEventName());
    if(checkpoint.getMetadata() != null) {
      if(checkpoint.getJsonMetadata() != null) {
        // The constructors never set both fields, so only a Checkpoint with two non-null metadata
        // values would reach this.
        throw new IllegalArgumentException("Cannot have both a string metadata and a JsonObject metadata");
      } else {
        // String metadata is stored as a JSON string value and is not parsed. Only JsonObject
        // metadata nests as an object.
        checkpointObject.addProperty(METADATA, checkpoint.getMetadata());
      }
    } else if(checkpoint.getJsonMetadata() != null) {
      // Re-parsing the text produces a new JsonObject. Later changes to the caller's object
      // therefore do not affect the queued checkpoint.
      checkpointObject.add(METADATA,
          (gson instanceof Gson) ? GsonInstrumentation
              .fromJson(gson, checkpoint.getJsonMetadata().toString(), JsonObject.class) : gson
              .fromJson(checkpoint.getJsonMetadata().toString(), JsonObject.class));
    }
    // Nanoseconds since the launch marker, as computed in Checkpoint.
    checkpointObject.addProperty(OFFSET, checkpoint.getOffSet());
    checkpointObject.addProperty(PROCESS_START, CheckpointService.APPLICATION_LAUNCH_TIME_MS);
    // A new formatter is created per call because SimpleDateFormat is not thread-safe. With UTC,
    // the Z pattern prints "+0000".
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String dateInString = sdf.format(checkpoint.getDateTime());
    checkpointObject.addProperty(EVENT_TIME, dateInString);
    // The app key is preferred. The app name is used only when the key is null.
    checkpointObject.addProperty(APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
    checkpointObject.addProperty(APP_VERSION, AppUtils.getAppVersionString(context));
    checkpointObject.addProperty(PROCESS_ID, android.os.Process.myPid());
    checkpointObject.addProperty(PROCESS_NAME, ProcessUtil.getProcessName(context));
    // Thread.toString gives name, priority and group, such as "Thread[main,5,main]", not a numeric
    // id.
    checkpointObject.addProperty(THREAD_ID, Thread.currentThread().toString());
    checkpointObject.addProperty(DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
    checkpointObject.addProperty(DEVICE_MODEL, String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
    checkpointObject.addProperty(IP_ADDRESS, new NetworkUtil().getIpAddress());
    // getActiveNetworkInfo returns null when no network is active, and that null goes straight to
    // getNetworkStatus. The call needs the ACCESS_NETWORK_STATE permission.
    checkpointObject.addProperty(NETWORK_STATUS, CheckpointService.getNetworkStatus(((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()));
    return checkpointObject;
  }

  /**
   * Shorthand method for doing event pairs. This will create START and STOP pairs.
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   */
  public static void logEventPair(final Context context, final String eventName){
    // The cast selects the String overload among the JSONObject, JsonObject and String forms.
    logEventPair(context, eventName, (String) null);
  }

  /**
   * Shorthand method for doing event pairs. This will create START and STOP pairs.
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param metadata a JSON object representing any supplementary information about the event.
   * example {"username": "user1", "sessionId": "1234", "stateName": "CA"}
   */
  public static void logEventPair(final Context context, final String eventName, final JSONObject metadata){
    // A null JSONObject throws a NullPointerException here, as in logEvent.
    logEventPair(context, eventName, (metadata instanceof JSONObject) ? JSONObjectInstrumentation.toString(metadata)
        : metadata.toString());
  }

  /**
   * Shorthand method for doing event pairs. This will create START and STOP pairs.
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param metadata a JSON object representing any supplementary information about the event.
   * example {"username": "user1", "sessionId": "1234", "stateName": "CA"}
   */
  public static void logEventPair(final Context context, final String eventName, final JsonObject metadata){
    // For "SYNC" this yields "SYNC_START" and "SYNC_STOP". Both checkpoints share the same
    // metadata object.
    final String startEvent = eventName + "_START";
    final String endEvent = eventName + "_STOP";
    logEventPair(context, new Checkpoint(startEvent, null, metadata), new Checkpoint(endEvent, null, metadata));
  }

  /**
   * Shorthand method for doing event pairs. This will create START and STOP pairs.
   * @param context
   *        context of the calling activity or service
   * @param eventName the short identifier of the event, use ALL CAPS
   * @param metadata a JSON string representing any supplementary information about the event.
   * example {"username": "user1", "sessionId": "1234", "stateName": "CA"}
   */
  public static void logEventPair(final Context context, final String eventName, final String metadata){
    final String startEvent = eventName + "_START";
    final String endEvent = eventName + "_STOP";
    // Both checkpoints are created together, so their times and offsets differ only by
    // construction order.
    logEventPair(context, new Checkpoint(startEvent, null, metadata), new Checkpoint(endEvent, null, metadata));
  }
  /**
   * Shorthand method for doing event pairs, provide your own start event.
   * @param context context of the calling activity or service
   * @param beginCheckpoint a START checkpoint
   * @param endCheckpoint an END checkpoint
   */
  public static void logEventPair(final Context context, final Checkpoint beginCheckpoint, final Checkpoint endCheckpoint){
    // The begin checkpoint is queued before the end checkpoint.
    logEvent(context, beginCheckpoint);
    logEvent(context, endCheckpoint);
  }
  
}
