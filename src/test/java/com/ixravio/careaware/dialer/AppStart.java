/*
 * Starts the app once under Robolectric and reports what its first screen shows. main runs the
 * single Screen.start method through JUnitCore, so the runner named on Screen builds the sandbox
 * and the App subclass named in its @Config. App serves the example config with the local server's
 * base URL put in place of the fixed one. start opens ConnectMainActivity with a launcher intent
 * and waits for the login to end. It then prints the toolbar and either the error page fields or
 * the rows of both lists, and draws the window into a PNG file.
 */
package com.ixravio.careaware.dialer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixravio.careaware.dialer.activity.ConnectMainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command (not a test): starts the stand-in server on loopback, the app with the example
 * config.json (stubs/server/config.json, its port replaced by the server's), the provisioned device
 * identity and the granted permissions, then ConnectMainActivity as the launcher does; runs the
 * main looper until the login has ended, prints what the screen shows and saves the window as
 * target/app-start.png.
 *
 * <pre>mvn -q -B test-compile exec:java -Dexec.mainClass=com.ixravio.careaware.dialer.AppStart -Dexec.classpathScope=test</pre>
 */
public final class AppStart {

    /**
     * Relative paths resolve against the working directory, so the command must run from the
     * project root or reading the config throws.
     */
    private static final String EXAMPLE_CONFIG = "stubs/server/config.json";
    /**
     * The exact text replaced in the example config; if the config's address is written any other
     * way, replace finds nothing and the app keeps the configured address.
     */
    private static final String EXAMPLE_BASE_URL = "http://127.0.0.1:8080/";
    /**
     * FileOutputStream does not create the target folder, so a missing folder throws IOException
     * and fails the start.
     */
    private static final String PICTURE = "target/app-start.png";

    private AppStart() {
    }

    public static void main(String[] args) {
        // As the build's surefire configuration runs Robolectric.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Test failures are collected in the Result rather than thrown, so they are printed below
        // and only decide the exit code.
        Result result = new JUnitCore().run(Request.method(Screen.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.out.println("The start failed: " + failure.getTrace());
        }
        // The server's and the app's threads would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app with the example config.json pointing at the stand-in server. */
    public static class App extends TestConnectApplication {
        @Override
        protected String config() {
            try {
                // The whole file is read as UTF-8, and String.replace swaps every occurrence of
                // the base URL, not just the first.
                String example = new String(Files.readAllBytes(Paths.get(EXAMPLE_CONFIG)), StandardCharsets.UTF_8);
                return example.replace(EXAMPLE_BASE_URL, server().getBaseUrl());
            } catch (IOException e) {
                // Wrapped unchecked because config() declares no checked exception; a missing file
                // then fails the app's startup.
                throw new IllegalStateException(e);
            }
        }
    }

    /** Run by main through JUnitCore, so that Robolectric's sandbox runs the app. */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = App.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Screen {

        @Test
        public void start() throws IOException {
            System.out.println("Stand-in server on " + TestConnectApplication.server().getBaseUrl());
            // The same action and category the launcher sends, so the activity takes its normal
            // launch path.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), ConnectMainActivity.class);
            // setup() drives the activity through create, start, resume and becoming visible
            // before it is returned.
            ConnectMainActivity activity = Robolectric.buildActivity(ConnectMainActivity.class, launch).setup().get();
            // Everything printed below reflects the screen after the login has ended, not its
            // first frame.
            TestConnectApplication.awaitLogin();

            // text casts and dereferences directly, so if any of these views is absent the run
            // fails with a NullPointerException.
            System.out.println("Toolbar: " + text(activity, R.id.toolbar_device_user_name) + " | "
                    + text(activity, R.id.toolbar_extension) + " | " + text(activity, R.id.toolbar_location));
            // Only the error page has an error_code view, so its presence chooses which page is
            // described.
            if (activity.findViewById(R.id.error_code) != null) {
                System.out.println("Error page");
                System.out.println("  title:   " + text(activity, R.id.error_title));
                System.out.println("  message: " + text(activity, R.id.error_message));
                System.out.println("  code:    " + text(activity, R.id.error_code));
            } else {
                View decor = activity.getWindow().getDecorView();
                System.out.println("Main page");
                System.out.println("  Speed dial");
                // find may return null when no such list is on screen; printRows prints "(none)"
                // for that.
                printRows(TestConnectApplication.find(decor, RecyclerView.class));
                System.out.println("  Call history");
                printRows(TestConnectApplication.find(decor, ListView.class));
            }

            // Fetched again because the earlier decor exists only inside the else branch.
            View decor = activity.getWindow().getDecorView();
            // Needs a laid-out window: a width or height of 0 makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // Screen's native graphics mode makes this draw real pixels into the bitmap.
            decor.draw(new Canvas(bitmap));
            File picture = new File(PICTURE);
            try (OutputStream out = new FileOutputStream(picture)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window (" + decor.getWidth() + "x" + decor.getHeight() + ") saved as " + picture.getPath());
        }

        private static String text(ConnectMainActivity activity, int id) {
            // Throws ClassCastException if the id belongs to a view that is not a TextView.
            return ((TextView) activity.findViewById(id)).getText().toString();
        }

        /** Each row's texts, joined. */
        private static void printRows(ViewGroup list) {
            // For these adapter-backed lists the children are only the rows currently laid out,
            // not every item of the adapter.
            if (list == null || list.getChildCount() == 0) {
                System.out.println("    (none)");
                return;
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                appendTexts(list.getChildAt(i), row);
                System.out.println("    " + row);
            }
        }

        /**
         * Depth first, so texts join in layout order, for example "Ward 4 | 4101". Only visible
         * TextViews are added, though an invisible ViewGroup is still searched, and its visible
         * TextViews are added too.
         */
        private static void appendTexts(View view, StringBuilder row) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                row.append(row.length() > 0 ? " | " : "").append(((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    appendTexts(((ViewGroup) view).getChildAt(i), row);
                }
            }
        }
    }
}
