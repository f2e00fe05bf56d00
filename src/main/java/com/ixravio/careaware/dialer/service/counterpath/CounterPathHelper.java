/*
 * Converts CounterPath SDK account, phone and conversation event objects into readable one-line
 * strings for logging, and turns a finished call's audio statistics into a Bundle holding a
 * VQStats object. Each toString overload returns null for a null argument and otherwise uses
 * Guava's MoreObjects.toStringHelper, which produces text like ClassName{Key=value, ...}.
 * Formatters for events with nested objects, such as TLS details or media info lists, delegate to
 * the matching overload, so a nested null shows as Key=null instead of throwing. Overloads are
 * chosen at compile time by the argument's declared type, so callers need no casting or dispatch.
 */
package com.ixravio.careaware.dialer.service.counterpath;

import android.os.Bundle;

import com.ixravio.careaware.dialer.model.VQStats;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;
import com.counterpath.sdk.pb.Phone;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Stateless utility: every method is static and depends only on its arguments and the one string
 * constant below.
 */
public final class CounterPathHelper {
    /**
     * Label shared by each formatter whose event carries an account handle, so the key reads the
     * same across account and conversation log lines.
     */
    private static final String ACCOUNT_HANDLE="AccountHandle";
    /**
     * Private so the class is never instantiated.
     */
    private CounterPathHelper() {
    }

    /**
     * The nested TLS info goes through the SipTLSConnectionInfo overload, so a missing TLS block
     * prints as TlsInfo=null inside the event text.
     */
    public static String toString(Account.AccountEvents.AccountStatusChangedEvent event) {
        // A null event returns null rather than a string; string concatenation in a log call still
        // prints it as null.
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add(ACCOUNT_HANDLE, event.getAccountHandle())
                .add("AccountStatus", event.getAccountStatus())
                .add("SignalingStatusCode", event.getSignalingStatusCode())
                .add("SignalingResponseText", event.getSignalingResponseText())
                .add("AccountReason", event.getAccountReason())
                .add("TransportType", event.getTransportType())
                .add("TlsInfo", toString(event.getTlsInfo()))
                .toString();
    }

    /**
     * Dumps the certificate and cipher details of the SIP TLS connection; called from the account
     * status formatter for its TlsInfo entry.
     */
    public static String toString(Account.SipTLSConnectionInfo tlsInfo) {
        return tlsInfo == null ? null : MoreObjects.toStringHelper(tlsInfo)
                .add("CertificationStatus", tlsInfo.getCertificateStatus())
                .add("Issuer", tlsInfo.getIssuer())
                .add("Server", tlsInfo.getServer())
                .add("PeerNames", tlsInfo.getPeerNames())
                .add("Protocol", tlsInfo.protocol())
                .add("Cipher", tlsInfo.cipher())
                .add("Compression", tlsInfo.compression())
                .add("PublicKey", tlsInfo.publicKey())
                .add("SSLVersion", tlsInfo.getSSLVersion())
                .toString();
    }

    /**
     * Account-level adornment formatter; it has the same fields as the conversation adornment
     * formatter further down, plus the account handle.
     */
    public static String toString(Account.AccountEvents.AccountAdornmentEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add(ACCOUNT_HANDLE, event.getAccountHandle())
                .add("AdornmentMessageId", event.getAdornmentMessageId())
                .add("Target", event.getTarget())
                .add("Method", event.getMethod())
                .add("ResponseCode", event.getResponseCode())
                .add("Message", event.getMessage())
                .toString();
    }

    /**
     * Account licensing errors carry only the handle and the error text, so the output stays
     * short, in the form LicensingErrorEvent{AccountHandle=..., ErrorText=...}.
     */
    public static String toString(Account.AccountEvents.LicensingErrorEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add(ACCOUNT_HANDLE, event.getAccountHandle())
                .add("ErrorText", event.getErrorText())
                .toString();
    }

    /**
     * Phone-level events are not tied to an account, so no AccountHandle entry appears here or in
     * the two phone formatters below.
     */
    public static String toString(Phone.PhoneEvents.PhoneErrorEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("SourceModule", event.getSourceModule())
                .add("ErrorText", event.getErrorText())
                .toString();
    }

    /**
     * Every field is added unfiltered, including File, Line and MessageWithHeaders, so the output
     * length follows the event's own strings.
     */
    public static String toString(Phone.PhoneEvents.PhoneLogEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("Level", event.getLevel())
                .add("Subsystem", event.getSubsystem())
                .add("AppName", event.getAppName())
                .add("File", event.getFile())
                .add("Line", event.getLine())
                .add("LogMessage", event.getLogMessage())
                .add("MessageWithHeaders", event.getMessageWithHeaders())
                .toString();
    }

    /**
     * Phone-level licensing failure, printed with its reason alongside the error text.
     */
    public static String toString(Phone.PhoneEvents.PhoneLicensingErrorEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("ErrorText", event.getErrorText())
                .add("LicensingErrorReason", event.getLicensingErrorReason())
                .toString();
    }

