// Stand-in for the SIP SDK (com.counterpath.sdk, not served): a call recorder.
package com.counterpath.sdk;

import android.os.SystemClock;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records the mix of its conversations into a WAV file (8 kHz, 16-bit mono). Media stays inside
 * this process and carries no sound, so the mix is silence as long as the recorder ran. The file
 * is written when the recorder starts and again when it pauses.
 */
public class CpRecording {
    private static final String TAG = "CpRecording";
    private static final int SAMPLE_RATE = 8000;

    private final String filePath;
    private final Set<Integer> conversations = ConcurrentHashMap.newKeySet();
    private long runningSince = -1;
    private long recordedMillis;

    CpRecording(String filePath) {
        this.filePath = filePath;
    }

    public synchronized void recorderStart() {
        runningSince = SystemClock.elapsedRealtime();
        write();
    }

    public void recorderAddConversation(int conversationHandle) {
        conversations.add(conversationHandle);
    }

    public void recorderRemoveConversation(int conversationHandle) {
        conversations.remove(conversationHandle);
    }

    public synchronized void recorderPause() {
        if (runningSince >= 0) {
            recordedMillis += SystemClock.elapsedRealtime() - runningSince;
            runningSince = -1;
            write();
        }
    }

    public void recorderDestroy() {
        recorderPause();
    }

    private void write() {
        int dataBytes = (int) (recordedMillis * SAMPLE_RATE / 1000) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataBytes);
        try (OutputStream out = new FileOutputStream(filePath)) {
            out.write(header.array());
            byte[] silence = new byte[SAMPLE_RATE * 2];
            for (int left = dataBytes; left > 0; left -= silence.length) {
                out.write(silence, 0, Math.min(left, silence.length));
            }
        } catch (IOException e) {
            Log.e(TAG, "Could not write the recording " + filePath, e);
        }
    }
}
