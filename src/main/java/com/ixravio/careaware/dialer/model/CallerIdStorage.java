/*
 * Holds the forwarding extension, device name and SIP domain that are used to display a caller's
 * name. Instances are immutable and can only be created through the nested Builder. The Builder
 * rejects a null extension or device name with a NullPointerException but accepts a null domain.
 * The extension is read back through getExtensionNumber.
 */
package com.ixravio.careaware.dialer.model;

import com.google.common.base.Preconditions;

/**
 * The class stores the caller id attributes that are needed to display caller name.
 */
public class CallerIdStorage {

      private final String forwardingExtension;
      private final String deviceName;
      private final String sipDomain;

      private CallerIdStorage(Builder builder) {
         this.forwardingExtension = builder.forwardingExtension;
         this.deviceName = builder.deviceName;
         this.sipDomain = builder.sipDomain;
      }

      /**
       * Returns the forwarding extension passed to the Builder.
       */
      public String getExtensionNumber() {
         return forwardingExtension;
      }

      public String getDeviceName() {
         return deviceName;
      }

      public String getSipDomain() {
         return sipDomain;
      }


      public static class Builder {

         private final String forwardingExtension;
         private final String deviceName;
         private final String sipDomain;

         /**
          * Only the extension and the device name are checked for null; the domain is stored as
          * given.
          */
         public Builder(String forwardingExtension, String deviceName, String sipDomain) {
            Preconditions.checkNotNull(forwardingExtension);
            Preconditions.checkNotNull(deviceName);
            this.forwardingExtension = forwardingExtension;
            this.deviceName = deviceName;
            this.sipDomain = sipDomain;
         }

         public CallerIdStorage build() {
            return new CallerIdStorage(this);
         }
      }

}