    public static String toString(Conversation.ConversationEvents.NewConversationEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("ConversationState", event.getConversationState())
                .add("ConversationType", event.getConversationType())
                .add("LocalAddress", event.getLocalAddress())
                .add("LocalDisplayName", event.getLocalDisplayName())
                .add("RemoteAddress", event.getRemoteAddress())
                .add("RemoteDisplayName", event.getRemoteDisplayName())
                .add("RemoteMediaInfoList", toString(event.getRemoteMediaInfoList()))
                .add("LocalMediaInfoList", toString(event.getLocalMediaInfoList()))
                .add("RelatedConversation", event.getRelatedConversation())
                .add("ConversationToReplace", event.getConversationToReplace())
                .add("ConversationToJoin", event.getConversationToJoin())
                .add(ACCOUNT_HANDLE, event.getAccountHandle())
                .add("AutoAnswer", event.getAutoAnswer())
                .add("AlertInfoHeader", event.getAlertInfoHeader())
                .add("SipMessage", event.getSipMessage())
                .add("IsAudioCodecsMismatched", event.getisAudioCodecsMismatched())
                .add("IsVideoCodecsMismatched", event.getisVideoCodecsMismatched())
                .toString();
    }

    /**
     * Renders a media info list as [item1, item2, ...] using List.toString; an empty list gives []
     * and a null list gives null.
     */
    public static String toString(List<Conversation.MediaInfo> mediaInfoList) {
        if (mediaInfoList == null) {
            return null;
        }

        // Per-item strings are collected first so that each element uses the MediaInfo overload
        // below instead of the SDK object's own toString.
        List<String> values = Lists.newArrayList();
        for (Conversation.MediaInfo item : mediaInfoList) {
            values.add(toString(item));
        }
        // For example, two items give [MediaInfo{...}, MediaInfo{...}]; a null element appears as
        // null inside the brackets.
        return values.toString();
    }

    /**
     * Expands one media stream; the encryption options and both codecs are nested through their
     * own overloads, so each prints as its own Name{...} block or as null.
     */
    public static String toString(Conversation.MediaInfo mediaInfo) {
        return mediaInfo == null ? null : MoreObjects.toStringHelper(mediaInfo)
                .add("MediaType", mediaInfo.getMediaType())
                .add("MediaDirection", mediaInfo.getMediaDirection())
                .add("MediaEncryptionOptions", toString(mediaInfo.getMediaEncryptionOptions()))
                .add("AudioCodec", toString(mediaInfo.getAudioCodec()))
                .add("VideoCodec", toString(mediaInfo.getVideoCodec()))
                .add("ConferenceMixContribution", mediaInfo.getConferenceMixContribution())
                .add("MediaStreamId", mediaInfo.getMediaStreamId())
                .toString();
    }

    /**
     * Appears nested under MediaEncryptionOptions in the MediaInfo output.
     */
    public static String toString(Conversation.MediaEncryptionOptions mediaEncryptionOptions) {
        return mediaEncryptionOptions == null ? null : MoreObjects.toStringHelper(mediaEncryptionOptions)
                .add("MediaEncryptionMode", mediaEncryptionOptions.getMediaEncryptionMode())
                .add("SecureMediaRequired", mediaEncryptionOptions.getSecureMediaRequired())
                .toString();
    }

    /**
     * Audio codec block; values are printed as the SDK returns them, with no unit conversion.
     */
    public static String toString(Conversation.AudioCodec audioCodec) {
        return audioCodec == null ? null : MoreObjects.toStringHelper(audioCodec)
                .add("PlType", audioCodec.getPltype())
                .add("PlName", audioCodec.getPlname())
                .add("PlFreq", audioCodec.getPlfreq())
                .add("PacSize", audioCodec.getPacsize())
                .add("Channels", audioCodec.getChannels())
                .add("Rate", audioCodec.getRate())
                .toString();
    }

    /**
     * Video codec block, including bitrate limits and frame rate, likewise printed without
     * conversion.
     */
    public static String toString(Conversation.VideoCodec videoCodec) {
        return videoCodec == null ? null : MoreObjects.toStringHelper(videoCodec)
                .add("PlName", videoCodec.getPlname())
                .add("PlType", videoCodec.getPltype())
                .add("Width", videoCodec.getWidth())
                .add("Height", videoCodec.getHeight())
                .add("StartBitrate", videoCodec.getStartBitrate())
                .add("MaxBitrate", videoCodec.getMaxBitrate())
                .add("MinBitrate", videoCodec.getMinBitrate())
                .add("MaxFramerate", videoCodec.getMaxFramerate())
                .add("HardwareAccelerated", videoCodec.getHadwareAccelerated())
                .toString();
    }

