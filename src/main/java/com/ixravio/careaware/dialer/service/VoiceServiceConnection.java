/*
 * Binds to a voice service, subscribes a messenger for its events, and forwards call-control
 * commands to it through a future. The constructor starts and binds the service.
 * onServiceConnected turns the binder into an IVoiceService, subscribes the messenger and then
 * completes serviceFuture. Each public command null-checks its arguments and adds a callback to
 * whichever future is current when it is called. Commands issued before the connection therefore
 * wait and run once subscription finishes, while later ones run at once on the caller's thread.
 * Remote failures are logged, never thrown back to the caller.
 */
package com.ixravio.careaware.dialer.service;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ixravio.careaware.dialer.connection.ConnectionDetails;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.utils.CLog;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

public class VoiceServiceConnection implements ServiceConnection {
    private static final String ERROR_CALL_CANNOT_BE_NULL = "Call cannot be null";
    /**
     * Logged by the onFailure branch of every command when the service future has failed, which
     * happens only when subscribe threw.
     */
    private static final String ERROR_SERVICE_FUTURE = "Error retrieving service future.";
    private static final String TAG = "VoiceServiceConnection";

    /**
     * Passed to the service in subscribe, so service events reach the Handler.Callback given to
     * the constructor. The Handler is built on the constructing thread's Looper, so that thread
     * must have one, and callbacks run on it.
     */
    private final Messenger messenger;
    /**
     * Completed with the bound service only after subscription succeeds, or failed when it does
     * not. Every command waits on it. Each later connection replaces it.
     */
    private volatile SettableFuture<IVoiceService> serviceFuture;

