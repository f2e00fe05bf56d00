/*
 * Routes a WebView's JavaScript console output into the app Logger and decides how page dialogs
 * are handled. A build setting, read once in the constructor, picks between two modes for the
 * beforeunload, alert and confirm hooks. When it is on, each hook logs a warning and returns
 * false, so the WebView uses its default handling. When it is off, each hook answers the dialog at
 * once and returns true, so nothing is shown to the user.
 */
package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

public class ConsoleReportingWebChromeClient extends WebChromeClient {

    private static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();
    private final WebViewClient client;
    private final WebView webView;
    //JS alerts are not supported in Orion so everything related to that below is going to be deprecated.
    private final boolean enableWebviewAlerts;

    public ConsoleReportingWebChromeClient(final WebViewClient client, final WebView webView) {
        this.client = client;
        this.webView = webView;
        String enableWebviewAlertsStringValue = IonApplication.getInstance().getBuildSettings().getValue(BuildSettings.ENABLE_WEBVIEW_ALERTS);
        // Only a present value that Boolean.parseBoolean accepts, such as "true" or "TRUE", turns
        // alerts on; a missing key or any other text leaves them off.
        enableWebviewAlerts = enableWebviewAlertsStringValue!=null && Boolean.parseBoolean(enableWebviewAlertsStringValue);
    }


    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        final String message = consoleMessage.messageLevel() + ": " + consoleMessage.message()
                + " -- From JS on line " + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId();
        // LOG maps to info and TIP to verbose; any level not listed is logged as an error,
        // followed by a second error line naming that level.
        switch(consoleMessage.messageLevel()) {
            case ERROR:
                Logger.e(TAG, message);
                break;
            case DEBUG:
                Logger.d(TAG, message);
                break;
            case LOG:
                Logger.i(TAG, message);
                break;
            case TIP:
                Logger.v(TAG, message);
                break;
            case WARNING:
                Logger.w(TAG, message);
                break;
            default:
                Logger.e(TAG, message);
                Logger.e(TAG, "ConsoleMessage.messageLevel value: " + consoleMessage.messageLevel() + " is not a valid value.");
        }
        // Returning true marks the message as handled, so the WebView does not report it again
        // itself.
        return true;
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        if (enableWebviewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        // Confirming completes the pending JsResult so page script does not wait on it; here the
        // navigation goes ahead.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        if (enableWebviewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (enableWebviewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            return false;
        }
        // The page's confirm() call gets true, as if the user had accepted.
        result.confirm();
        return true;
    }
}
