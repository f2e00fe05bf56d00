// Stand-in for ACRA's LogCatCollector (no served ACRA has collectLogCat()): reads the device's logcat.
package org.acra.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Collects the lines of the device's log. */
public final class LogCatCollector {

    private LogCatCollector() {}

    /**
     * @return the lines of {@code logcat -d}; empty where there is no logcat or it cannot be read
     */
    public static Collection<String> collectLogCat() {
        List<String> lines = new ArrayList<>();
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            lines.clear();
        }
        return lines;
    }
}
