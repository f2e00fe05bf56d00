package com.ixravio.ion.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixravio.ion.log.Logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Name, version and build details of the running app.
 */
public final class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Format of {@link #getBuildDate(Context)}, e.g. "2024-03-05T14:07:09-0500".
     */
    private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private AppUtils() {
    }

    /**
     * @return the label of the app
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * @return the version name of the app, or "" if it cannot be read
     */
    public static String getAppVersionString(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    /**
     * @return the version code of the app, or 0 if it cannot be read
     */
    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    /**
     * The key that names the app to the Ion services in place of its label. This app has none, so
     * callers use {@link #getAppName(Context)}.
     *
     * @return the app key, null when none is set
     */
    public static String getAppkey() {
        return null;
    }

    /**
     * The build time, read from the time stamp of the code in the installed package.
     *
     * @return the build time as {@value #BUILD_DATE_FORMAT}, or "" if it cannot be read
     */
    public static String getBuildDate(Context context) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            ZipEntry dex = apk.getEntry("classes.dex");
            // A package without classes.dex (the resource package that Robolectric installs) is
            // dated by the package file, written by the build.
            return new SimpleDateFormat(BUILD_DATE_FORMAT, Locale.US).format(new Date(dex != null
                    ? dex.getTime() : new File(context.getApplicationInfo().sourceDir).lastModified()));
        } catch (IOException e) {
            Logger.w(TAG, "Could not read the build date.", e);
        }
        return "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "Could not read the package info.", e);
            return null;
        }
    }
}
