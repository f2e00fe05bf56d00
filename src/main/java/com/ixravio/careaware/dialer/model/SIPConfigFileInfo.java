/*
 * Carries SIP and audio settings as a value filled in by the nested Builder: transport, QoS and
 * DSCP values, RTP and SIP port ranges, a registration interval, microphone and speaker gain
 * settings, and two hardware audio flags. Every numeric-looking setting is kept as a String and
 * none is parsed, range-checked or compared with its pair, so callers must convert and check them.
 * The two hardware flags are boxed Booleans, so each can be null as well as true or false. copy()
 * returns a Builder seeded from an instance, letting callers derive a changed configuration
 * without altering the original.
 */
package com.ixravio.careaware.dialer.model;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class SIPConfigFileInfo {

    private final String transportType;
    private final String sipQOSSettings;
    private final String audioDSCP;
    private final String minRTPPort;
    private final String maxRTPPort;
    private final String minSipPort;
    private final String maxSipPort;
    private final String minRegIntervalSec;
    private final String micGainSetting;
    private final String micGainMode;
    private final String speakerGainMode;
    private final Boolean hardwareNoiseSuppressionEnabled;
    private final Boolean hardwareEchoCancellationEnabled;

    /**
     * Takes each value from the builder as is and defaults nothing, so an unset field stays null.
     * A new field must be added here, in the Builder and its copy constructor, and in equals,
     * hashCode and toString for copies and comparisons to keep it.
     */
    private SIPConfigFileInfo(Builder build) {
        this.transportType = build.transportType;
        this.sipQOSSettings = build.sipQOSSettings;
        this.audioDSCP = build.audioDSCP;
        this.minRTPPort = build.minRTPPort;
        this.maxRTPPort = build.maxRTPPort;
        this.minSipPort = build.minSipPort;
        this.maxSipPort = build.maxSipPort;
        this.minRegIntervalSec = build.minRegIntervalSec;
        this.micGainSetting = build.micGainSetting;
        this.micGainMode = build.micGainMode;
        this.speakerGainMode = build.speakerGainMode;
        this.hardwareNoiseSuppressionEnabled = build.hardwareNoiseSuppressionEnabled;
        this.hardwareEchoCancellationEnabled = build.hardwareEchoCancellationEnabled;
    }

    public String getTransportType() {
        return transportType;
    }

    public String getMinRegIntervalSec() {
        return this.minRegIntervalSec;
    }

    public String getSipQOSSettings() {
        return sipQOSSettings;
    }

    public String getAudioDSCP() {
        return audioDSCP;
    }

    /**
     * Port values are plain Strings, so "5060" and a non-numeric text are accepted alike. The min
     * and max getters are never checked against each other, so a minimum above its maximum passes
     * through unchanged.
     */
    public String getMinRTPPort() {
        return minRTPPort;
    }

    public String getMaxRTPPort() {
        return maxRTPPort;
    }

    public String getMinSipPort() {
        return minSipPort;
    }

    public String getMaxSipPort() {
        return maxSipPort;
    }

    public String getMicGainSetting() {
        return micGainSetting;
    }

    public String getMicGainMode() {
        return micGainMode;
    }

    public String getSpeakerGainMode() {
        return speakerGainMode;
    }

    /**
     * Returns the boxed value, so unboxing it straight into a boolean throws NullPointerException
     * when the builder never set the flag.
     */
    public Boolean getHardwareEchoCancellationEnabled() {
        return hardwareEchoCancellationEnabled;
    }

    public Boolean getHardwareNoiseSuppressionEnabled() {
        return hardwareNoiseSuppressionEnabled;
    }

    public Builder copy() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if ( obj == null || getClass() != obj.getClass() ) {
            return false;
        }
        final SIPConfigFileInfo other =
            (SIPConfigFileInfo) obj;
        // Compares all thirteen fields with Objects.equals, so null matches only null. Values are
        // compared as text, not as numbers, so "5060" and " 5060" differ.
        return Objects.equals(transportType, other.transportType) &&
               Objects.equals(sipQOSSettings, other.sipQOSSettings) &&
               Objects.equals(audioDSCP, other.audioDSCP) &&
               Objects.equals(minRegIntervalSec, other.minRegIntervalSec) &&
               Objects.equals(minRTPPort, other.minRTPPort) &&
               Objects.equals(maxRTPPort, other.maxRTPPort) &&
               Objects.equals(minSipPort, other.minSipPort) &&
               Objects.equals(maxSipPort, other.maxSipPort) &&
               Objects.equals(micGainSetting, other.micGainSetting) &&
               Objects.equals(micGainMode, other.micGainMode) &&
               Objects.equals(speakerGainMode, other.speakerGainMode) &&
               Objects.equals(hardwareEchoCancellationEnabled, other.hardwareEchoCancellationEnabled) &&
               Objects.equals(hardwareNoiseSuppressionEnabled, other.hardwareNoiseSuppressionEnabled);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirteen fields that equals compares, which keeps equal instances at
        // equal hash codes. Reordering the arguments changes the hash values but not equality.
        return Objects.hash(transportType, sipQOSSettings, audioDSCP, minRegIntervalSec, minRTPPort, maxRTPPort, minSipPort,
                maxSipPort, micGainSetting, micGainMode, speakerGainMode, hardwareEchoCancellationEnabled, hardwareNoiseSuppressionEnabled);
    }

    @Override
    public String toString() {
        // Guava's toStringHelper prints the class's simple name followed by name=value pairs in
        // braces. Unset fields appear as null because null values are not omitted here.
        return MoreObjects.toStringHelper(this)
            .add("transportType", transportType)
            .add("sipQOSSettings", sipQOSSettings)
            .add("audioDSCP", audioDSCP)
            .add("minRegIntervalSec", minRegIntervalSec)
            .add("minRTPPort", minRTPPort)
            .add("maxRTPPort", maxRTPPort)
            .add("minSipPort", minSipPort)
            .add("maxSipPort", maxSipPort)
            .add("micGainSetting", micGainSetting)
            .add("micGainMode", micGainMode)
            .add("speakerGainMode", speakerGainMode)
            .add("hardwareEchoCancellationEnabled", hardwareEchoCancellationEnabled)
            .add("hardwareNoiseSuppressionEnabled", hardwareNoiseSuppressionEnabled)
            .toString();
    }

    /**
     * Each setter returns this so calls can be chained. build can be called more than once, and
     * each call produces a new instance from the builder's current values.
     */
    public static class Builder {

        private String transportType;
        private String sipQOSSettings;
        private String audioDSCP;
        private String minRTPPort;
        private String maxRTPPort;
        private String minSipPort;
        private String maxSipPort;
        private String minRegIntervalSec;
        private String micGainSetting;
        private String micGainMode;
        private String speakerGainMode;
        private Boolean hardwareNoiseSuppressionEnabled;
        private Boolean hardwareEchoCancellationEnabled;

        public Builder() {
        }

        /**
         * Copies every field from src through the setters, so a builder from copy() builds an
         * instance equal to src until a setter changes something. A null src throws
         * NullPointerException.
         */
        public Builder(SIPConfigFileInfo src){
            setTransportType(src.transportType);
            setSipQOSSettings(src.sipQOSSettings);
            setAudioDSCP(src.audioDSCP);
            setMinRTPPort(src.minRTPPort);
            setMaxRTPPort(src.maxRTPPort);
            setMinSipPort(src.minSipPort);
            setMaxSipPort(src.maxSipPort);
            setMinRegIntervalSec(src.minRegIntervalSec);
            setMicGainSetting(src.micGainSetting);
            setMicGainMode(src.micGainMode);
            setSpeakerGainMode(src.speakerGainMode);
            setHardwareNoiseSuppressionEnabled(src.hardwareNoiseSuppressionEnabled);
            setHardwareEchoCancellationEnabled(src.hardwareEchoCancellationEnabled);
        }

        /**
         * Nothing is checked, so a builder with no setters called yields an instance whose every
         * field is null.
         */
        public SIPConfigFileInfo build() {
            return new SIPConfigFileInfo(this);
        }

        public Builder setTransportType(String transportType) {
            this.transportType = transportType;
            return this;
        }

        public Builder setSipQOSSettings(String sipQOSSettings) {
            this.sipQOSSettings = sipQOSSettings;
            return this;
        }

        public Builder setAudioDSCP(String audioDSCP) {
            this.audioDSCP = audioDSCP;
            return this;
        }

        public Builder setMinRTPPort(String minRTPPort) {
            this.minRTPPort = minRTPPort;
            return this;
        }

        public Builder setMaxRTPPort(String maxRTPPort) {
            this.maxRTPPort = maxRTPPort;
            return this;
        }

        public Builder setMinSipPort(String minSipPort) {
            this.minSipPort = minSipPort;
            return this;
        }

        public Builder setMaxSipPort(String maxSipPort) {
            this.maxSipPort = maxSipPort;
            return this;
        }

        public Builder setMicGainSetting(String micGainSetting) {
            this.micGainSetting = micGainSetting;
            return this;
        }

        /**
         * Accepts null as well as true and false, and stores whichever it gets as is.
         */
        public Builder setHardwareNoiseSuppressionEnabled(Boolean hardwareNoiseSuppressionEnabled) {
            this.hardwareNoiseSuppressionEnabled = hardwareNoiseSuppressionEnabled;
            return this;
        }

        public Builder setHardwareEchoCancellationEnabled(Boolean hardwareEchoCancellationEnabled) {
            this.hardwareEchoCancellationEnabled = hardwareEchoCancellationEnabled;
            return this;
        }

        public Builder setMicGainMode(String micGainMode) {
            this.micGainMode = micGainMode;
            return this;
        }

        public Builder setSpeakerGainMode(String speakerGainMode) {
            this.speakerGainMode = speakerGainMode;
            return this;
        }

        public Builder setMinRegIntervalSec(String minRegIntervalSec) {
            this.minRegIntervalSec = minRegIntervalSec;
            return this;
        }
    }
}
