package com.ixravio.careaware.dialer.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.collect.ImmutableMap;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.connection.ConnectionManager;
import com.ixravio.careaware.dialer.connection.ConnectionUtils;
import com.ixravio.careaware.dialer.model.Call;
import com.ixravio.careaware.dialer.model.CallRecord;
import com.ixravio.careaware.dialer.model.contact.CommunicationOptionType;
import com.ixravio.ion.app.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers shared by the app's screens, services and reports.
 */
public final class CommonUtils {

    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * The date format of checkpoints and reports, always in UTC, e.g. "2024-03-05T19:07:09.120+0000".
     */
    private static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Width of the ring around a cropped avatar, as a share of its diameter.
     */
    private static final float AVATAR_STROKE_RATIO = 0.04f;

    /**
     * Labels of the known communication option types.
     */
    private static final Map<String, String> COMMUNICATION_OPTION_TYPE_LABELS = ImmutableMap.<String, String>builder()
            .put(CommunicationOptionType.CCMPID, "CCMPID")
            .put(CommunicationOptionType.DESK, "Desk")
            .put(CommunicationOptionType.EXTENSION, "Extension")
            .put(CommunicationOptionType.HOME, "Home")
            .put(CommunicationOptionType.JABBERID, "Jabber ID")
            .put(CommunicationOptionType.MOBILE, "Mobile")
            .put(CommunicationOptionType.OFFICE, "Office")
            .put(CommunicationOptionType.OTHER, "Other")
            .put(CommunicationOptionType.PAGER, "Pager")
            .put(CommunicationOptionType.PERSONAL, "Personal")
            .put(CommunicationOptionType.ROOM, "Room")
            .put(CommunicationOptionType.UNKNOWN, "Unknown")
            .build();

    private CommonUtils() {
    }

    /**
     * @param date the date
     * @return the date in UTC as {@value #ISO_DATE_FORMAT}
     */
    public static String toISODateString(Date date) {
        return isoDateFormat().format(date);
    }

    /**
     * Reads a date written by {@link #toISODateString(Date)}.
     *
     * @param isoDate the date as {@value #ISO_DATE_FORMAT}
     * @return the date
     * @throws ParseException if the text is not in that format
     */
    public static Date fromISODateStringToDate(String isoDate) throws ParseException {
        return isoDateFormat().parse(isoDate);
    }

