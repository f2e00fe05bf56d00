// Stand-in for the SIP SDK (com.counterpath.sdk, not served): conversation callbacks.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.pb.Conversation;

/**
 * Receives conversation events on the main looper.
 */
public interface SipConversationHandler {

    void onNewConversationEvent(SipConversation sipConversation, Conversation.ConversationEvents.NewConversationEvent event);

    void onConversationEndedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationEndedEvent event);

    void onConversationStateChangedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStateChangedEvent event);

    void onConversationAdornmentEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationAdornmentEvent event);

    /**
     * Ignores every event; subclasses override the ones they need.
     */
    class SipConversationHandlerAdapter implements SipConversationHandler {

        @Override
        public void onNewConversationEvent(SipConversation sipConversation, Conversation.ConversationEvents.NewConversationEvent event) {
        }

        @Override
        public void onConversationEndedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
        }

        @Override
        public void onConversationStateChangedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
        }

        @Override
        public void onConversationAdornmentEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationAdornmentEvent event) {
        }
    }
}
