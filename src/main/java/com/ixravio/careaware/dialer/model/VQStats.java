/*
 * Holds one immutable snapshot of voice quality statistics for an audio session, with 24 values:
 * 21 ints, two doubles and one String. Instances are made in two ways: through the nested Builder,
 * whose build() hands itself to the public constructor, or by Android unparceling through CREATOR
 * into the private Parcel constructor. The parcel form is a single Bundle whose keys are the same
 * strings as the Gson SerializedName values. As a result, writeToParcel, the Parcel constructor
 * and the annotations must all agree on every key. No value is validated or clamped anywhere, so
 * ranges are whatever the producer supplied.
 */
package com.ixravio.careaware.dialer.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Represents Voice Quality Statistics for the Audio Session
 */
public class VQStats implements Parcelable {

    /**
     * Nothing in this class reads or writes this key, since the parcel format stores each field
     * under its own key. Changing it only affects code outside this class that refers to it.
     */
    public static final String VQSTATS_BUNDLE_KEY = "VQSTATS";

    /**
     * Android unparceling looks up a public static CREATOR on a Parcelable class. Here it
     * delegates all reading to the private Parcel constructor.
     */
    public static final Parcelable.Creator<VQStats> CREATOR = new Parcelable.Creator<VQStats>() {

        @Override
        public VQStats createFromParcel(Parcel in) {
            // Reads back exactly the one Bundle that writeToParcel wrote, so the parcel must be
            // positioned at that Bundle.
            return new VQStats(in);
        }

        @Override
        public VQStats[] newArray(int size) {
            // Returns an array of the requested size filled with nulls, which the framework uses
            // when unparceling typed arrays.
            return new VQStats[size];
        }
    };

    /**
     * Holds Average Jitter milliseconds.
     */
    @SerializedName("AVERAGE_JITTER_MS")
    private final int averageJitterMs;

    /**
     * Holds the Burst Density.
     */
    @SerializedName("BURST_DENSITY")
    private final int burstDensity;

    /**
     * Holds the Burst Duration.
     */
    @SerializedName("BURST_DURATION")
    private final int burstDuration;

    /**
     * Holds the codec.
     */
    @SerializedName("CODEC")
    private final String codec;

    /**
     * Holds the number of discarded packets.
     */
    @SerializedName("DISCARDED_PACKETS")
    private final int discardedPackets;

    /**
     * Holds the discard rate.
     */
    @SerializedName("DISCARD_RATE")
    private final int discardRate;

    /**
     * Holds the end system delay.
     */
    @SerializedName("END_SYSTEM_DELAY")
    private final int endSystemDelay;

    /**
     * Holds the external R-factor.
     */
    @SerializedName("EXT_R_FACTOR")
    private final int extRFactor;

    /**
     * Holds the Gap Density.
     */
    @SerializedName("GAP_DENSITY")
    private final int gapDensity;

    /**
     * Holds the Gap Duration.
     */
    @SerializedName("GAP_DURATION")
    private final int gapDuration;

    /**
     * Holds the Gmin value.
     */
    @SerializedName("G_MIN")
    private final int gmin;

    /**
     * Holds the Jitter buffer maximum.
     */
    @SerializedName("JB_MAX")
    private final int jBMax;

    /**
     * Holds the nominal jitter buffer size.
     */
    @SerializedName("JB_NOMINAL")
    private final int jBNominal;

    /**
     * Holds the Jitter buffer absolute max size.
     */
    @SerializedName("JB_ABS_MAX")
    private final int jBAbsMax;

    /**
     * Holds the Loss rate.
     */
    @SerializedName("LOSS_RATE")
    private final int lossRate;

    /**
     * Holds the maximum jitter (ms)
     */
    @SerializedName("MAX_JITTER_MS")
    private final int maxJitterMs;

    /**
     * Holds Mean Opinion Score (MOS) for conversational quality.
     */
    @SerializedName("MOSCQ")
    private final double mosCq;

    /**
     * Holds Mean Opinion Score (MOS) for listening quality.
     */
    @SerializedName("MOSLQ")
    private final double mosLq;

    /**
     * Holds the noise level.
     */
    @SerializedName("NOISE_LEVEL")
    private final int noiseLevel;

    /**
     * Holds Residual Echo Return Loss.
     */
    @SerializedName("RERL")
    private final int rERL;

    /**
     * Holds the R-factor score prediction.
     */
    @SerializedName("R_FACTOR")
    private final int rFactor;