    /**
     * Includes the call quality report and the SIP response code that ended the conversation;
     * parseVQStats below gets its numbers from the SipConversation state instead of from this
     * report.
     */
    public static String toString(Conversation.ConversationEvents.ConversationEndedEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("EndReason", event.getEndReason())
                .add("SipResponseCode", event.getSipResponseCode())
                .add("SignallingEndEvent", event.getSignallingEndEvent())
                .add("SignallingEndReason", event.getSignallingEndReason())
                .add("ConversationState", event.getConversationState())
                .add("CallQualityReport", event.getCallQualityReport())
                .toString();
    }

    /**
     * State change formatter; it carries the remote address, display name and contact header, so
     * each transition in the log shows the far end.
     */
    public static String toString(Conversation.ConversationEvents.ConversationStateChangedEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("ConversationState", event.getConversationState())
                .add("RemoteAddress", event.getRemoteAddress())
                .add("RemoteDisplayName", event.getRemoteDisplayName())
                .add("AlertInfoHeader", event.getAlertInfoHeader())
                .add("ContactHeaderField", event.getContactHeaderField())
                .toString();
    }

    /**
     * Same fields as the account adornment formatter, minus the account handle.
     */
    public static String toString(Conversation.ConversationEvents.ConversationAdornmentEvent event) {
        return event == null ? null : MoreObjects.toStringHelper(event)
                .add("AdornmentMessageId", event.getAdornmentMessageId())
                .add("Target", event.getTarget())
                .add("Method", event.getMethod())
                .add("ResponseCode", event.getResponseCode())
                .add("Message", event.getMessage())
                .toString();
    }

    /**
     * Helper method for parsing Voice Quality stats
     *
     * @param conversation SipConversation for current call
     * @return Bundle containing VQ stats data
     */
    public static Bundle parseVQStats(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
        // Capacity hint of one, because the bundle only ever receives the single VQSTATS entry.
        Bundle vqStatsBundle = new Bundle(1);
        // Statistics are read from the conversation's current state, and a conversation may report
        // more than one audio channel.
        List<Conversation.ConversationStatistics.AudioStatistics> csAudioList = conversation.getState().getStatistics().getAudioChannelsList();
        VQStats.Builder vqbuilder = new VQStats.Builder();

        // With no audio channels no setter runs and the builder is built with whatever defaults
        // VQStats.Builder has, so the bundle is still filled.
        if(!csAudioList.isEmpty()) {
            // Only the first audio channel is used; any further channels are ignored.
            Conversation.ConversationStatistics.AudioStatistics stats = csAudioList.iterator().next();
            // Most metrics come from this extended report block; jitter, discarded packets and the
            // codec name come from the channel statistics themselves.
            Conversation.ConversationStatistics.XRVoipMetrics voipMetrics = stats.getXRvoipMetrics();

            vqbuilder.setAverageJitterMs(stats.getAverageJitterMs());
            vqbuilder.setDiscardedPackets(stats.getDiscardedPackets());
            vqbuilder.setMaxJitterMs(stats.getMaxJitterMs());
            vqbuilder.setLossRate(voipMetrics.getLossRate());
            vqbuilder.setDiscardRate(voipMetrics.getDiscardRate());
            vqbuilder.setBurstDensity(voipMetrics.getBurstDensity());
            vqbuilder.setGapDensity(voipMetrics.getGapDensity());
            vqbuilder.setBurstDuration(voipMetrics.getBurstDuration());
            vqbuilder.setGapDuration(voipMetrics.getGapDuration());
            vqbuilder.setRoundTripDelay(voipMetrics.getRoundTripDelay());
            vqbuilder.setEndSystemDelay(voipMetrics.getEndSystemDelay());
            vqbuilder.setSignalLevel(voipMetrics.getSignalLevel());
            vqbuilder.setNoiseLevel(voipMetrics.getNoiseLevel());
            vqbuilder.setRERL(voipMetrics.getRERL());
            vqbuilder.setGmin(voipMetrics.getGmin());
            vqbuilder.setRFactor(voipMetrics.getRfactor());
            vqbuilder.setExtRFactor(voipMetrics.getExtRfactor());
            // MOS values arrive multiplied by ten, so a raw MOSCQ of 41 becomes 4.1; MOSLQ below
            // is scaled the same way, while every other metric is copied unchanged.
            vqbuilder.setMosCq(voipMetrics.getMOSCQ()/10.0);
            vqbuilder.setRXConfig(voipMetrics.getRXconfig());
            vqbuilder.setJBNominal(voipMetrics.getJBnominal());
            vqbuilder.setJBMax(voipMetrics.getJBmax());
            vqbuilder.setJBAbsMax(voipMetrics.getJBabsMax());
            // The codec name is taken from the decoder's payload name.
            vqbuilder.setCodec(stats.getDecoder().getPlname());
            vqbuilder.setMosLQ(voipMetrics.getMOSLQ() / 10.0);

        }

        // Consumers must read the object back with the same VQSTATS key; build() runs even when
        // the channel list was empty.
        vqStatsBundle.putParcelable("VQSTATS", vqbuilder.build());

        // Never returns null; every path that does not throw returns a bundle holding one entry.
        return vqStatsBundle;

    }
}
