package com.ixravio.ion.operations;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.apache.commons.io.IOUtils;

/**
 * A listener for the report request.
 *
 * @param <T> the response type.
 */
public class ReportResponseListener<T> extends CernResponseListenerImpl<CernResponse<String>> {

    /**
     * The data to be reported.
     */
    private String data = null;

    /**
     * Where report is stored if unsuccessfully uploaded.
     */
    private File filesDir = null;

    /**
     * Constructs a new report listener.
     *
     * @param data The data to be reported.
     * @param filesDir Where data should be stored for retry.
     */
    public ReportResponseListener(final String data, final File filesDir) {
        this.data = data;
        this.filesDir = filesDir;
    }

    @Override
    public void onResponse(final CernResponse<String> response) {
        // Only 200 and 204 count as success. Any other status, including other 2xx codes, archives
        // the data for a later retry.
        if ((response.statusCode == 204) ||
                (response.statusCode == 200)) {
            Logger.w(VolleyLog.TAG, "checkpoint batch success");
        } else {
            // With no filesDir, a failed upload is dropped.
            if (filesDir != null) {
                archiveReport();
            }
        }
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        if (filesDir != null) {
            archiveReport();
        }
    }

    /**
     * Writes a log out to disk for upload in future transmission.
     */
    private void archiveReport() {
        OutputStreamWriter outStream = null;
        try {
            // archive our stash
            try {
                // A unique name, so reports archived within the same millisecond do not overwrite
                // each other.
                outStream = new OutputStreamWriter(new FileOutputStream(File.createTempFile("report-", ".json", filesDir)), "utf-8");
                outStream.write(data);
            } catch (IOException ex) {
                // A write failure escapes the callback as an unchecked exception. The finally
                // block still closes the stream.
                throw new RuntimeException("Couldn't write data.", ex);
            }

        } finally {
            // IOUtils.closeQuietly accepts null, which covers the case where the stream was never
            // opened.
            IOUtils.closeQuietly(outStream);
        }
    }
}
