// Stand-in for the SIP SDK (com.counterpath.sdk, not served): audio messages.
package com.counterpath.sdk.pb;

import java.util.List;

/**
 * Gain settings, codec and device descriptions, and audio events.
 */
public final class Audio {

    private Audio() {
    }

    public static class GainSettings {
        private GainConfig txConfig;
        private GainConfig rxConfig;

        public GainConfig getTxConfig() {
            return txConfig;
        }

        public GainSettings setTxConfig(GainConfig txConfig) {
            this.txConfig = txConfig;
            return this;
        }

        public GainConfig getRxConfig() {
            return rxConfig;
        }

        public GainSettings setRxConfig(GainConfig rxConfig) {
            this.rxConfig = rxConfig;
            return this;
        }

        public static class GainConfig {
            private int mode;
            private int targetLeveldB;
            private int compressionGaindB;

            public GainConfig setMode(int mode) {
                this.mode = mode;
                return this;
            }

            public GainConfig setTargetLeveldB(int targetLeveldB) {
                this.targetLeveldB = targetLeveldB;
                return this;
            }

            public GainConfig setCompressionGaindB(int compressionGaindB) {
                this.compressionGaindB = compressionGaindB;
                return this;
            }
        }
    }

    public static class AudioCodecInfo {
        private int id;
        private String codecName;

        public int getId() {
            return id;
        }

        public AudioCodecInfo setId(int id) {
            this.id = id;
            return this;
        }

        public String getCodecName() {
            return codecName;
        }

        public AudioCodecInfo setCodecName(String codecName) {
            this.codecName = codecName;
            return this;
        }
    }

    public static class AudioDeviceInfo {
        private int id;
        private String friendlyName;
        private int deviceType;
        private int role;

        public int getId() {
            return id;
        }

        public AudioDeviceInfo setId(int id) {
            this.id = id;
            return this;
        }

        public String getFriendlyName() {
            return friendlyName;
        }

        public AudioDeviceInfo setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public AudioDeviceInfo setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public int getRole() {
            return role;
        }

        public AudioDeviceInfo setRole(int role) {
            this.role = role;
            return this;
        }
    }

    public static final class AudioEvents {

        private AudioEvents() {
        }

        public static class AudioCodecListUpdatedEvent {
            private List<AudioCodecInfo> codecInfo;

            public List<AudioCodecInfo> getCodecInfoList() {
                return codecInfo;
            }

            public AudioCodecListUpdatedEvent setCodecInfoList(List<AudioCodecInfo> codecInfo) {
                this.codecInfo = codecInfo;
                return this;
            }
        }

        public static class AudioDeviceListUpdatedEvent {
            private List<AudioDeviceInfo> deviceInfo;

            public List<AudioDeviceInfo> getDeviceInfoList() {
                return deviceInfo;
            }

            public AudioDeviceListUpdatedEvent setDeviceInfoList(List<AudioDeviceInfo> deviceInfo) {
                this.deviceInfo = deviceInfo;
                return this;
            }
        }

        /**
         * A headset's own status change. The stand-in reports headsets through the device list
         * only, so it never raises one.
         */
        public static class BTHeadsetStatusEvent {
        }
    }
}
