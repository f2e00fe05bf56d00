/*
 * Forwards CounterPath call (conversation) events as Android Messages to a Callback, through a
 * private Handler it wraps rather than by extending Handler as the account and phone handlers do.
 * Each event is logged and then dispatched synchronously with dispatchMessage on the SDK's thread.
 * Each message carries the SipConversation or its handle, so the receiver can tell calls apart.
 * Only new conversations of type 1200 are forwarded as incoming calls. A call that ends with SIP
 * response 403 produces an extra authentication error after the ended-call message.
 */
package com.ixravio.careaware.dialer.service.counterpath.handler;

import android.os.Handler;
import android.os.Message;

import com.ixravio.careaware.dialer.service.counterpath.CounterPathConstants;
import com.ixravio.careaware.dialer.service.counterpath.CounterPathHelper;
import com.ixravio.careaware.dialer.utils.CLog;
import com.counterpath.sdk.SipConversation;
import com.counterpath.sdk.handler.SipConversationHandler;
import com.counterpath.sdk.pb.Conversation;

import java.util.HashMap;
import java.util.Map;

public class CounterPathConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

    private static final String TAG = CounterPathConversationHandler.class.getSimpleName();
    /**
     * These keys index the map sent with INCOMING_CALL, and receivers must look entries up with
     * the same strings.
     */
    private static final String SIP_KEY = "SIP_KEY";
    private static final String EVENT_KEY = "EVENT_KEY";

    private final Handler handler;

    public CounterPathConversationHandler(Handler.Callback callback) {
        // Handler(Callback) binds to the constructing thread's Looper, so construction needs a
        // thread that has one. Delivery here never uses that Looper, because only dispatchMessage
        // is called.
        handler = new Handler(callback);
    }

    @Override
    public void onNewConversationEvent(SipConversation sipConversation, Conversation.ConversationEvents.NewConversationEvent newConversationEvent) {
        CLog.d(TAG, CounterPathHelper.toString(newConversationEvent));

        // Other conversation types are logged but produce no message.
        if (newConversationEvent.getConversationType() == 1200) {

            Message message = new Message();

            message.what = CounterPathConstants.INCOMING_CALL;
            // The conversation and the raw event travel together in one map, because a Message
            // holds only one obj.
            Map<String, Object> map = new HashMap<>();
            map.put(SIP_KEY, sipConversation);
            map.put(EVENT_KEY, newConversationEvent);

            message.obj = map;

            handler.dispatchMessage(message);
        }
    }

    @Override
    public void onConversationEndedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationEndedEvent conversationEndedEvent) {

        CLog.d(TAG, CounterPathHelper.toString(conversationEndedEvent));

        Message message = new Message();

        message.what = CounterPathConstants.ENDED_CALL;
        message.obj = sipConversation;
        // The Bundle of call quality statistics is built by CounterPathHelper.parseVQStats from
        // the conversation and the end event.
        message.setData(CounterPathHelper.parseVQStats(sipConversation, conversationEndedEvent));

        handler.dispatchMessage(message);

        boolean isUnauthorized =  conversationEndedEvent.getSipResponseCode() == 403;

        //  A 403 response ending the call is reported as an authentication error
        if(isUnauthorized){
            CLog.w(TAG,"An authentication error occurred during a call most likely caused by the device being de-provisioned and resulting in a forced disconnection." + "  Error response: " + conversationEndedEvent.getSipResponseCode() + " Error reason: " + conversationEndedEvent.getSignallingEndReason());
            // Unlike the account handler's error, this puts the code in arg1 and adds no Bundle,
            // so receivers must read both shapes.
            Message errorMessage = new Message();
            errorMessage.what = CounterPathConstants.CONNECTION_ERROR;
            errorMessage.arg1 = CounterPathConstants.AUTHENTICATION_ERROR_CODE;
            handler.dispatchMessage(errorMessage);
        }
    }

    @Override
    public void onConversationStateChangedEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationStateChangedEvent conversationStateChangedEvent) {
        CLog.d(TAG, CounterPathHelper.toString(conversationStateChangedEvent));

        Message message = new Message();
        message.what = CounterPathConstants.CALL_STATUS_CHANGE;
        message.obj = sipConversation;
        // arg1 holds the SDK's raw conversation state number, with no mapping applied.
        message.arg1 = conversationStateChangedEvent.getConversationState();
        handler.dispatchMessage(message);
    }

    @Override
    public void onConversationAdornmentEvent(SipConversation sipConversation, Conversation.ConversationEvents.ConversationAdornmentEvent conversationAdornmentEvent) {
        CLog.d(TAG, CounterPathHelper.toString(conversationAdornmentEvent));
        // The adapter's default behaviour runs before the message is sent.
        super.onConversationAdornmentEvent(sipConversation, conversationAdornmentEvent);

        Message message = new Message();
        message.what = CounterPathConstants.CALL_ADORNMENT;
        message.arg1 = conversationAdornmentEvent.getAdornmentMessageId();
        // arg2 carries the conversation handle rather than the object, so the receiver must
        // resolve the call from it.
        message.arg2 = sipConversation.handle();

        handler.dispatchMessage(message);
    }
}
