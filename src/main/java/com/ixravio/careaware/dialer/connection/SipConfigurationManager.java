/*
 * Holds SIP settings read once from a JSON file named sip_config.json and turns each string field
 * into the typed value the dialer asks for. When the file, a field or its number is missing or
 * unreadable, each getter falls back to a fixed default or returns null. getInstance builds one
 * shared instance lazily, which loads the file. reset drops that instance so the next getInstance
 * reads the file again. updateSipConfigFile first merges key/value pairs into a process-wide
 * static map, then rebuilds the held config from it, so every later getter call sees the merged
 * values.
 */
package com.ixravio.careaware.dialer.connection;

import android.content.Context;

import com.ixravio.careaware.dialer.model.CustomVoiceConfiguration;
import com.ixravio.careaware.dialer.model.SIPConfigFileInfo;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.ConnectCheckpointHelper;
import com.ixravio.careaware.dialer.utils.FileUtils;
import com.ixravio.careaware.dialer.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * The SipConfigurationManager is responsible for tracking and storing SIP Configuration Properties
 */

public final class SipConfigurationManager {

    private static final String TAG = SipConfigurationManager.class.getSimpleName();

    /**
     * Default settings
     */
    private static final int DEFAULT_MIN_REG_INTERVAL_SEC = 5;
    private static final int DEFAULT_AUDIO_DSCP = 46;
    /**
     * getTransportType maps the text "TCP" to this same value, "UDP" to 2 and "TLS" to 4, matching
     * case-insensitively.
     */
    private static final int DEFAULT_TRANSPORT_TYPE = 3;  //TCP
    private static final int DEFAULT_SIP_QOS_SETTING = 24 ;
    private static final int DEFAULT_MIN_RTP_PORT = 54500;
    private static final int DEFAULT_MAX_RTP_PORT = 54600;
    private static final int DEFAULT_MIN_SIP_PORT = 55060;
    private static final int DEFAULT_MAX_SIP_PORT = 55100;
    /**
     * Static, so it is shared by every instance and survives reset(). Entries are only ever added
     * with putAll, so a later key overwrites an earlier one and nothing is removed. Being a
     * ConcurrentHashMap, it rejects null keys and values, and putAll throws NullPointerException
     * if the incoming map holds one.
     */
    private  static final Map<String, String> VOICE_CONFIGURATIONS = new ConcurrentHashMap<>();

    /**
     * Read and written only inside the synchronized static methods getInstance and reset.
     */
    private static SipConfigurationManager instance = null;

    /**
     * Null when the file had no contents or failed to parse. updateSipConfigFile replaces the
     * whole object rather than changing fields in place.
     */
    private SIPConfigFileInfo sipConfigFileInfo;



    private SipConfigurationManager(Context context){

        // The file is read only here, so edits to it after construction are not seen until reset()
        // and a new getInstance call.
        sipConfigFileInfo = loadSipConfigInfo(context);

    }

    /**
     * @param context
     * @return SipConfigurationManager
     */
    public static synchronized SipConfigurationManager getInstance(Context context) {


        // Only the context passed on the first call after construction or reset is used; contexts
        // passed on later calls are ignored.
        if (instance == null) {

            instance = new SipConfigurationManager(context);

        }

        return instance;

    }

    /**
     * To reset the instance of the SipConfigurationManager
     */
    public static synchronized void reset() {

        // The next getInstance reloads from the file. Values merged into the old instance's config
        // by updateSipConfigFile are dropped, though VOICE_CONFIGURATIONS still holds them.
        instance =null;

    }

