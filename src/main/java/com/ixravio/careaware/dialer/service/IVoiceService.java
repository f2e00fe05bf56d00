package com.ixravio.careaware.dialer.service;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;

import com.ixravio.careaware.dialer.connection.ConnectionDetails;
import com.ixravio.careaware.dialer.model.Call;

/**
 * Commands a client sends to the voice service. The service runs in the app's own process and
 * shares Call objects with its clients, so the binder is used locally and never marshalled.
 */
public interface IVoiceService {

    void subscribe(Messenger messenger) throws RemoteException;

    void unsubscribe(Messenger messenger) throws RemoteException;

    void login(ConnectionDetails connectionDetails) throws RemoteException;

    void logout() throws RemoteException;

    void updateForegroundNotification(Notification notification) throws RemoteException;

    void clearForegroundNotification() throws RemoteException;

    void makeCall(Call call, String deviceName, String extension, String sipDomain) throws RemoteException;

    void enableMicMute(boolean isMuted) throws RemoteException;

    void sendRingingResponse(Call call) throws RemoteException;

    void acceptCall(Call call) throws RemoteException;

    void endCall(Call call) throws RemoteException;

    void holdCall(Call call) throws RemoteException;

    void unHoldCall(Call call) throws RemoteException;

    void transferCall(Call destinationCall, Call sourceCall) throws RemoteException;

    void setAudioDevice(int audioDevice) throws RemoteException;

    void blindTransfer(Call sourceCall, String destination) throws RemoteException;

    void sendDTMFTone(Call call, int keyCode, boolean playLocally) throws RemoteException;

    /**
     * The binder the service returns from onBind. It is the service's implementation itself.
     */
    abstract class Stub extends Binder implements IVoiceService {

        public Stub() {
            super();
        }

        /**
         * The binder of a local service is the Stub the service returned, so it is handed back
         * as it is.
         */
        public static IVoiceService asInterface(IBinder binder) {
            return (IVoiceService) binder;
        }
    }
}