    /**
     * Holds the round trip delay.
     */
    @SerializedName("ROUND_TRIP_DELAY")
    private final int roundTripDelay;

    /**
     * Holds the Rx configuration.
     */
    @SerializedName("RX_CONFIG")
    private final int rXConfig;

    /**
     * Holds the signal level.
     */
    @SerializedName("SIGNAL_LEVEL")
    private final int signalLevel;

    /**
     * Copies every builder value by assignment, so later setter calls on the same builder do not
     * change this instance. Primitives are copied, and the String reference points to an immutable
     * object. A value the builder never set arrives as 0, 0.0 or null.
     */
    public VQStats(Builder builder) {
        averageJitterMs = builder.averageJitterMs;
        burstDensity = builder.burstDensity;
        burstDuration = builder.burstDuration;
        // Stays null if setCodec was never called. getCodec hides that, but toString and the
        // parcel keep it.
        codec = builder.codec;
        discardRate = builder.discardRate;
        discardedPackets = builder.discardedPackets;
        endSystemDelay = builder.endSystemDelay;
        extRFactor = builder.extRFactor;
        gapDensity = builder.gapDensity;
        gapDuration = builder.gapDuration;
        gmin = builder.gmin;
        jBAbsMax = builder.jBAbsMax;
        jBMax = builder.jBMax;
        jBNominal = builder.jBNominal;
        lossRate = builder.lossRate;
        maxJitterMs = builder.maxJitterMs;
        mosCq = builder.mosCq;
        mosLq = builder.mosLq;
        noiseLevel = builder.noiseLevel;
        rERL = builder.rERL;
        rFactor = builder.rFactor;
        roundTripDelay = builder.roundTripDelay;
        rXConfig = builder.rXConfig;
        signalLevel = builder.signalLevel;
    }

    private VQStats(Parcel in) {
        // Each field is then looked up by key, so the read order does not have to match the write
        // order. A key that is absent, for example one renamed in writeToParcel but not here,
        // silently reads back as 0, 0.0 or null rather than failing.
        Bundle bundle = in.readBundle(getClass().getClassLoader());
        averageJitterMs = bundle.getInt("AVERAGE_JITTER_MS");
        burstDensity = bundle.getInt("BURST_DENSITY");
        burstDuration = bundle.getInt("BURST_DURATION");
        // A null codec written by putString comes back as null, so a round trip keeps the unset
        // state.
        codec = bundle.getString("CODEC");
        discardedPackets = bundle.getInt("DISCARDED_PACKETS");
        discardRate = bundle.getInt("DISCARD_RATE");
        endSystemDelay = bundle.getInt("END_SYSTEM_DELAY");
        extRFactor = bundle.getInt("EXT_R_FACTOR");
        gapDensity = bundle.getInt("GAP_DENSITY");
        gapDuration = bundle.getInt("GAP_DURATION");
        gmin = bundle.getInt("G_MIN");
        jBMax = bundle.getInt("JB_MAX");
        jBNominal = bundle.getInt("JB_NOMINAL");
        jBAbsMax = bundle.getInt("JB_ABS_MAX");
        lossRate = bundle.getInt("LOSS_RATE");
        maxJitterMs = bundle.getInt("MAX_JITTER_MS");
        // The two MOS values travel as doubles, so a score such as 4.2 survives the parcel round
        // trip without being truncated to an int.
        mosCq = bundle.getDouble("MOSCQ");
        mosLq = bundle.getDouble("MOSLQ");
        noiseLevel = bundle.getInt("NOISE_LEVEL");
        rERL = bundle.getInt("RERL");
        rFactor = bundle.getInt("R_FACTOR");
        roundTripDelay = bundle.getInt("ROUND_TRIP_DELAY");
        rXConfig = bundle.getInt("RX_CONFIG");
        signalLevel = bundle.getInt("SIGNAL_LEVEL");
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parceled Bundle holds only numbers and a String, and no file
        // descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Packing everything into one Bundle keyed by name keeps the parcel format independent of
        // field order. Adding a field therefore means adding it to the Builder, the Builder
        // constructor, the Parcel constructor and this method under one identical key.
        final Bundle bundle = new Bundle();
        bundle.putInt("AVERAGE_JITTER_MS", averageJitterMs);
        bundle.putInt("BURST_DENSITY", burstDensity);
        bundle.putInt("BURST_DURATION", burstDuration);
        // putString accepts null, so an unset codec is written as is and read back as null.
        bundle.putString("CODEC", codec);
        bundle.putInt("DISCARDED_PACKETS", discardedPackets);
        bundle.putInt("DISCARD_RATE", discardRate);
        bundle.putInt("END_SYSTEM_DELAY", endSystemDelay);
        bundle.putInt("EXT_R_FACTOR", extRFactor);
        bundle.putInt("GAP_DENSITY", gapDensity);
        bundle.putInt("GAP_DURATION", gapDuration);
        bundle.putInt("G_MIN", gmin);
        bundle.putInt("JB_MAX", jBMax);
        bundle.putInt("JB_NOMINAL", jBNominal);
        bundle.putInt("JB_ABS_MAX", jBAbsMax);
        bundle.putInt("LOSS_RATE", lossRate);
        bundle.putInt("MAX_JITTER_MS", maxJitterMs);
        bundle.putDouble("MOSCQ", mosCq);
        bundle.putDouble("MOSLQ", mosLq);
        bundle.putInt("NOISE_LEVEL", noiseLevel);
        bundle.putInt("RERL", rERL);
        bundle.putInt("R_FACTOR", rFactor);
        bundle.putInt("ROUND_TRIP_DELAY", roundTripDelay);
        bundle.putInt("RX_CONFIG", rXConfig);
        bundle.putInt("SIGNAL_LEVEL", signalLevel);
        // The whole snapshot is written as one Bundle. The flags argument is not consulted.
        dest.writeBundle(bundle);
    }

