// Stand-in for the SIP SDK (com.counterpath.sdk, not served): the conversations of an account.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Makes and finds the conversations of one account. A conversation is found by its handle until
 * its ended event has been delivered.
 */
public class SipConversationApi {
    final SipAccount account;
    final Map<Integer, SipConversation> conversations = new ConcurrentHashMap<>();
    final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();
    private volatile int[] dtmfMode;
    private volatile Conversation.ConversationSettings defaultSettings;

    private SipConversationApi(SipAccount account) {
        this.account = account;
    }

    public static synchronized SipConversationApi get(SipAccount account) {
        if (account.conversationApi == null) {
            account.conversationApi = new SipConversationApi(account);
        }
        return account.conversationApi;
    }

    public SipConversation newConversation() {
        return add(new SipConversation(this, null, null));
    }

    SipConversation add(SipConversation conversation) {
        conversations.put(conversation.handle(), conversation);
        return conversation;
    }

    public SipConversation getConversation(int handle) {
        return conversations.get(handle);
    }

    public void resetDtmfMode() {
        dtmfMode = null;
    }

    /**
     * Only stores the mode, which nothing in this stub reads, so it changes nothing, unlike the
     * SDK, where it chooses how DTMF tones are sent.
     */
    public void setDtmfMode(int mode, int value) {
        dtmfMode = new int[]{mode, value};
    }

    public void setDefaultSettings(Conversation.ConversationSettings defaultSettings) {
        this.defaultSettings = defaultSettings;
    }

    public void addHandler(SipConversationHandler handler) {
        handlers.add(handler);
    }
}
