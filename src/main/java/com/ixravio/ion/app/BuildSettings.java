package com.ixravio.ion.app;

import android.content.Context;

import com.ixravio.ion.gson.IonModel;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to read in the build settings for the application.
 * <br>
 * Expects the assets to contain a json file "buildsettings.json" of this structure:
 * { com.android.app.debug : {attribute:value,...},
 * com.android.app.release : {attribute:value,...}
 * }
 */
public class BuildSettings {
    /**
     * Never null once the constructor returns. An unknown package gets an empty config instead.
     */
    private BuildConfig config;

    /**
     * Initialize Build Settings based on Context. Package name determines the json element
     *
     * @param context used to open the assets and to look up the package name
     */
    public BuildSettings(Context context) {
        InputStream in;
        Gson gson = new Gson();
        try {
            in = context.getAssets().open("buildsettings.json");
        } catch (IOException e) {
            // Without this, the app should be unable to run.  So this should fail immediately.
            throw new RuntimeException("Must provide buildsettings.json.", e);
        }
        // Top-level JSON keys are package names, each mapping to one BuildConfig. Malformed JSON
        // makes Gson throw here; the asset is closed either way.
        Map<String, BuildConfig> configs;
        try {
            configs = GsonInstrumentation.fromJson(gson, new InputStreamReader(in), new TypeToken<Map<String, BuildConfig>>() {
            }.getType());
        } finally {
            IOUtils.closeQuietly(in);
        }
        // Keyed by the running package name, so builds with different application ids read
        // different sections.
        config = configs.get(context.getPackageName());
        if (config == null) {
            config = new BuildConfig(); // so callers don't have to check for null
        }
    }

    /**
     * Returns the region "1" URL for the chosen environment, or null when that environment or
     * region is absent.
     */
    public String getDefaultBaseUrl(boolean isProd) {
        return config.getEnvironments().getDefaultBaseUrl(isProd);
    }

    /**
     * Returns the value for the given attribute, or null if no value is set.
     *
     * @param key attribute you want the value for
     * @return the attribute value, or null
     */
    public String getValue(String key) {
        return config.getValue(key);
    }

    /**
     * Null when the key is absent. Non-numeric text throws NumberFormatException, e.g. "3" gives 3
     * but "3.0" throws.
     */
    public Integer getIntegerValue(String key) {
        String value = getValue(key);
        return (value != null) ? Integer.valueOf(value) : null;
    }

    /**
     * Null when absent. For example "1.5" gives 1.5f, and text that is not a number throws
     * NumberFormatException.
     */
    public Float getFloatValue(String key) {
        String value = getValue(key);
        return (value != null) ? Float.valueOf(value) : null;
    }

    public EnvironmentConfig getEnvironments() {
        return config.getEnvironments();
    }

    /**
     * Each key must equal the BuildConfig field name Gson fills and be added in getValue. A new
     * setting needs the field, the constant and a builder.put.
     */
    public static final String FALLBACK_URL = "fallbackUpdateUrl";
    public static final String ENABLE_DEBUG = "enableDebugSettings";
    public static final String SECURE_WINDOW = "secureWindow";
    public static final String NUMBER_OF_RETRIES = "numberOfRetries";
    public static final String REQUEST_TIMEOUT = "requestTimeout";
    public static final String BACKOFF_MULTIPLIER = "backoffMultiplier";
    public static final String ENABLE_WEBVIEW_ALERTS = "enableWebviewAlerts";

    public static final String SSO_AUTHENTICATION = "useSSOAuthentication";
    public static final String KIOSK_APPLICATION = "isKioskApp";
    public static final String ENABLE_IMPRIVATA = "enableImprivataIntegration";

    public static final String ENABLE_CE_MARKING = "enableCEMarking";

    /**
     * Config specific to build name
     */
    private static class BuildConfig extends IonModel {

        /**
         * Settings are kept as strings. Typed access goes through getIntegerValue and
         * getFloatValue.
         */
        private String fallbackUpdateUrl;

        private String enableDebugSettings;

        private String secureWindow;

        private String numberOfRetries;

        private String requestTimeout;

        private String backoffMultiplier;

        private String enableWebviewAlerts;

        private String useSSOAuthentication;

        private String isKioskApp;

        private String enableImprivataIntegration;

        private String enableCEMarking;

        private EnvironmentConfig environments;

        /**
         * Built on the first getValue call and cached. Later changes to the fields above are not
         * seen.
         */
        private Map<String, String> attributeMap;

        /**
         * Returns the value for the given attribute, or null if no value is set.
         *
         * @param key attribute you want the value for
         * @return the attribute value, or null
         */

        public String getValue(String key) {
            // ImmutableMap rejects null values, hence the check on every field. An unset field is
            // simply left out, so getValue returns null for it.
            if (attributeMap == null) {
                ImmutableMap.Builder builder = ImmutableMap.builder();
                if (fallbackUpdateUrl != null)
                    builder.put(FALLBACK_URL, fallbackUpdateUrl);
                if (enableDebugSettings != null)
                    builder.put(ENABLE_DEBUG, enableDebugSettings);
                if (secureWindow != null)
                    builder.put(SECURE_WINDOW, secureWindow);
                if (numberOfRetries != null)
                    builder.put(NUMBER_OF_RETRIES, numberOfRetries);
                if (requestTimeout != null)
                    builder.put(REQUEST_TIMEOUT, requestTimeout);
                if (backoffMultiplier != null)
                    builder.put(BACKOFF_MULTIPLIER, backoffMultiplier);
                if (enableWebviewAlerts != null)
                    builder.put(ENABLE_WEBVIEW_ALERTS, enableWebviewAlerts);
                if (useSSOAuthentication != null)
                    builder.put(SSO_AUTHENTICATION, useSSOAuthentication);
                if (isKioskApp != null)
                    builder.put(KIOSK_APPLICATION, isKioskApp);
                if (enableImprivataIntegration != null)
                    builder.put(ENABLE_IMPRIVATA, enableImprivataIntegration);
                if (enableCEMarking != null) {
                    builder.put(ENABLE_CE_MARKING, enableCEMarking);
                }

                attributeMap = builder.build();
            }
            //if there is a value for this environment, return it
            return attributeMap.get(key);
        }

        /**
         * Lazy instantiation of EnvironmentConfig, for safety's sake.  If the value is null, the
         * caller gets an instance anyway, rather than having to check for null return value.
         */
        public EnvironmentConfig getEnvironments() {
            if (environments == null) {
                environments = new EnvironmentConfig();
            }
            return environments;
        }
    }

    /**
     * Configuration with info about build environments.
     * Maps region keys to base URLs, separately for the 'nonprod' and 'prod' environments.
     * The default base URL is the one for region "1".
     */
    public static class EnvironmentConfig extends IonModel {

        /**
         * Keys are region strings such as "1". Either map is null when its section is missing from
         * the JSON.
         */
        private Map<String, String> nonprod;
        private Map<String, String> prod;

        public String getRegionUrl(boolean isProd, String region) {
            // Null when the chosen environment map is missing or has no entry for the region.
            if (isProd && prod != null) {
                return prod.get(region);
            } else if (!isProd && nonprod != null) {
                return nonprod.get(region);
            } else {
                return null;
            }
        }

        /**
         * May return null when that environment is not configured.
         */
        public Map<String, String> getEnvironmentUrls(boolean isProd) {
            return isProd ? prod : nonprod;
        }

        public String getDefaultBaseUrl(boolean isProd) {
            return getRegionUrl(isProd, "1");
        }
    }
}
