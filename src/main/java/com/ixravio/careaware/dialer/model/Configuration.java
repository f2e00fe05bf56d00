/*
 * An immutable pair of logging URLs, built through the nested Builder. copy() returns a Builder
 * seeded with the current values, so one URL can be changed and a new instance built without
 * affecting the original. Equality and hashing cover both URLs and accept nulls.
 */
package com.ixravio.careaware.dialer.model;

import java.util.Objects;

public class Configuration {

   private final String loggingUrl;
   private final String checkpointLoggingUrl;

   private Configuration(Builder builder) {
      this.loggingUrl = builder.loggingUrl;
      this.checkpointLoggingUrl = builder.checkpointLoggingUrl;
   }

   public String getLoggingUrl() {
      return loggingUrl;
   }

   public String getCheckpointLoggingUrl() {
      return checkpointLoggingUrl;
   }

   /**
    * Returns a fresh Builder; setting values on it never changes this instance.
    */
   public Builder copy() {
      return new Builder(this);
   }

   @Override
   public String toString() {
      return "Configuration [loggingUrl=" + loggingUrl + ", checkpointLoggingUrl=" + checkpointLoggingUrl + "]";
   }

   @Override
   public int hashCode() {
      return Objects.hash(loggingUrl, checkpointLoggingUrl);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      // Because the exact class is compared, an instance of a subclass is never equal to a plain
      // Configuration.
      if (obj == null || getClass() != obj.getClass()) {
         return false;
      }
      Configuration other = (Configuration) obj;
      // java.util.Objects.equals treats two null URLs as equal, so two empty configurations match.
      return Objects.equals(this.loggingUrl, other.loggingUrl)
            && Objects.equals(this.checkpointLoggingUrl, other.checkpointLoggingUrl);
   }

   public static class Builder {

      private String loggingUrl;
      private String checkpointLoggingUrl;

      public Builder() {}

      /**
       * Seeds the Builder through the same setters a caller would use, so later setter calls
       * override the copied values.
       */
      public Builder(Configuration config) {
         setLoggingUrl(config.loggingUrl);
         setCheckpointLoggingUrl(config.checkpointLoggingUrl);
      }

      public Builder setLoggingUrl(String value) {
         this.loggingUrl = value;
         return this;
      }

      public Builder setCheckpointLoggingUrl(String value) {
         this.checkpointLoggingUrl = value;
         return this;
      }

      public Configuration build() {
         return new Configuration(this);
      }
   }
}
