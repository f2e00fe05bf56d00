// Stand-in for the SIP SDK (com.counterpath.sdk, not served): recorder factory.
package com.counterpath.sdk;

/**
 * Makes the call recorders of a phone.
 */
public class CpRecordingApi {

    private CpRecordingApi() {
    }

    public static CpRecordingApi get(SipPhone phone) {
        return new CpRecordingApi();
    }

    public CpRecording newRecording(String filePath) {
        return new CpRecording(filePath);
    }
}
