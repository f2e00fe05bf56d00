/*
 * Base activity that ties screens to the shared request queue, tracks which instance is in the
 * foreground, logs user interaction and manages a splash dialog. Requests sent through addRequest
 * carry a per-instance queueTag, so onPause can cancel them and finish or onDestroy can drop
 * pending failed ones. onStart and onResume store this instance in the static
 * currentIONBaseActivity, and onPause clears it only if it still points here. canPressBack lets
 * back presses through only between onResume and the next onPause or onSaveInstanceState. The
 * checkPermissions flag makes onResume run the permission check once after each onStart.
 */
package com.ixravio.ion.security;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.android.volley.RequestQueue;
import com.ixravio.android.ion.R;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.ExtendableMenu;
import com.ixravio.ion.util.MenuExtensionHandler;
import com.ixravio.ion.util.MenuExtensionManager;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.tracing.Trace;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Activity with some basic helpers for doing ion related activity
 */
public abstract class IonActivity extends AppCompatActivity implements IonRequestContext, TraceFieldInterface {
    private static final String TAG = IonActivity.class.getSimpleName();

    /**
     * This is the concrete subclass's simple name, so log lines identify the actual screen rather
     * than this base class.
     */
    private final String instanceTag = getClass().getSimpleName();

    /**
     * The canonical class name plus a random UUID makes the tag unique per instance, so cancelling
     * by it only affects requests this instance queued.
     */
    private final String queueTag = IonActivity.this.getClass()
            .getCanonicalName() + UUID.randomUUID();
    /**
     * Holds the activity last started or resumed; shared across all instances.
     */
    private static IonActivity currentIONBaseActivity = null;
    /**
     * Set in onResume and cleared in onPause and onSaveInstanceState; onBackPressed ignores
     * presses while it is false.
     */
    protected boolean canPressBack;
    /**
     * Raised in onStart and consumed in onResume, so permissions are checked once per start rather
     * than on every resume.
     */
    private boolean checkPermissions;
    /**
     * Null when no splash is shown; showSplash only creates a dialog while this is null.
     */
    private AppCompatDialog splashScreen;
    protected boolean sSOTracking = true;
    /**
     * When true, enableSecureWindow clears FLAG_SECURE whatever the build setting says.
     */
    protected static boolean allowInsecureWindowCapability;
    /**
     * Null until the first enableSecureWindow call reads the build setting; the value then stays
     * cached for every later instance.
     */
    protected static Boolean secureWindow;
    /**
     * Each activity starts with its own controller; finish and onDestroy call cleanup on whichever
     * controller is set.
     */
    protected DialogController dialogs = new DialogController(this);