    public VoiceServiceConnection(
            @NonNull Context context,
            @NonNull Class<? extends Service> cls,
            @NonNull Handler.Callback callback) {
        // Created before binding so that commands issued right after construction have a future to
        // queue on.
        this.serviceFuture = SettableFuture.create();
        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(callback, "Callback cannot be null.");
        this.messenger = new Messenger(new Handler(callback));

        // Starting the service keeps it running apart from this binding, and ContextCompat picks
        // startForegroundService or startService by platform level. BIND_AUTO_CREATE then creates
        // the same component if it is not yet running and delivers its binder to
        // onServiceConnected.
        ContextCompat.startForegroundService(context, new Intent(context, cls));
        context.bindService(new Intent(context, cls), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        CLog.d(TAG, "onServiceConnected()");
        // asInterface gives the local object when the service runs in this process, or a proxy
        // otherwise.
        IVoiceService voiceService = IVoiceService.Stub.asInterface(service);
        // A SettableFuture takes only its first value, so a later connection (the service was
        // restarted) gets a new future, and commands from then on reach the new service.
        if (this.serviceFuture.isDone()) {
            this.serviceFuture = SettableFuture.create();
        }
        try {
            voiceService.subscribe(this.messenger);
            // The future is set only after subscribe succeeds, so no queued command reaches a
            // service that isn't yet sending events to this messenger. If subscribe throws, the
            // future fails, and every command added to it reports the error.
            this.serviceFuture.set(voiceService);
        } catch (RemoteException ex) {
            CLog.e(TAG, "Could not subscribe to remote service", ex);
            this.serviceFuture.setException(ex);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        CLog.d(TAG, "onServiceDisconnected()");
    }

    public void login(@NonNull final ConnectionDetails details) {
        CLog.d(TAG, String.format("Logging %s into %s.", details.getUsername(), details.getConnectionUrl()));

        Preconditions.checkNotNull(details, "Connection details cannot be null.");

        // The same pattern repeats in each command below. With the direct executor the callback
        // runs on the caller's thread if the future is already done, or on the thread that
        // completes it in onServiceConnected. Several commands queued before connection run in the
        // order they were added.
        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    // ConnectionDetails crosses the binder as the AIDL interface defines it; a
                    // RemoteException here is only logged, so the caller gets no sign that login
                    // failed.
                    voiceService.login(details);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not login to voice service.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Takes no arguments, so there is nothing to check, and it queues exactly like the other
     * commands.
     */
    public void logout() {
        CLog.d(TAG, "Logging out.");

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.logout();
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not logout from voice service.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Only call is checked; the three caller ID strings are passed to the service as given, null
     * included.
     */
    public void makeCall(@NonNull final Call call, final String callerIdName, final String callerIdNumber, final String callerIdSipDomain) {
        CLog.d(TAG, "Making outgoing call");
        // Checked here so a null fails at once in the caller's thread instead of inside the queued
        // callback.
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.makeCall(call, callerIdName, callerIdNumber, callerIdSipDomain);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not make the call " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The flag is captured in the final parameter, so the value at call time is sent even if the
     * command waits for the connection.
     */
    public void enableMicMute(final boolean enableMicMute) {
        CLog.d(TAG, "Enabling mic mute being set to: " + enableMicMute);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.enableMicMute(enableMicMute);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not change the mic mute mode", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    public void sendRingingResponse(final Call call) {
        CLog.d(TAG, "Sending ringing response for incoming call.");
        // Unlike the other call checks this one carries no message, so a null call throws a
        // NullPointerException without text.
        Preconditions.checkNotNull(call);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.sendRingingResponse(call);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not send ringing response for incoming call " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Accept, hold, unhold and end share one shape: check the call, log it, then queue the
     * matching service method with the same Call object.
     */
    public void acceptCall(@NonNull final Call call) {
        CLog.d(TAG, "Accepting call");
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.acceptCall(call);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not accept call " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The call is checked before logging here, so the log line always names a real call.
     */
    public void holdCall(@NonNull final Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Putting call on hold " + call);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.holdCall(call);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not put the call on hold " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    public void unHoldCall(@NonNull final Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "UnHolding call " + call);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.unHoldCall(call);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not unHold call " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The device value is neither logged nor checked before it is queued; only a remote failure
     * logs it.
     */
    public void setAudioDevice(final int audioDevice) {
        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.setAudioDevice(audioDevice);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not set audio device: " + audioDevice, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    public void endCall(@NonNull final Call call) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);
        CLog.d(TAG, "Ending call " + call);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.endCall(call);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not end call " + call, e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Both calls are checked before anything is queued, so a null in either argument throws and
     * nothing is sent. They reach the service in destination, source order.
     */
    public void transferCall(@NonNull final Call destinationCall, @NonNull final Call sourceCall) {
        CLog.d(TAG, "Performing call transfer.");
        Preconditions.checkNotNull(destinationCall, "Destination call cannot be null.");
        Preconditions.checkNotNull(sourceCall, "Source call cannot be null.");

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.transferCall(destinationCall, sourceCall);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not perform call transfer.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Only non-null is checked; the format of sipAddress is left to the service.
     */
    public void blindTransfer(@NonNull final Call source, @NonNull final String sipAddress) {
        Preconditions.checkNotNull(source, "Source call cannot be null.");
        Preconditions.checkNotNull(sipAddress, "Destination sipAddress cannot be null.");

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.blindTransfer(source, sipAddress);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not perform blind call transfer.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * The Notification is sent across the binder to the service, which owns the foreground
     * notification; this class keeps no copy of it.
     */
    public void updateForegroundNotification(@NonNull final Notification notification) {
        CLog.d(TAG, "Updating foreground notification.");
        Preconditions.checkNotNull(notification, "Notification cannot be null.");

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.updateForegroundNotification(notification);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not update foreground notification.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * Queued like the other commands, so a clear issued before connection runs only after
     * subscription completes, after any update queued ahead of it.
     */
    public void clearForegroundNotification() {
        CLog.d(TAG, "Clearing foreground notification.");

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.clearForegroundNotification();
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not clear foreground notification.", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * keyCode and playLocally are passed through unchanged; no range or mapping is applied here.
     */
    public void sendDTMFTone(@NonNull final Call call, final int keyCode, final boolean playLocally) {
        Preconditions.checkNotNull(call, ERROR_CALL_CANNOT_BE_NULL);

        Futures.addCallback(this.serviceFuture, new FutureCallback<IVoiceService>() {
            @Override
            public void onSuccess(IVoiceService voiceService) {
                try {
                    voiceService.sendDTMFTone(call, keyCode, playLocally);
                } catch (RemoteException e) {
                    CLog.e(TAG, "Could not send DTMF tone", e);
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                CLog.e(TAG, ERROR_SERVICE_FUTURE, throwable);
            }
        }, MoreExecutors.directExecutor());
    }
}
