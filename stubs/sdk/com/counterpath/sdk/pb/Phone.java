// Stand-in for the SIP SDK (com.counterpath.sdk, not served): phone messages.
package com.counterpath.sdk.pb;

/**
 * Phone events.
 */
public final class Phone {

    private Phone() {
    }

    public static final class PhoneEvents {

        private PhoneEvents() {
        }

        /**
         * An engine fault. The stand-in has no engine to fail, so it never raises one.
         */
        public static class PhoneErrorEvent {
            private String sourceModule;
            private String errorText;

            public String getSourceModule() {
                return sourceModule;
            }

            public String getErrorText() {
                return errorText;
            }
        }

        /**
         * An engine log line. The stand-in writes no engine log, so it never raises one.
         */
        public static class PhoneLogEvent {
            private int level;
            private String subsystem;
            private String appName;
            private String file;
            private int line;
            private String logMessage;
            private String messageWithHeaders;

            public int getLevel() {
                return level;
            }

            public String getSubsystem() {
                return subsystem;
            }

            public String getAppName() {
                return appName;
            }

            public String getFile() {
                return file;
            }

            public int getLine() {
                return line;
            }

            public String getLogMessage() {
                return logMessage;
            }

            public String getMessageWithHeaders() {
                return messageWithHeaders;
            }
        }

        public static class PhoneLicensingErrorEvent {
            private String errorText;
            private int licensingErrorReason;

            public String getErrorText() {
                return errorText;
            }

            public PhoneLicensingErrorEvent setErrorText(String errorText) {
                this.errorText = errorText;
                return this;
            }

            public int getLicensingErrorReason() {
                return licensingErrorReason;
            }

            public PhoneLicensingErrorEvent setLicensingErrorReason(int licensingErrorReason) {
                this.licensingErrorReason = licensingErrorReason;
                return this;
            }
        }
    }
}
