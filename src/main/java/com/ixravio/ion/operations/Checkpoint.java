package com.ixravio.ion.operations;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.util.concurrent.TimeUnit;

/**
 * Checkpoint that will be sent to logging services via the {@link CheckpointService}.
 * See {@link CheckpointLogger#logEvent(android.content.Context, Checkpoint)}
 */
public class Checkpoint {

  private final String eventName;
  private final String subEventName;
  private String metadata;
  private JsonObject metadataJson;
  /**
   * Wall-clock time in milliseconds since the epoch, taken when the object is built.
   * buildCheckpoint formats it as the UTC EventTime.
   */
  private long dateTime = System.currentTimeMillis();
  /**
   * Read once per instance, so a later change to the launch marker does not move the offset of
   * checkpoints that already exist.
   */
  private long launchMarker = CheckpointService.APPLICATION_LAUNCH_TIME_MARKER;
  /**
   * Nanoseconds since the launch marker. The marker must use the elapsedRealtime clock for the
   * subtraction to mean anything. For example, 1500 ms after the marker gives 1,500,000,000.
   */
  private long offSet = TimeUnit.NANOSECONDS.convert(
      SystemClock.elapsedRealtime() - launchMarker, TimeUnit.MILLISECONDS);

  /**
   * Construct an event Checkpoint
   * @param eventName short identifying name for the event
   * @param subEventName optional name for a sub-event, used to uniquely identify multiple sub events
   * happening under an event
   * @param metadata json representation of supplementary data to store with this Checkpoint
   */
  public Checkpoint(String eventName, String subEventName, JsonObject metadata){
    // Each constructor sets only one of the two metadata fields and leaves the other null.
    // buildCheckpoint rejects a checkpoint that has both.
    this.eventName = eventName;
    this.subEventName = subEventName;
    this.metadataJson = metadata;
  }

  /**
   * Construct an event Checkpoint
   * @param eventName short identifying name for the event
   * @param subEventName optional name for a sub-event, used to uniquely identify multiple sub events
   * happening under an event
   * @param metadata json representation of supplementary data to store with this Checkpoint
   */
  public Checkpoint(String eventName, String subEventName, String metadata){
    this.eventName = eventName;
    this.subEventName = subEventName;
    this.metadata = metadata;
  }

  /**
   * get the event name
   * @return the event name
   */
  public String getEventName(){
    return this.eventName;
  }

  /**
   * get the subEventName
   * @return get the subEventName
   */
  public String getSubEventName(){
    return this.subEventName;
  }

  /**
   * get the metadata
   * @return get the metadata
   */
  public String getMetadata(){
    return this.metadata;
  }

  /**
   * get the json metadata
   * @return get the metadata
   */
  public JsonObject getJsonMetadata(){
    return this.metadataJson;
  }

  public long getDateTime(){
    return this.dateTime;
  }

  public void setDateTime(long dateTime){
    this.dateTime = dateTime;
  }

  public long getOffSet() {
    return this.offSet;
  }

  /**
   * The value must be in nanoseconds to match the field initializer.
   */
  public void setOffSet(long offSet) {
    this.offSet = offSet;
  }
}
