// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the far end's own moves, for tests and tries.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the other side of the SIP server: it calls the newest account, hangs up, and tells what
 * the app has sent it. Handles are those of SipConversation.handle().
 */
public final class FarEnd {
    static volatile SipPhone phone;
    static volatile SipAccount account;
    static final Map<Integer, SipConversation> conversations = new ConcurrentHashMap<>();

    private FarEnd() {
    }

    /**
     * The newest account made by SipAccountApi.newAccount, or null.
     */
    public static SipAccount account() {
        return account;
    }

    /**
     * Calls the newest account. Its handlers get a new conversation of type 1200 whose SIP message
     * carries the Call-ID and X-Ixravio-Master-Call-Uuid headers (left out when null).
     *
     * @return the handle of the new conversation
     */
    public static int incomingCall(String fromUri, String displayName, String callId, String masterCallUuid) {
        SipAccount target = account;
        SipConversationApi api = SipConversationApi.get(target);
        SipConversation conversation = api.add(new SipConversation(api, fromUri, displayName));
        String to = "sip:" + target.settings.getUsername() + "@" + target.settings.getDomain();
        conversation.ring("INVITE " + to + " SIP/2.0\r\n"
                + "From: " + (displayName != null ? "\"" + displayName + "\" " : "") + "<" + fromUri + ">;tag=" + conversation.handle() + "\r\n"
                + "To: <" + to + ">\r\n"
                + (callId != null ? "Call-ID: " + callId + "\r\n" : "")
                + "CSeq: 1 INVITE\r\n"
                + (masterCallUuid != null ? "X-Ixravio-Master-Call-Uuid: " + masterCallUuid + "\r\n" : "")
                + "Content-Length: 0\r\n");
        return conversation.handle();
    }

    /**
     * The far end hangs up: a BYE once answered (200), a CANCEL before (487).
     */
    public static void remoteHangUp(int handle) {
        conversations.get(handle).hangUp("Ended by the far end");
    }

    /**
     * The far end ends the call with that SIP response code, e.g. 403 when the device is no
     * longer provisioned.
     */
    public static void remoteHangUp(int handle, int sipResponseCode) {
        conversations.get(handle).finish(sipResponseCode, "RESPONSE", "Ended by the far end");
    }

    /**
     * Handles of the conversations not yet ended, oldest first.
     */
    public static List<Integer> activeHandles() {
        List<Integer> handles = new ArrayList<>();
        for (SipConversation conversation : conversations.values()) {
            if (!conversation.isEnded()) {
                handles.add(conversation.handle());
            }
        }
        handles.sort(null);
        return handles;
    }

    public static boolean isOnHold(int handle) {
        return conversations.get(handle).onHold;
    }

    /**
     * DTMF tones received, 0-9, 10 for star and 11 for pound.
     */
    public static List<Integer> dtmfTones(int handle) {
        return new ArrayList<>(conversations.get(handle).dtmfTones);
    }

    /**
     * Headers the app added to the INVITE.
     */
    public static List<Account.SipHeader> headers(int handle) {
        return new ArrayList<>(conversations.get(handle).headers);
    }

    /**
     * Where the conversation was transferred, or null.
     */
    public static String transferTarget(int handle) {
        return conversations.get(handle).transferTarget;
    }

    public static boolean isMicMuted() {
        return SipAudio.get(phone).micMuted;
    }

    /**
     * The selected capture device: 1 earpiece, 2 speaker, 4 Bluetooth headset.
     */
    public static int captureDevice() {
        return SipAudio.get(phone).captureDevice;
    }
}