    /**
     * @return The minimum time to wait between sending REGISTER requests
     * in seconds
     */
    public int getMinRegIntervalSec() {

        String minRegIntervalSecString = null;

        int minRegIntervalSec = DEFAULT_MIN_REG_INTERVAL_SEC;

        // The value is trimmed before parsing, so " 30 " gives 30. "30s" throws, and the default
        // of 5 survives because the assignment below never runs. No range check is made, so "-1"
        // is returned as -1.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMinRegIntervalSec())) {
            try {
                minRegIntervalSecString = sipConfigFileInfo.getMinRegIntervalSec().trim();
                minRegIntervalSec = Integer.parseInt(minRegIntervalSecString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for minRegIntervalSec value. "
                                + minRegIntervalSecString + " Setting minRegIntervalSecString to default value " + minRegIntervalSec);
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for minRTPPort. Setting MinRTPPort to default value " + minRegIntervalSec);
        }

        CLog.d(TAG, "Setting minRegIntervalSec value to " + minRegIntervalSec);

        return minRegIntervalSec;
    }

    /**
     * @return The audio DSCP (Differentiated Services Code Point) value
     */
    public int getAudioDSCP() {

        String audioDSCPString = null;

        int audioDSCPValue = DEFAULT_AUDIO_DSCP;

        // Same pattern as getMinRegIntervalSec. Here trim is applied inside the parseInt call, so
        // the logged string on failure is the untrimmed text.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getAudioDSCP())) {
            try {
                audioDSCPString=sipConfigFileInfo.getAudioDSCP();
                audioDSCPValue = Integer.parseInt(audioDSCPString.trim());
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for audioDSP value. "
                        + audioDSCPString + " Setting audioDSCP to default value " + audioDSCPValue);
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for audioDSCPValue. Setting audioDSCP to default value " + audioDSCPValue);
        }

        CLog.d(TAG, "Setting audioDSCPValue to " + audioDSCPValue);

