package com.ixravio.careaware.connect.log;

import java.io.File;

/**
 * Decides when the active log file is full, names the next one and removes old ones.
 */
public interface RollingPolicy {

    /**
     * @param activeFile the file currently written to
     * @param bytes      the bytes about to be written
     * @return true if the bytes should go to a new file
     */
    boolean shouldTriggerRollover(File activeFile, byte[] bytes);

    /**
     * Starts a new active file and removes the files beyond the limit.
     *
     * @throws RolloverException if the rollover fails
     */
    void rollover() throws RolloverException;

    /**
     * @return the path of the file to write to
     */
    String getActiveFileName();

    /**
     * Removes the oldest files beyond the limit.
     */
    void purgeOldFiles();

    /**
     * @return the newest log file, or null if there is none
     */
    File getLatestFile();
}
