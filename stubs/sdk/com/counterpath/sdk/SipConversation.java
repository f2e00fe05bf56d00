// Stand-in for the SIP SDK (com.counterpath.sdk, not served): a call.
package com.counterpath.sdk;

import android.os.Handler;
import android.os.Looper;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Account;
import com.counterpath.sdk.pb.Conversation;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One call. The far end answers an outgoing call at once: start() gives the adornment event, then
 * "ringing", then "connected". Every event comes later on the main looper, and nothing follows
 * the ended event.
 */
public class SipConversation {
    static final int STATE_REMOTE_RINGING = 1020;
    static final int STATE_LOCAL_RINGING = 1030;
    static final int STATE_CONNECTED = 1040;
    static final int TYPE_INCOMING = 1200;

    private final SipConversationApi api;
    private final int handle = SipPhone.nextHandle();
    private final String remoteDisplayName;
    private volatile String remoteAddress;
    private volatile int state;
    private volatile boolean answered;
    private boolean ended;
    volatile boolean onHold;
    volatile boolean telecomFrameworkMode;
    volatile boolean ringingSent;
    volatile String transferTarget;
    final Map<Integer, Boolean> mediaEnabled = new ConcurrentHashMap<>();
    final List<Integer> dtmfTones = new CopyOnWriteArrayList<>();
    final List<Account.SipHeader> headers = new CopyOnWriteArrayList<>();

    SipConversation(SipConversationApi api, String remoteAddress, String remoteDisplayName) {
        this.api = api;
        this.remoteAddress = remoteAddress;
        this.remoteDisplayName = remoteDisplayName;
        FarEnd.conversations.put(handle, this);
    }

    public int handle() {
        return handle;
    }

    public void addParticipant(String address) {
        remoteAddress = address;
    }

    /**
     * Sends the INVITE: the app adorns it, the far end rings, then answers.
     */
    public void start() {
        int messageId = SipPhone.nextHandle();
        post(() -> {
            if (!isEnded()) {
                Conversation.ConversationEvents.ConversationAdornmentEvent event = new Conversation.ConversationEvents.ConversationAdornmentEvent()
                        .setAdornmentMessageId(messageId).setTarget(remoteAddress).setMethod("INVITE");
                for (SipConversationHandler handler : api.handlers) {
                    handler.onConversationAdornmentEvent(this, event);
                }
            }
        });
        // The far end answers only after its ringing has reached the app: posted together, the
        // answer came before the app had handled the ringing, so the app never saw RINGING.
        post(() -> {
            changeState(STATE_REMOTE_RINGING);
            post(() -> changeState(STATE_CONNECTED));
        });
    }

    /**
     * The far end calls: the handlers get a new incoming conversation with the far end's INVITE.
     */
    void ring(String sipMessage) {
        state = STATE_LOCAL_RINGING;
        Account.AccountSettings settings = api.account.settings;
        post(() -> {
            if (!isEnded()) {
                Conversation.ConversationEvents.NewConversationEvent event = new Conversation.ConversationEvents.NewConversationEvent()
                        .setConversationType(TYPE_INCOMING).setConversationState(state)
                        .setAccountHandle(api.account.handle)
                        .setLocalAddress("sip:" + settings.getUsername() + "@" + settings.getDomain())
                        .setRemoteAddress(remoteAddress).setRemoteDisplayName(remoteDisplayName)
                        .setSipMessage(sipMessage);
                for (SipConversationHandler handler : api.handlers) {
                    handler.onNewConversationEvent(this, event);
                }
            }
        });
    }

    public void sendRingingResponse() {
        ringingSent = true;
    }

    public void accept() {
        post(() -> changeState(STATE_CONNECTED));
    }

    public void end() {
        hangUp("Ended here");
    }

    public void reject(int sipResponseCode) {
        finish(sipResponseCode, "REJECT", "Rejected here");
    }

    /**
     * The far end accepts the REFER (202) and leaves this call.
     */
    public void transfer(String target) {
        transferTarget = target;
        finish(202, "REFER", "Transferred to " + target);
    }

    public void hold() {
        onHold = true;
    }

    public void unhold() {
        onHold = false;
    }

    public void setMediaEnabled(int mediaType, boolean enabled) {
        mediaEnabled.put(mediaType, enabled);
    }

    public void setTelecomFrameworkMode() {
        telecomFrameworkMode = true;
    }

    public void startDtmfTone(int tone, boolean playLocally) {
        dtmfTones.add(tone);
    }

    public void adornMessage(int messageId, Collection<Account.SipHeader> adornment) {
        headers.addAll(adornment);
    }

    /**
     * Once answered the call has one audio channel, decoded with the phone's preferred enabled
     * codec. Media stays inside this process, so nothing is lost, discarded or delayed: jitter
     * and loss are zero and the E-model (ITU-T G.107) rates the channel at its unimpaired R of 93.
     * Levels are not measured (127, RFC 3611).
     */
    public Conversation.ConversationState getState() {
        Conversation.ConversationStatistics statistics = new Conversation.ConversationStatistics();
        Conversation.AudioCodec codec = SipAudio.get(api.account.phone).preferredCodec();
        if (answered && codec != null) {
            int r = 93;
            int mos = (int) Math.round(10 * (1 + 0.035 * r + r * (r - 60) * (100 - r) * 7e-6));
            statistics.addAudioChannels(new Conversation.ConversationStatistics.AudioStatistics()
                    .setDecoder(codec)
                    .setXRvoipMetrics(new Conversation.ConversationStatistics.XRVoipMetrics()
                            .setRfactor(r).setExtRfactor(r).setMOSLQ(mos).setMOSCQ(mos).setGmin(16)
                            .setJBnominal(codec.getPacsize() * 1000 / codec.getPlfreq())
                            .setSignalLevel(127).setNoiseLevel(127).setRERL(127)));
        }
        return new Conversation.ConversationState().setStatistics(statistics);
    }

    synchronized boolean isEnded() {
        return ended;
    }

    /**
     * A BYE once answered (200), a CANCEL before (487).
     */
    void hangUp(String reason) {
        finish(answered ? 200 : 487, answered ? "BYE" : "CANCEL", reason);
    }

    /**
     * Ends the call once; the ended event comes later and the handle is then no longer found.
     */
    void finish(int sipResponseCode, String signallingEndEvent, String signallingEndReason) {
        synchronized (this) {
            if (ended) {
                return;
            }
            ended = true;
        }
        post(() -> {
            Conversation.ConversationEvents.ConversationEndedEvent event = new Conversation.ConversationEvents.ConversationEndedEvent()
                    .setConversationState(state).setSipResponseCode(sipResponseCode)
                    .setSignallingEndEvent(signallingEndEvent).setSignallingEndReason(signallingEndReason);
            for (SipConversationHandler handler : api.handlers) {
                handler.onConversationEndedEvent(this, event);
            }
            api.conversations.remove(handle);
        });
    }

    private void changeState(int newState) {
        if (isEnded()) {
            return;
        }
        state = newState;
        answered |= newState == STATE_CONNECTED;
        Conversation.ConversationEvents.ConversationStateChangedEvent event = new Conversation.ConversationEvents.ConversationStateChangedEvent()
                .setConversationState(newState).setRemoteAddress(remoteAddress).setRemoteDisplayName(remoteDisplayName);
        for (SipConversationHandler handler : api.handlers) {
            handler.onConversationStateChangedEvent(this, event);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