        return audioDSCPValue;
    }

    /**
     * @return The SIP transport type used
     */
    public int getTransportType(){

        String transportType;

        int sipTransportType = DEFAULT_TRANSPORT_TYPE;

        // A non-empty but unrecognised value, e.g. "SCTP", matches none of the branches and keeps
        // the default of 3 without reaching the debug log in the else branch.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getTransportType())) {

            transportType=sipConfigFileInfo.getTransportType().trim();

            if ("TCP".equalsIgnoreCase(transportType)) {

                sipTransportType = DEFAULT_TRANSPORT_TYPE;

            } else if ("UDP".equalsIgnoreCase(transportType)) {

                sipTransportType = 2;

            } else if ("TLS".equalsIgnoreCase(transportType)) {

                sipTransportType = 4;

            }

        }else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for transportType. Setting transportType to default value " + sipTransportType);
        }

        CLog.d(TAG,"Setting sipTransportType to " + sipTransportType);

        return sipTransportType;
    }

    /**
     * @return The SIP quality of service setting
     */
    public int getQOSSetting(){

        String sipQOSSettingsString = null;

        int sipQosSettingValue = DEFAULT_SIP_QOS_SETTING;

        // Parsed as a plain integer, with the same trim-then-parse fallback as the other numeric
        // getters.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getSipQOSSettings())) {
            try {
                sipQOSSettingsString = sipConfigFileInfo.getSipQOSSettings().trim();
                sipQosSettingValue = Integer.parseInt(sipQOSSettingsString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for sipQOSSettings value. "
                        + sipQOSSettingsString + " Setting sipQOSSettings to default value " + sipQosSettingValue);
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for sipQOSSettings. Setting sipQOSSettings to default value " + sipQosSettingValue);
        }

        CLog.d(TAG, "Setting QOS value to " + sipQosSettingValue);

        return sipQosSettingValue;
    }

    public int getMinRTPPort(){

        String minRTPPortString = null;

        int minRTPPort = DEFAULT_MIN_RTP_PORT;

        // Each port getter parses only its own field. Nothing here compares the minimum with the
        // maximum, so the pair is returned exactly as configured.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMinRTPPort())) {
            try {
                minRTPPortString=sipConfigFileInfo.getMinRTPPort().trim();
                minRTPPort = Integer.parseInt(minRTPPortString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for minRTPPort value. "
                        + minRTPPort + " Setting MinRTPPort to default value " + minRTPPort);
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for minRTPPort. Setting MinRTPPort to default value " + minRTPPort);

        }

        CLog.d(TAG, "Setting minRTPPort value to " + minRTPPort);

        return minRTPPort;
    }

    public int getMaxRTPPort(){

        String maxRTPPortString = null;

        int maxRTPPort = DEFAULT_MAX_RTP_PORT;

        // On a parse failure the default of 54600 is kept, as with the other port getters.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMaxRTPPort())) {
            try {
                maxRTPPortString = sipConfigFileInfo.getMaxRTPPort().trim();
                maxRTPPort = Integer.parseInt(maxRTPPortString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for MaxSipPort value. "
                        + maxRTPPort + " Setting MaxRTPPort to default value " + maxRTPPort);
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for maxRTPPort. Setting MaxRTPPort to default value " + maxRTPPort);

        }

        CLog.d(TAG, "Setting maxRTPPort value to " + maxRTPPort);

        return maxRTPPort;
    }

    public int getMinSipPort() {

        String minSipPortString = null;

        int minSipPort=DEFAULT_MIN_SIP_PORT;

        // Trimmed and parsed like the RTP ports, with a default of 55060.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMinSipPort())) {
            try {
                minSipPortString=sipConfigFileInfo.getMinSipPort().trim();
                minSipPort = Integer.parseInt(minSipPortString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for minSipPort value. "
                        + minSipPort + " Setting minSipPort to default value " + minSipPort );
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for minSipPort. Setting minSipPort to default value " + minSipPort);
        }

        CLog.d(TAG, "Setting minSipPort value to " + minSipPort);

        return minSipPort;
    }

    public int getMaxSipPort() {

        String maxSipPortString = null;

        int maxSipPort = DEFAULT_MAX_SIP_PORT;

        // Trimmed and parsed like the RTP ports, with a default of 55100.
        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMaxSipPort())) {
            try {
                maxSipPortString = sipConfigFileInfo.getMaxSipPort().trim();
                maxSipPort = Integer.parseInt(maxSipPortString);
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for maxSipPort value. "
                        + maxSipPort + " Setting maxSipPort to default value " + maxSipPort );
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for maxSipPort. Setting maxSipPort to default value " + maxSipPort);
        }

        CLog.d(TAG, "Setting maxSipPort value to " + maxSipPort);

        return maxSipPort;
    }

    /**
     * Returns null rather than a default when the setting is absent or not an integer, so the
     * caller can tell that nothing was configured. The same micGainSetting field also drives
     * getMicGainCompressionValue.
     */
    public Integer getMicGainDecibelValue() {

        Integer micGainDecibelValue = null;

        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMicGainSetting())) {

            String micGainSettingString = sipConfigFileInfo.getMicGainSetting().trim();
            try {
                // Worked example: "2" parses to 2 and maps to -15 dB. "4" or anything higher maps
                // to 0 dB.
                micGainDecibelValue = getDecibelValue(Integer.parseInt(micGainSettingString));
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for micGainSetting value. "
                        + micGainSettingString + " Using Counterpath's default value");
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for micGainSetting. Using Counterpath's default value");
        }

        CLog.d(TAG, "Setting micGainSetting value to " + micGainDecibelValue);

        return micGainDecibelValue;
    }

    /*
    Returns 3 when the gain mode is "fixed", otherwise null
     */
    public Integer getMicGainMode() {

        Integer micGainMode = null;

        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMicGainMode())) {

            // Trimmed and lower-cased with Locale.ROOT, so " Fixed " matches. Any other non-empty
            // value, such as "auto", leaves null and skips the else-branch log.
            if ("fixed".equals(sipConfigFileInfo.getMicGainMode().trim().toLowerCase(Locale.ROOT))) {

                micGainMode = 3;
            }

        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for micGainMode. Using Counterpath's default value");
        }

        CLog.d(TAG, "Setting micGainMode value to " + micGainMode);

        return micGainMode;
    }

    /*
    Returns 3 when the gain mode is "fixed", otherwise null
     */
    public Integer getSpeakerGainMode() {

        Integer speakerGainMode = null;

        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getSpeakerGainMode())) {

            // Matched the same way as the mic gain mode, so only "fixed" in any case and with any
            // surrounding spaces yields 3.
            if ("fixed".equals(sipConfigFileInfo.getSpeakerGainMode().trim().toLowerCase(Locale.ROOT))) {

                speakerGainMode = 3;
            }

        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for speakerGainMode. Using Counterpath's default value");
        }

        CLog.d(TAG, "Setting speakerGainMode to " + speakerGainMode);

        return speakerGainMode;
    }

    /**
     * Passes the Boolean straight through, so null means the field was absent or no config is
     * held.
     */
    public Boolean getHardwareEchoCancellationEnabled() {

        Boolean hardwareEchoCancellationEnabled = null;

        if (sipConfigFileInfo != null){
            hardwareEchoCancellationEnabled = sipConfigFileInfo.getHardwareEchoCancellationEnabled();
        }
        return hardwareEchoCancellationEnabled;
    }

    /**
     * Same pass-through as the echo cancellation flag: null unless the held config carries a
     * value.
     */
    public Boolean getHardwareNoiseSuppressionEnabled() {

        Boolean hardwareNoiseSuppressionEnabled = null;

        if (sipConfigFileInfo != null) {
            hardwareNoiseSuppressionEnabled = sipConfigFileInfo.getHardwareNoiseSuppressionEnabled();
        }
        return hardwareNoiseSuppressionEnabled;
    }

    public Integer getMicGainCompressionValue() {

        Integer micGainCompressionValue = null;

        if (sipConfigFileInfo != null && !StringUtils.isEmpty(sipConfigFileInfo.getMicGainSetting())) {

            String micGainSettingString = sipConfigFileInfo.getMicGainSetting().trim();
            try {
                // Worked example: a setting of 3 gives compression 1, 4 gives 5, and 5 or more
                // gives 10.
                micGainCompressionValue = getCompressionValue(Integer.parseInt(micGainSettingString));
            } catch (NumberFormatException e) {
                CLog.e(TAG, "Invalid number format in sip config file for micGainSetting value. "
                        + micGainSettingString + " Using Counterpath's default value");
            }
        } else {
            CLog.d(TAG, "SipConfigFile is not present or it doesn't have the field for micGainSetting. Using Counterpath's default value");
        }


        CLog.d(TAG, "Setting micGainCompression value to " + micGainCompressionValue);

        return micGainCompressionValue;
    }

    /**
     * Loads the SIP configuration json from a file
     *
     * @param context Context used to open the SIP config file.
     * @return the SIPConfigFileInfo object containing the loaded data or null if there wasn't any data.
     */
    public static SIPConfigFileInfo loadSipConfigInfo(Context context) {
        CLog.d(TAG, "Loading sip_config.json");
        SIPConfigFileInfo sipConfigFileInfo = null;
        // A null result leaves sipConfigFileInfo null, which every getter treats as "use
        // defaults".
        String sipConfigString = FileUtils.loadContentsFromFile(context, "sip_config.json", false);
        if (sipConfigString != null) {
            try {
                // Only JsonSyntaxException is handled here. In that case the method returns null,
                // just as for a missing file.
                sipConfigFileInfo = new Gson().fromJson(sipConfigString, SIPConfigFileInfo.class);
            } catch (JsonSyntaxException e) {

                CLog.e(TAG, "A SIP configuration file was found but wasn't able to be parsed. Default SIP parameters will be used.", e);
            }
        }
        CLog.d(TAG, "Finished loading sip_config.json");
        return sipConfigFileInfo;
    }

    /**
     * Returns a JsonElement representing the SIP config file information
     *
     * @return A JsonElement representing the SIP config file information
     */
    public JsonElement getSipConfigJson() {

        JsonElement sipConfigJson = null;

        if (sipConfigFileInfo != null){

            // Serialises the object currently held, so after updateSipConfigFile the tree includes
            // the merged values.
            sipConfigJson = new Gson().toJsonTree(sipConfigFileInfo);
        }

        if (sipConfigJson == null) {

            CLog.i(TAG, "SIP config json not set since SIP config file is not present.");

        }

        return sipConfigJson;
    }

    public static synchronized String getVoiceConfiguration(String key, String defaultValue){

        // Returns defaultValue only when the key is absent. updateSipConfigFile passes "" as the
        // default, which the getters then run through StringUtils.isEmpty before parsing.
        return VOICE_CONFIGURATIONS.containsKey(key) ? VOICE_CONFIGURATIONS.get(key) : defaultValue;

    }

    /**
     * Merges into the static map rather than replacing it, so keys from earlier calls remain
     * unless overwritten. The checkpoint is logged only when the incoming map is non-null, but the
     * info log runs for any non-null configuration.
     */
    private static void setCustomVoiceConfigs(CustomVoiceConfiguration customVoiceConfiguration){

        if (null != customVoiceConfiguration){

            Map<String, String> voiceConfigs = customVoiceConfiguration.getVoiceConfigurations();

            if (null != voiceConfigs){

                VOICE_CONFIGURATIONS.putAll(voiceConfigs);

                ConnectCheckpointHelper.logCustomVoiceICommandCheckpoint(voiceConfigs);
            }

            CLog.i(TAG,"Custom Voice Configurations list from the iCommand: " + VOICE_CONFIGURATIONS);
        }
    }

    public void updateSipConfigFile(CustomVoiceConfiguration customVoiceConfiguration) {

        // The merge must run first so that the getVoiceConfiguration lookups in both branches
        // below see the new entries.
        setCustomVoiceConfigs(customVoiceConfiguration);

        if (sipConfigFileInfo != null) {

            // A field already present in the held config wins; the map only fills fields that are
            // null. Example: the file has transportType "UDP" and the map has "TLS", so UDP stays.
            // The file lacks minRTPPort and the map has "50000", so 50000 is used. The boolean
            // flags are set by Boolean.parseBoolean, so any non-empty text other than "true", in
            // any case, becomes false, and an absent key stays null.
            sipConfigFileInfo = new SIPConfigFileInfo.Builder()
                    .setTransportType(sipConfigFileInfo.getTransportType() != null ? sipConfigFileInfo.getTransportType() : getVoiceConfiguration("transportType", ""))
                    .setSipQOSSettings(sipConfigFileInfo.getSipQOSSettings() != null ? sipConfigFileInfo.getSipQOSSettings() : getVoiceConfiguration("sipQOSSettings", ""))
                    .setAudioDSCP(sipConfigFileInfo.getAudioDSCP() != null ? sipConfigFileInfo.getAudioDSCP() : getVoiceConfiguration("audioDSCP", ""))
                    .setMinRegIntervalSec(sipConfigFileInfo.getMinRegIntervalSec() != null ? sipConfigFileInfo.getMinRegIntervalSec() : getVoiceConfiguration("minRegIntervalSec", ""))
                    .setMinRTPPort(sipConfigFileInfo.getMinRTPPort() != null ? sipConfigFileInfo.getMinRTPPort() : getVoiceConfiguration("minRTPPort", ""))
                    .setMaxRTPPort(sipConfigFileInfo.getMaxRTPPort() != null ? sipConfigFileInfo.getMaxRTPPort() : getVoiceConfiguration("maxRTPPort", ""))
                    .setMinSipPort(sipConfigFileInfo.getMinSipPort() != null ? sipConfigFileInfo.getMinSipPort() : getVoiceConfiguration("minSipPort", ""))
                    .setMaxSipPort(sipConfigFileInfo.getMaxSipPort() != null ? sipConfigFileInfo.getMaxSipPort() : getVoiceConfiguration("maxSipPort", ""))
                    .setMicGainSetting(sipConfigFileInfo.getMicGainSetting() != null ? sipConfigFileInfo.getMicGainSetting() : getVoiceConfiguration("micGainSetting", ""))
                    .setMicGainMode(sipConfigFileInfo.getMicGainMode() != null ? sipConfigFileInfo.getMicGainMode() : getVoiceConfiguration("micGainMode", ""))
                    .setSpeakerGainMode(sipConfigFileInfo.getSpeakerGainMode() != null ? sipConfigFileInfo.getSpeakerGainMode() : getVoiceConfiguration("speakerGainMode", ""))
                    .setHardwareEchoCancellationEnabled(sipConfigFileInfo.getHardwareEchoCancellationEnabled() != null
                            ? sipConfigFileInfo.getHardwareEchoCancellationEnabled() : StringUtils.isEmpty(getVoiceConfiguration("hardwareEchoCancellationEnabled", "")) ? null : Boolean.parseBoolean(getVoiceConfiguration("hardwareEchoCancellationEnabled", "")))
                    .setHardwareNoiseSuppressionEnabled(sipConfigFileInfo.getHardwareNoiseSuppressionEnabled() != null
                            ? sipConfigFileInfo.getHardwareNoiseSuppressionEnabled() : StringUtils.isEmpty(getVoiceConfiguration("hardwareNoiseSuppressionEnabled", "")) ? null : Boolean.parseBoolean(getVoiceConfiguration("hardwareNoiseSuppressionEnabled", "")))
                    .build();

        } else {

            // With no file loaded, every field comes from the map. A missing string key becomes ""
            // and a missing boolean key becomes null, so the getters fall back to their defaults
            // for those fields.
            sipConfigFileInfo = new SIPConfigFileInfo.Builder()
                    .setTransportType(getVoiceConfiguration("transportType", ""))
                    .setSipQOSSettings(getVoiceConfiguration("sipQOSSettings", ""))
                    .setAudioDSCP(getVoiceConfiguration("audioDSCP", ""))
                    .setMinRegIntervalSec(getVoiceConfiguration("minRegIntervalSec", ""))
                    .setMinRTPPort(getVoiceConfiguration("minRTPPort", ""))
                    .setMaxRTPPort(getVoiceConfiguration("maxRTPPort", ""))
                    .setMinSipPort(getVoiceConfiguration("minSipPort", ""))
                    .setMaxSipPort(getVoiceConfiguration("maxSipPort", ""))
                    .setMicGainSetting(getVoiceConfiguration("micGainSetting", ""))
                    .setMicGainMode(getVoiceConfiguration("micGainMode", ""))
                    .setSpeakerGainMode(getVoiceConfiguration("speakerGainMode", ""))
                    .setHardwareEchoCancellationEnabled(StringUtils.isEmpty(getVoiceConfiguration("hardwareEchoCancellationEnabled", "")) ? null : Boolean.parseBoolean(getVoiceConfiguration("hardwareEchoCancellationEnabled", "")))
                    .setHardwareNoiseSuppressionEnabled(StringUtils.isEmpty(getVoiceConfiguration("hardwareNoiseSuppressionEnabled", "")) ? null : Boolean.parseBoolean(getVoiceConfiguration("hardwareNoiseSuppressionEnabled", "")))
                    .build();
        }
    }

    /**
     * Only inputs below 5 change the result; any setting of 5 or more keeps the starting value of
     * 10.
     */
    private int getCompressionValue(int micGainSetting) {

        int micGainCompressionValue = 10;

        if (micGainSetting < 4) {
            micGainCompressionValue = 1;
        } else if (micGainSetting < 5) {
            micGainCompressionValue = 5;
        }

        return micGainCompressionValue;
    }

    /*
    Maps the mic gain setting value to a decibel value
     */
    private int getDecibelValue(int micGainSetting) {

        // Worked mapping: 1 or less (including negatives) gives -31, 2 gives -15, 3 gives -3, and
        // 4 or more keeps 0.
        int micGainDecibelValue = 0;

        if (micGainSetting <= 1) {

            micGainDecibelValue = -31;

        } else if (micGainSetting <= 2) {

            micGainDecibelValue = -15;

        } else if (micGainSetting < 4) {

            micGainDecibelValue = -3;
        }

        return micGainDecibelValue;
    }
}