    @Override
    public <T, S extends CernRequest<T>> S addRequest(S request) {

        Logger.d(TAG, "Sending request for url: " + request.getUrl());

        // The tag lets onPause cancel this request through cancelAll and lets finish and onDestroy
        // drop it through RequestHelper.
        request.setTag(queueTag);

        RequestQueue queue = IonApplication.getInstance().getQueue();

        // With no queue available the request is still returned but never sent.
        if (queue != null) {
            queue.add(request);
        }
        return request;
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    public static IonActivity getCurrentIONBaseActivity() {
        return currentIONBaseActivity;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        String name;
        try {
            // A fragment without a resource id makes getResourceName throw NotFoundException, so
            // its tag is logged instead.
            name = fragment.getResources().getResourceName(fragment.getId());
        } catch (Resources.NotFoundException e) {
            name = fragment.getTag();
        }
        Logger.d(instanceTag, String.format("Fragment [ID:%s Class:%s] attached to activity", name,
                fragment.getClass().getCanonicalName()));
        super.onAttachFragment(fragment);
    }

    @Override
    public void onBackPressed() {
        Logger.d(instanceTag, "Back Pressed");
        if (canPressBack) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // we only want to log the touch once the user has lifted their finger
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return super.dispatchTouchEvent(event);
        }
        final View decorView = findViewById(android.R.id.content);
        // The set merges touchable and focusable views under the content root, so a view in both
        // lists is logged once. Every one whose bounds contain the lift point is logged, parents
        // included.
        final Set<View> touchedViews = new HashSet<>(decorView.getTouchables());
        touchedViews.addAll(decorView.getFocusables(View.FOCUS_DOWN));
        for (final View view : touchedViews) {
            if (event.getAction() == MotionEvent.ACTION_UP
                    && view != null
                    && isPointInsideView(event.getX(), event.getY(), view)) {
                final CharSequence contentDescription = view.getContentDescription();
                String name = "";
                try {
                    // A view without an id throws here, and its name stays empty in the log.
                    name = view.getResources().getResourceName(view.getId());
                } catch (Resources.NotFoundException e) {
                    // Ignore Exception
                }
                Logger.v(instanceTag, String.format("User Touch - ID:%s Desc:%s Class:%s Touches %s", name,
                        contentDescription != null ? contentDescription.toString() : "",
                        view.getClass().getName(), event.toString()));
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each registered extension handler can add items through an ExtendableMenu wrapper before
        // the default menu creation runs.
        for(MenuExtensionHandler handler : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            handler.onCreateOptionsMenu(this, new ExtendableMenu(menu));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(instanceTag, String.format(Locale.getDefault(), "Options item [ID:%d Title:%s] selected",
                item.getItemId(), item.getTitle()));
        for(MenuExtensionHandler handler : MenuExtensionManager.getInstance().getMenuExtensionHandlers()) {
            // The first handler that reports the item as handled ends dispatch; the default
            // handling runs only if none of them does.
            if(handler.onOptionsItemSelected(this, item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigateUp() {
        Logger.d(instanceTag, "Up Pressed");
        return super.onNavigateUp();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Logger.d(instanceTag, String.format(Locale.getDefault(), "Context item [ID:%d Title:%s] selected",
                item.getItemId(), item.getTitle()));
        return super.onContextItemSelected(item);
    }

    @Override
    public void finish() {
        // Dialogs are cleaned up and this instance's pending failed requests are cancelled before
        // finishing. onDestroy repeats both steps for activities destroyed without finish.
        this.dialogs.cleanup();
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.finish();
    }

    @Override
    protected void onStart() {
        // Reports the start to ApplicationStateMonitor; onStop makes the matching activityStopped
        // call.
        ApplicationStateMonitor.getInstance().activityStarted();
        currentIONBaseActivity = this;
        super.onStart();
        checkPermissions = true;
    }

    /**
     * Forces the overflow menu to be shown even on devices with a permanent menu key
     */
    protected void forceOverflowMenu() {
        try {

            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection sets ViewConfiguration's private sHasPermanentMenuKey to false. If the
            // field is missing or cannot be set, the exception is logged and the menu keeps its
            // default behaviour.
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Logger.i(TAG, "Could not force overflow menu", e);
        }
    }

    @Override
    protected void onDestroy() {
        this.dialogs.cleanup();
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        currentIONBaseActivity = IonActivity.this;
        super.onResume();
        canPressBack = true;
        // only check permissions on resume if it has been the started at least once by OnStart
        if (checkPermissions) {
            checkPermissions = false;
            // Reached only after the superclass resume, so the permission check runs with this
            // activity already in the foreground.
            PermissionActivity.checkPermissions(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        canPressBack = false;
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onPause() {
        RequestQueue queue = IonApplication.getInstance().getQueue();

        if (queue != null) {
            // Cancelling every request carrying this instance's tag keeps their responses from
            // being delivered after the screen leaves the foreground.
            queue.cancelAll(queueTag);
        }

        // A newer activity may already have stored itself, and in that case its reference is kept.
        if (currentIONBaseActivity == IonActivity.this) {

            currentIONBaseActivity = null;
        }

        canPressBack = false;
        super.onPause();
    }

    /**
     * Determine if a touch event happened inside the confines of a child view
     *
     * @param x the X coordinate of the user touch
     * @param y the Y coordinate of the user touch
     * @param view the target view to be checked against the point coordinates
     * @return boolean value indicating if the point is located inside the view
     */
    private static boolean isPointInsideView(float x, float y, View view) {
        // The bounds use the view's screen position, with the left and top edges inclusive and the
        // right and bottom edges exclusive. For example, a view at x 100 with width 50 covers x
        // from 100 up to, but not including, 150.
        int location[] = new int[2];
        view.getLocationOnScreen(location);
        int viewX = location[0];
        int viewY = location[1];

        // point is inside view bounds
        return !(x < viewX || x >= viewX + view.getWidth() ||
                y < viewY || y >= viewY + view.getHeight());
    }

    /**
     * Hides the action bar of the current activity, if there is one.
     */
    protected void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Allows child to override default dialog implementation
     *
     * @return the dialogs
     */
    public DialogController getDialogs() {
        return dialogs;
    }

    /**
     * Allows child to use shared dialog class with other activities
     *
     * @param dialogs the dialogs
     */
    public void setDialogs(DialogController dialogs) {
        this.dialogs = dialogs;
    }

    /**
     * If the system state pertains to the IonApplication secure window setting,
     * removes or adds the FLAG_SECURE to the current Window accordingly
     */
    protected final void enableSecureWindow() {
        if (secureWindow == null) {
            // A missing setting counts as secure. A null value or "true" (any case) gives true,
            // and any other string gives false.
            final String secure = IonApplication.getInstance().getBuildSettings().getValue(BuildSettings.SECURE_WINDOW);
            secureWindow = ((secure == null) || Boolean.parseBoolean(secure));
        }

        // Debug builds, a disabled setting or the static override clear FLAG_SECURE. Otherwise the
        // flag is added, which keeps the window out of screenshots and non-secure displays.
        if (IonApplication.getInstance().isDebugBuild() || !secureWindow || allowInsecureWindowCapability) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public void showSplash() {
        if (splashScreen == null) {
            // Show a full-screen splash
            splashScreen = getDialogs().showFullScreenDialog(new View(this));
            getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
            if (splashScreen.isShowing()) {
                final TypedValue typedValue = new TypedValue();
                // The dialog background comes from the theme's windowBackground when that
                // attribute resolves, and falls back to the splash_screen drawable otherwise.
                if (getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true)) {
                    splashScreen.getWindow().setBackgroundDrawableResource(typedValue.resourceId);
                } else {
                    splashScreen.getWindow().setBackgroundDrawableResource(R.drawable.splash_screen);
                }
            }
        }
    }

    public void hideSplash() {
        if (splashScreen != null && splashScreen.isShowing()) {
            try {
                // If dismiss throws IllegalArgumentException it is logged. The reference is
                // cleared either way, so a later showSplash creates a fresh dialog.
                splashScreen.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.e(TAG, "Exception thrown when dismissing splash screen", e);
            }
            splashScreen = null;
        }
    }

    public boolean getSSOTracking() {
        return sSOTracking;
    }

    @Override
    public void _nr_setTrace(Trace trace) {
        // Stores the trace passed through TraceFieldInterface in the public _nr_trace field.
        try {
            _nr_trace = trace;
        } catch (Exception e) {
            //nothing to do
        }
    }

    @Override
    public Context getIonContext() {
        // The activity itself serves as the context for requests built against this
        // IonRequestContext.
        return this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reported after the superclass stop, pairing with the activityStarted call in onStart.
        ApplicationStateMonitor.getInstance().activityStopped();
    }

    public Trace _nr_trace;
}