    private static SimpleDateFormat isoDateFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        SimpleDateFormat format = new SimpleDateFormat(ISO_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * @return the version code of the app, or 0 if it cannot be read
     */
    public static int getAppVersionCode(Context context) {
        return AppUtils.getVersionCode(context);
    }

    /**
     * @return the version name of the app, or "" if it cannot be read
     */
    public static String getAppVersion(Context context) {
        return AppUtils.getAppVersionString(context);
    }

    /**
     * @param action an intent action
     * @return true if an installed activity can be started with the action
     */
    public static boolean doesPackageManagerHandleIntentAction(String action) {
        return !ConnectApplication.getInstance().getPackageManager()
                .queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Starts the activity that handles the action; logs an error if none does.
     *
     * @param action   an intent action
     * @param activity the activity to start it from
     */
    public static void startActivityWithIntentAction(String action, Activity activity) {
        try {
            activity.startActivity(new Intent(action));
        } catch (ActivityNotFoundException e) {
            CLog.e(TAG, "No activity handles " + action, e);
        }
    }

    /**
     * Crops the middle square of a bitmap to a circle with a coloured ring around it.
     *
     * @param bitmap         the picture
     * @param diameter       the width and height of the result in pixels, greater than 0
     * @param strokeColorRes the colour of the ring
     * @return a new bitmap
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmap, int diameter, @ColorRes int strokeColorRes) {
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = diameter / 2f;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int left = (bitmap.getWidth() - side) / 2;
        int top = (bitmap.getHeight() - side) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + side, top + side), new Rect(0, 0, diameter, diameter), paint);

        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setColor(ContextCompat.getColor(ConnectApplication.getInstance(), strokeColorRes));
        float strokeWidth = diameter * AVATAR_STROKE_RATIO;
        stroke.setStrokeWidth(strokeWidth);
        canvas.drawCircle(radius, radius, radius - strokeWidth / 2, stroke);
        return output;
    }

    /**
     * @return the caller's name, or the number if the name is unknown
     */
    public static String getCallDisplay(Call call) {
        return !StringUtils.isEmpty(call.getCallerIdDisplay())
                ? call.getCallerIdDisplay()
                : KeypadUtils.extractNumberFromSipAddress(call.getSipAddress());
    }

    /**
     * @return the caller's name, or the number if the name is unknown
     */
    public static String getCallRecordDisplay(CallRecord callRecord) {
        return !StringUtils.isEmpty(callRecord.getCallerName())
                ? callRecord.getCallerName()
                : getCallRecordDisplayNumber(callRecord);
    }

    /**
     * @return the number of the record, without its SIP scheme and domain
     */
    public static String getCallRecordDisplayNumber(CallRecord callRecord) {
        return KeypadUtils.extractNumberFromSipAddress(callRecord.getSipAddress());
    }

    /**
     * The logged in user is the SSO user when one with an extension is signed in, else the device,
     * as when calls are made.
     *
     * @param sipDomain a SIP domain; empty for an address without one, which is dialled in the
     *                  user's own domain
     * @return true if the domain is that of the logged in user
     */
    public static boolean isSameAsLoggedInUserSipDomain(String sipDomain) {
        if (StringUtils.isEmpty(sipDomain)) {
            return true;
        }
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        String userSipDomain = StringUtils.isEmpty(connectionManager.getSsoUserExtension())
                ? ConnectionUtils.getDeviceSipDomain()
                : connectionManager.getSsoUserSipDomain();
        return sipDomain.equalsIgnoreCase(userSipDomain);
    }

    /**
     * Runs the runnable once, at the next layout pass of the view.
     */
    public static void executeOnGlobalLayout(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                runnable.run();
            }
        });
    }

    /**
     * @return the hardware serial number, or {@link Build#UNKNOWN} ("unknown") if the app may not
     *         read it (from API 26 it needs READ_PHONE_STATE; from API 29 only privileged apps get it)
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    @SuppressWarnings("deprecation")
    public static String getSerial(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return Build.SERIAL;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return Build.UNKNOWN;
        }
        try {
            return Build.getSerial();
        } catch (SecurityException e) {
            CLog.w(TAG, "Not allowed to read the serial number: " + e.getMessage());
            return Build.UNKNOWN;
        }
    }

    /**
     * @return the Android ID of the device
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID() {
        return Settings.Secure.getString(ConnectApplication.getInstance().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the serial number stored at login ({@link ConnectionUtils#storeSerialNumber()}), or
     *         the Android ID when none is stored
     */
    public static String getSerialOrAndroidID() {
        String serial = ConnectApplication.getInstance()
                .getSharedPreferences(ConnectionUtils.DIALER_SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString(ConnectionUtils.SERIAL_NUMBER_KEY, null);
        return StringUtils.isEmpty(serial) ? getAndroidID() : serial;
    }

    /**
     * @param dimenRes a dimension resource holding a float, e.g.
     *                 {@code <item name="x" format="float" type="dimen">0.5</item>}
     * @return its value
     */
    public static float getFloatResourceValue(Context context, @DimenRes int dimenRes) {
        TypedValue value = new TypedValue();
        context.getResources().getValue(dimenRes, value, true);
        return value.getFloat();
    }

    /**
     * @return the Google Play services status, {@link com.google.android.gms.common.ConnectionResult#SUCCESS}
     *         if they can be used
     */
    public static int playServicesAvailability() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ConnectApplication.getInstance());
    }

    /**
     * The time of day of a call in the user's format, e.g. "2:07 PM". It is the same for calls of
     * any day, so {@code now} is not needed; {@link #getDateString(Date, Date)} adds the day.
     *
     * @param date the time of the call
     * @param now  the current time
     * @return the time of day
     */
    public static String getTimeString(Date date, Date now) {
        return DateUtils.formatDateTime(ConnectApplication.getInstance(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The day of a call, e.g. "Mar 5", with the year only when it is not the current one.
     *
     * @param date the time of the call
     * @param now  the current time
     * @return the day, or null for a call of the current day
     */
    public static String getDateString(Date date, Date now) {
        Calendar callDay = Calendar.getInstance();
        callDay.setTime(date);
        Calendar today = Calendar.getInstance();
        today.setTime(now);
        boolean sameYear = callDay.get(Calendar.YEAR) == today.get(Calendar.YEAR);
        if (sameYear && callDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return null;
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                | (sameYear ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR);
        return DateUtils.formatDateTime(ConnectApplication.getInstance(), date.getTime(), flags);
    }

    /**
     * @param type a communication option type, e.g. {@link CommunicationOptionType#MOBILE}
     * @return its label, e.g. "Mobile"; a type that is not known is returned as it is
     */
    public static String getCommunicationOptionTypeString(String type) {
        String label = COMMUNICATION_OPTION_TYPE_LABELS.get(type);
        return label != null ? label : type;
    }
}
