// Stand-in for the SIP SDK (com.counterpath.sdk, not served): account messages.
package com.counterpath.sdk.pb;

import java.util.List;

/**
 * Account settings, SIP headers and account events.
 */
public final class Account {

    private Account() {
    }

    public static class AccountSettings {
        private String username;
        private String password;
        private String outboundProxy;
        private String domain;
        private String userAgent;
        private int sipQosSettings;
        private boolean useOptionsPing;
        private boolean autoRetryOnTransportDisconnect;
        private int minSipPort;
        private int maxSipPort;
        private int optionsPingInterval;
        private boolean useRport;
        private int sipTransportType;
        private int stunServerSource;
        private int minimumRegistrationIntervalSeconds;
        private int maximumRegistrationIntervalSeconds;

        public String getUsername() {
            return username;
        }

        public String getDomain() {
            return domain;
        }

        public AccountSettings setUsername(String username) {
            this.username = username;
            return this;
        }

        public AccountSettings setPassword(String password) {
            this.password = password;
            return this;
        }

        public AccountSettings setOutboundProxy(String outboundProxy) {
            this.outboundProxy = outboundProxy;
            return this;
        }

        public AccountSettings setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public AccountSettings setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public AccountSettings setSipQosSettings(int sipQosSettings) {
            this.sipQosSettings = sipQosSettings;
            return this;
        }

        public AccountSettings setUseOptionsPing(boolean useOptionsPing) {
            this.useOptionsPing = useOptionsPing;
            return this;
        }

        public AccountSettings setAutoRetryOnTransportDisconnect(boolean autoRetryOnTransportDisconnect) {
            this.autoRetryOnTransportDisconnect = autoRetryOnTransportDisconnect;
            return this;
        }

        public AccountSettings setMinSipPort(int minSipPort) {
            this.minSipPort = minSipPort;
            return this;
        }

        public AccountSettings setMaxSipPort(int maxSipPort) {
            this.maxSipPort = maxSipPort;
            return this;
        }

        public AccountSettings setOptionsPingInterval(int optionsPingInterval) {
            this.optionsPingInterval = optionsPingInterval;
            return this;
        }

        public AccountSettings setUseRport(boolean useRport) {
            this.useRport = useRport;
            return this;
        }

        public AccountSettings setSipTransportType(int sipTransportType) {
            this.sipTransportType = sipTransportType;
            return this;
        }

        public AccountSettings setStunServerSource(int stunServerSource) {
            this.stunServerSource = stunServerSource;
            return this;
        }

        public AccountSettings setMinimumRegistrationIntervalSeconds(int minimumRegistrationIntervalSeconds) {
            this.minimumRegistrationIntervalSeconds = minimumRegistrationIntervalSeconds;
            return this;
        }

        public AccountSettings setMaximumRegistrationIntervalSeconds(int maximumRegistrationIntervalSeconds) {
            this.maximumRegistrationIntervalSeconds = maximumRegistrationIntervalSeconds;
            return this;
        }
    }

    public static class SipHeader {
        private String header;
        private String value;

        public String getHeader() {
            return header;
        }

        public SipHeader setHeader(String header) {
            this.header = header;
            return this;
        }

        public String getValue() {
            return value;
        }

        public SipHeader setValue(String value) {
            this.value = value;
            return this;
        }
    }

    /**
     * TLS details of the connection to the registrar. The stand-in never connects, so no event
     * carries one.
     */
    public static class SipTLSConnectionInfo {
        private int certificateStatus;
        private String issuer;
        private String server;
        private List<String> peerNames;
        private String protocol;
        private String cipher;
        private String compression;
        private String publicKey;
        private int sslVersion;

        public int getCertificateStatus() {
            return certificateStatus;
        }

        public String getIssuer() {
            return issuer;
        }

        public String getServer() {
            return server;
        }

        public List<String> getPeerNames() {
            return peerNames;
        }

        public String protocol() {
            return protocol;
        }

        public String cipher() {
            return cipher;
        }

        public String compression() {
            return compression;
        }

        public String publicKey() {
            return publicKey;
        }

        public int getSSLVersion() {
            return sslVersion;
        }
    }

    public static final class AccountEvents {

        private AccountEvents() {
        }

        public static class AccountStatusChangedEvent {
            private int accountHandle;
            private int accountStatus;
            private int signalingStatusCode;
            private String signalingResponseText;
            private int accountReason;
            private int transportType;
            private SipTLSConnectionInfo tlsInfo;

            public int getAccountHandle() {
                return accountHandle;
            }

            public AccountStatusChangedEvent setAccountHandle(int accountHandle) {
                this.accountHandle = accountHandle;
                return this;
            }

            public int getAccountStatus() {
                return accountStatus;
            }

            public AccountStatusChangedEvent setAccountStatus(int accountStatus) {
                this.accountStatus = accountStatus;
                return this;
            }

            public int getSignalingStatusCode() {
                return signalingStatusCode;
            }

            public AccountStatusChangedEvent setSignalingStatusCode(int signalingStatusCode) {
                this.signalingStatusCode = signalingStatusCode;
                return this;
            }

            public String getSignalingResponseText() {
                return signalingResponseText;
            }

            public AccountStatusChangedEvent setSignalingResponseText(String signalingResponseText) {
                this.signalingResponseText = signalingResponseText;
                return this;
            }

            public int getAccountReason() {
                return accountReason;
            }

            public AccountStatusChangedEvent setAccountReason(int accountReason) {
                this.accountReason = accountReason;
                return this;
            }

            public int getTransportType() {
                return transportType;
            }

            public AccountStatusChangedEvent setTransportType(int transportType) {
                this.transportType = transportType;
                return this;
            }

            public SipTLSConnectionInfo getTlsInfo() {
                return tlsInfo;
            }
        }

        /**
         * Asks for headers on an account request. The stand-in sends no account request, so it
         * never raises one.
         */
        public static class AccountAdornmentEvent {
            private int accountHandle;
            private int adornmentMessageId;
            private String target;
            private String method;
            private int responseCode;
            private String message;

            public int getAccountHandle() {
                return accountHandle;
            }

            public int getAdornmentMessageId() {
                return adornmentMessageId;
            }

            public String getTarget() {
                return target;
            }

            public String getMethod() {
                return method;
            }

            public int getResponseCode() {
                return responseCode;
            }

            public String getMessage() {
                return message;
            }
        }

        public static class LicensingErrorEvent {
            private int accountHandle;
            private String errorText;

            public int getAccountHandle() {
                return accountHandle;
            }

            public LicensingErrorEvent setAccountHandle(int accountHandle) {
                this.accountHandle = accountHandle;
                return this;
            }

            public String getErrorText() {
                return errorText;
            }

            public LicensingErrorEvent setErrorText(String errorText) {
                this.errorText = errorText;
                return this;
            }
        }
    }
}
