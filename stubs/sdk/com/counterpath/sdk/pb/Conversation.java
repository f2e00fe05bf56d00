// Stand-in for the SIP SDK (com.counterpath.sdk, not served): conversation messages.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation settings, media descriptions, statistics and conversation events.
 */
public final class Conversation {

    private Conversation() {
    }

    public static class ConversationSettings {
        private int natTraversalMode;
        private int minRtpPortAudio;
        private int maxRtpPortAudio;
        private String sessionName;

        public ConversationSettings setNatTraversalMode(int natTraversalMode) {
            this.natTraversalMode = natTraversalMode;
            return this;
        }

        public ConversationSettings setMinRtpPortAudio(int minRtpPortAudio) {
            this.minRtpPortAudio = minRtpPortAudio;
            return this;
        }

        public ConversationSettings setMaxRtpPortAudio(int maxRtpPortAudio) {
            this.maxRtpPortAudio = maxRtpPortAudio;
            return this;
        }

        public ConversationSettings setSessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }
    }

    /**
     * What SipConversation.getState() returns.
     */
    public static class ConversationState {
        private ConversationStatistics statistics;

        public ConversationStatistics getStatistics() {
            return statistics;
        }

        public ConversationState setStatistics(ConversationStatistics statistics) {
            this.statistics = statistics;
            return this;
        }
    }

    /**
     * A media line of an offer or answer. The stand-in exchanges no SDP, so its events carry
     * empty media lists.
     */
    public static class MediaInfo {
        private int mediaType;
        private int mediaDirection;
        private MediaEncryptionOptions mediaEncryptionOptions;
        private AudioCodec audioCodec;
        private VideoCodec videoCodec;
        private int conferenceMixContribution;
        private int mediaStreamId;

        public int getMediaType() {
            return mediaType;
        }

        public int getMediaDirection() {
            return mediaDirection;
        }

        public MediaEncryptionOptions getMediaEncryptionOptions() {
            return mediaEncryptionOptions;
        }

        public AudioCodec getAudioCodec() {
            return audioCodec;
        }

        public VideoCodec getVideoCodec() {
            return videoCodec;
        }

        public int getConferenceMixContribution() {
            return conferenceMixContribution;
        }

        public int getMediaStreamId() {
            return mediaStreamId;
        }
    }

    public static class MediaEncryptionOptions {
        private int mediaEncryptionMode;
        private boolean secureMediaRequired;

        public int getMediaEncryptionMode() {
            return mediaEncryptionMode;
        }

        public boolean getSecureMediaRequired() {
            return secureMediaRequired;
        }
    }

    public static class AudioCodec {
        private int pltype;
        private String plname;
        private int plfreq;
        private int pacsize;
        private int channels;
        private int rate;

        public int getPltype() {
            return pltype;
        }

        public AudioCodec setPltype(int pltype) {
            this.pltype = pltype;
            return this;
        }

        public String getPlname() {
            return plname;
        }

        public AudioCodec setPlname(String plname) {
            this.plname = plname;
            return this;
        }

        public int getPlfreq() {
            return plfreq;
        }

        public AudioCodec setPlfreq(int plfreq) {
            this.plfreq = plfreq;
            return this;
        }

        public int getPacsize() {
            return pacsize;
        }

        public AudioCodec setPacsize(int pacsize) {
            this.pacsize = pacsize;
            return this;
        }

        public int getChannels() {
            return channels;
        }

        public AudioCodec setChannels(int channels) {
            this.channels = channels;
            return this;
        }

        public int getRate() {
            return rate;
        }

        public AudioCodec setRate(int rate) {
            this.rate = rate;
            return this;
        }
    }

    public static class VideoCodec {
        private String plname;
        private int pltype;
        private int width;
        private int height;
        private int startBitrate;
        private int maxBitrate;
        private int minBitrate;
        private int maxFramerate;
        private boolean hadwareAccelerated;

        public String getPlname() {
            return plname;
        }

        public int getPltype() {
            return pltype;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getStartBitrate() {
            return startBitrate;
        }

        public int getMaxBitrate() {
            return maxBitrate;
        }

        public int getMinBitrate() {
            return minBitrate;
        }

        public int getMaxFramerate() {
            return maxFramerate;
        }

        public boolean getHadwareAccelerated() {
            return hadwareAccelerated;
        }
    }

    public static class ConversationStatistics {
        private List<AudioStatistics> audioChannels = new ArrayList<>();

        public List<AudioStatistics> getAudioChannelsList() {
            return audioChannels;
        }

        public ConversationStatistics addAudioChannels(AudioStatistics audioChannel) {
            audioChannels.add(audioChannel);
            return this;
        }

        public static class AudioStatistics {
            private AudioCodec decoder;
            private int averageJitterMs;
            private int maxJitterMs;
            private int discardedPackets;
            private XRVoipMetrics xrVoipMetrics;

            public AudioCodec getDecoder() {
                return decoder;
            }

            public AudioStatistics setDecoder(AudioCodec decoder) {
                this.decoder = decoder;
                return this;
            }

            public int getAverageJitterMs() {
                return averageJitterMs;
            }

            public int getMaxJitterMs() {
                return maxJitterMs;
            }

            public int getDiscardedPackets() {
                return discardedPackets;
            }

            public XRVoipMetrics getXRvoipMetrics() {
                return xrVoipMetrics;
            }

            public AudioStatistics setXRvoipMetrics(XRVoipMetrics xrVoipMetrics) {
                this.xrVoipMetrics = xrVoipMetrics;
                return this;
            }
        }

        /**
         * RTCP XR VoIP metrics (RFC 3611). Loss, discard, burst and gap values are counts and
         * rates; MOS values are scaled by ten.
         */
        public static class XRVoipMetrics {
            private int lossRate;
            private int discardRate;
            private int burstDensity;
            private int gapDensity;
            private int burstDuration;
            private int gapDuration;
            private int roundTripDelay;
            private int endSystemDelay;
            private int signalLevel;
            private int noiseLevel;
            private int rerl;
            private int gmin;
            private int rfactor;
            private int extRfactor;
            private int moslq;
            private int moscq;
            private int rxConfig;
            private int jbNominal;
            private int jbMax;
            private int jbAbsMax;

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

            public XRVoipMetrics setSignalLevel(int signalLevel) {
                this.signalLevel = signalLevel;
                return this;
            }

            public int getNoiseLevel() {
                return noiseLevel;
            }

            public XRVoipMetrics setNoiseLevel(int noiseLevel) {
                this.noiseLevel = noiseLevel;
                return this;
            }

            public int getRERL() {
                return rerl;
            }

            public XRVoipMetrics setRERL(int rerl) {
                this.rerl = rerl;
                return this;
            }

            public int getGmin() {
                return gmin;
            }

            public XRVoipMetrics setGmin(int gmin) {
                this.gmin = gmin;
                return this;
            }

            public int getRfactor() {
                return rfactor;
            }

            public XRVoipMetrics setRfactor(int rfactor) {
                this.rfactor = rfactor;
                return this;
            }

            public int getExtRfactor() {
                return extRfactor;
            }

            public XRVoipMetrics setExtRfactor(int extRfactor) {
                this.extRfactor = extRfactor;
                return this;
            }

            public int getMOSLQ() {
                return moslq;
            }

            public XRVoipMetrics setMOSLQ(int moslq) {
                this.moslq = moslq;
                return this;
            }

            public int getMOSCQ() {
                return moscq;
            }

            public XRVoipMetrics setMOSCQ(int moscq) {
                this.moscq = moscq;
                return this;
            }

            public int getRXconfig() {
                return rxConfig;
            }

            public int getJBnominal() {
                return jbNominal;
            }

            public XRVoipMetrics setJBnominal(int jbNominal) {
                this.jbNominal = jbNominal;
                return this;
            }

            public int getJBmax() {
                return jbMax;
            }

            public int getJBabsMax() {
                return jbAbsMax;
            }
        }
    }

    public static final class ConversationEvents {

        private ConversationEvents() {
        }

        public static class NewConversationEvent {
            private int conversationState;
            private int conversationType;
            private String localAddress;
            private String localDisplayName;
            private String remoteAddress;
            private String remoteDisplayName;
            private final List<MediaInfo> remoteMediaInfo = new ArrayList<>();
            private final List<MediaInfo> localMediaInfo = new ArrayList<>();
            private int relatedConversation;
            private int conversationToReplace;
            private int conversationToJoin;
            private int accountHandle;
            private boolean autoAnswer;
            private String alertInfoHeader;
            private String sipMessage;
            private boolean isAudioCodecsMismatched;
            private boolean isVideoCodecsMismatched;

            public int getConversationState() {
                return conversationState;
            }

            public NewConversationEvent setConversationState(int conversationState) {
                this.conversationState = conversationState;
                return this;
            }

            public int getConversationType() {
                return conversationType;
            }

            public NewConversationEvent setConversationType(int conversationType) {
                this.conversationType = conversationType;
                return this;
            }

            public String getLocalAddress() {
                return localAddress;
            }

            public NewConversationEvent setLocalAddress(String localAddress) {
                this.localAddress = localAddress;
                return this;
            }

            public String getLocalDisplayName() {
                return localDisplayName;
            }

            public String getRemoteAddress() {
                return remoteAddress;
            }

            public NewConversationEvent setRemoteAddress(String remoteAddress) {
                this.remoteAddress = remoteAddress;
                return this;
            }

            public String getRemoteDisplayName() {
                return remoteDisplayName;
            }

            public NewConversationEvent setRemoteDisplayName(String remoteDisplayName) {
                this.remoteDisplayName = remoteDisplayName;
                return this;
            }

            public List<MediaInfo> getRemoteMediaInfoList() {
                return remoteMediaInfo;
            }

            public List<MediaInfo> getLocalMediaInfoList() {
                return localMediaInfo;
            }

            public int getRelatedConversation() {
                return relatedConversation;
            }

            public int getConversationToReplace() {
                return conversationToReplace;
            }

            public int getConversationToJoin() {
                return conversationToJoin;
            }

            public int getAccountHandle() {
                return accountHandle;
            }

            public NewConversationEvent setAccountHandle(int accountHandle) {
                this.accountHandle = accountHandle;
                return this;
            }

            public boolean getAutoAnswer() {
                return autoAnswer;
            }

            public String getAlertInfoHeader() {
                return alertInfoHeader;
            }

            public String getSipMessage() {
                return sipMessage;
            }

            public NewConversationEvent setSipMessage(String sipMessage) {
                this.sipMessage = sipMessage;
                return this;
            }

            public boolean getisAudioCodecsMismatched() {
                return isAudioCodecsMismatched;
            }

            public boolean getisVideoCodecsMismatched() {
                return isVideoCodecsMismatched;
            }
        }

        public static class ConversationEndedEvent {
            private int conversationState;
            private int endReason;
            private int sipResponseCode;
            private String signallingEndEvent;
            private String signallingEndReason;
            private String callQualityReport;

            public int getConversationState() {
                return conversationState;
            }

            public ConversationEndedEvent setConversationState(int conversationState) {
                this.conversationState = conversationState;
                return this;
            }

            public int getEndReason() {
                return endReason;
            }

            public int getSipResponseCode() {
                return sipResponseCode;
            }

            public ConversationEndedEvent setSipResponseCode(int sipResponseCode) {
                this.sipResponseCode = sipResponseCode;
                return this;
            }

            public String getSignallingEndEvent() {
                return signallingEndEvent;
            }

            public ConversationEndedEvent setSignallingEndEvent(String signallingEndEvent) {
                this.signallingEndEvent = signallingEndEvent;
                return this;
            }

            public String getSignallingEndReason() {
                return signallingEndReason;
            }

            public ConversationEndedEvent setSignallingEndReason(String signallingEndReason) {
                this.signallingEndReason = signallingEndReason;
                return this;
            }

            public String getCallQualityReport() {
                return callQualityReport;
            }
        }

        public static class ConversationStateChangedEvent {
            private int conversationState;
            private String remoteAddress;
            private String remoteDisplayName;
            private String alertInfoHeader;
            private String contactHeaderField;

            public int getConversationState() {
                return conversationState;
            }

            public ConversationStateChangedEvent setConversationState(int conversationState) {
                this.conversationState = conversationState;
                return this;
            }

            public String getRemoteAddress() {
                return remoteAddress;
            }

            public ConversationStateChangedEvent setRemoteAddress(String remoteAddress) {
                this.remoteAddress = remoteAddress;
                return this;
            }

            public String getRemoteDisplayName() {
                return remoteDisplayName;
            }

            public ConversationStateChangedEvent setRemoteDisplayName(String remoteDisplayName) {
                this.remoteDisplayName = remoteDisplayName;
                return this;
            }

            public String getAlertInfoHeader() {
                return alertInfoHeader;
            }

            public String getContactHeaderField() {
                return contactHeaderField;
            }
        }

        public static class ConversationAdornmentEvent {
            private int adornmentMessageId;
            private String target;
            private String method;
            private int responseCode;
            private String message;

            public int getAdornmentMessageId() {
                return adornmentMessageId;
            }

            public ConversationAdornmentEvent setAdornmentMessageId(int adornmentMessageId) {
                this.adornmentMessageId = adornmentMessageId;
                return this;
            }

            public String getTarget() {
                return target;
            }

            public ConversationAdornmentEvent setTarget(String target) {
                this.target = target;
                return this;
            }

            public String getMethod() {
                return method;
            }

            public ConversationAdornmentEvent setMethod(String method) {
                this.method = method;
                return this;
            }

            public int getResponseCode() {
                return responseCode;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