    /**
     * Returns 0.0 when the builder never set it, so a zero score cannot be told apart from a
     * missing one.
     */
    public double getMosLq() {
        return mosLq;
    }

    public String getCodec() {
        // Maps a null codec to an empty string, so callers of this getter never see null even when
        // no codec was set.
        return codec == null ? "" : codec;
    }

    public int getAverageJitterMs() {
        return averageJitterMs;
    }

    public int getDiscardedPackets(){
        return discardedPackets;
    }

    public int getMaxJitterMs() {
        return maxJitterMs;
    }

    /**
     * Returned exactly as stored, because this class does no scaling or unit conversion on any
     * metric.
     */
    public int getLossRate() {
        return lossRate;
    }

    public int getDiscardRate() {
        return discardRate;
    }

    public int getBurstDensity() {
        return burstDensity;
    }

    public int getGapDensity() {
        return gapDensity;
    }

    public int getBurstDuration() {
        return burstDuration;
    }

    public int getGapDuration() {
        return gapDuration;
    }

    public int getRoundTripDelay() {
        return roundTripDelay;
    }

    public int getEndSystemDelay() {
        return endSystemDelay;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public int getNoiseLevel() {
        return noiseLevel;
    }

    public int getRERL() {
        return rERL;
    }

    public int getGmin() {
        return gmin;
    }

    public int getRFactor() {
        return rFactor;
    }

    public int getExtRFactor() {
        return extRFactor;
    }

    public double getMosCq() {
        return mosCq;
    }

    public int getRXConfig() {
        return rXConfig;
    }

    /**
     * Returns the value stored under the JB_MAX key. The other two jitter buffer sizes have their
     * own getters below.
     */
    public int getJBmax() {
        return jBMax;
    }

    public int getJBNominal() {
        return jBNominal;
    }

    public int getJBAbsMax() {
        return jBAbsMax;
    }

    @Override
    public String toString() {
        // Uses the raw codec field, so an unset codec prints as codec='null', unlike getCodec
        // which returns an empty string. The doubles use Java's default formatting, so a score of
        // 4 prints as 4.0.
        return "VQStats{" +
                "averageJitterMs=" + averageJitterMs +
                ", burstDensity=" + burstDensity +
                ", burstDuration=" + burstDuration +
                ", codec='" + codec + '\'' +
                ", discardedPackets=" + discardedPackets +
                ", discardRate=" + discardRate +
                ", endSystemDelay=" + endSystemDelay +
                ", extRFactor=" + extRFactor +
                ", gapDensity=" + gapDensity +
                ", gapDuration=" + gapDuration +
                ", gmin=" + gmin +
                ", jBMax=" + jBMax +
                ", jBNominal=" + jBNominal +
                ", jBAbsMax=" + jBAbsMax +
                ", lossRate=" + lossRate +
                ", maxJitterMs=" + maxJitterMs +
                ", mosCq=" + mosCq +
                ", mosLq=" + mosLq +
                ", noiseLevel=" + noiseLevel +
                ", rERL=" + rERL +
                ", rFactor=" + rFactor +
                ", roundTripDelay=" + roundTripDelay +
                ", rXConfig=" + rXConfig +
                ", signalLevel=" + signalLevel +
                '}';
    }

    /**
     * Mutable accumulator for a VQStats: every field starts at 0, 0.0 or null, and nothing is
     * required before build(). Each setter overwrites its field and returns this, so calls chain,
     * for example new Builder().setCodec(c).setMosLQ(4.1).build(). A repeated setter call keeps
     * only the last value.
     */
    public static class Builder {
        private int averageJitterMs;
        private int burstDensity;
        private int burstDuration;
        private String codec;
        private int discardRate;
        private int discardedPackets;
        private int endSystemDelay;
        private int extRFactor;
        private int gapDensity;
        private int gapDuration;
        private int gmin;
        private int jBAbsMax;
        private int jBMax;
        private int jBNominal;
        private int lossRate;
        private int maxJitterMs;
        private double mosCq;
        private double mosLq;
        private int noiseLevel;
        private int rERL;
        private int rFactor;
        private int rXConfig;
        private int roundTripDelay;
        private int signalLevel;

        /**
         * Leaves all fields at their Java defaults, which are the values any unset metric will
         * carry into the built object.
         */
        public Builder() {

        }

        public Builder setAverageJitterMs(int averageJitterMs) {
            this.averageJitterMs = averageJitterMs;

            return this;
        }

        public Builder setBurstDensity(int burstDensity) {
            this.burstDensity = burstDensity;

            return this;
        }

        public Builder setBurstDuration(int burstDuration) {
            this.burstDuration = burstDuration;

            return this;
        }

        /**
         * Accepts null, which getCodec later reports as an empty string.
         */
        public Builder setCodec(String codec) {
            this.codec = codec;

            return this;
        }

        public Builder setDiscardRate(int discardRate) {
            this.discardRate = discardRate;

            return this;
        }

        public Builder setDiscardedPackets(int discardedPackets) {
            this.discardedPackets = discardedPackets;

            return this;
        }

        public Builder setEndSystemDelay(int endSystemDelay) {
            this.endSystemDelay = endSystemDelay;

            return this;
        }

        public Builder setExtRFactor(int extRFactor) {
            this.extRFactor = extRFactor;

            return this;
        }

        public Builder setGapDensity(int gapDensity) {
            this.gapDensity = gapDensity;

            return this;
        }

        public Builder setGapDuration(int gapDuration) {
            this.gapDuration = gapDuration;

            return this;
        }

        public Builder setGmin(int gmin) {
            this.gmin = gmin;

            return this;
        }

        public Builder setJBAbsMax(int jBAbsMax) {
            this.jBAbsMax = jBAbsMax;

            return this;
        }

        public Builder setJBMax(int jBMax) {
            this.jBMax = jBMax;

            return this;
        }

        public Builder setJBNominal(int jBNominal) {
            this.jBNominal = jBNominal;

            return this;
        }

        public Builder setLossRate(int lossRate) {
            this.lossRate = lossRate;

            return this;
        }

        public Builder setMaxJitterMs(int maxJitterMs) {
            this.maxJitterMs = maxJitterMs;

            return this;
        }

        public Builder setNoiseLevel(int noiseLevel) {
            this.noiseLevel = noiseLevel;

            return this;
        }

        /**
         * Stored as a double with no range check, so any value, including NaN, passes through to
         * the built object and the parcel.
         */
        public Builder setMosCq(double mosCq) {
            this.mosCq = mosCq;

            return this;
        }

        /**
         * The builder field it sets is the one the VQStats constructor reads into mosLq, which
         * getMosLq returns and the parcel stores under MOSLQ.
         */
        public Builder setMosLQ(double mosLq) {
            this.mosLq = mosLq;

            return this;
        }

        public Builder setRERL(int rERL) {
            this.rERL = rERL;

            return this;
        }

        public Builder setRoundTripDelay(int roundTripDelay) {
            this.roundTripDelay = roundTripDelay;

            return this;
        }

        public Builder setRFactor(int rFactor) {
            this.rFactor = rFactor;

            return this;
        }

        public Builder setRXConfig(int rXConfig) {
            this.rXConfig = rXConfig;

            return this;
        }

        public Builder setSignalLevel(int signalLevel) {
            this.signalLevel = signalLevel;

            return this;
        }

        /**
         * Each call produces a new independent snapshot from the current builder values, so the
         * same builder can be changed and built again without affecting earlier results.
         */
        public VQStats build() {
            return new VQStats(this);
        }
    }
}
