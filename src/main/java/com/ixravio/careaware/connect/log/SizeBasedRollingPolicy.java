/*
 * Decides when the log writer should switch files, and names each file
 * directory/prefix-timestamp.log with a millisecond timestamp. shouldTriggerRollover checks the
 * pending size against the limit. rollover purges old files and then picks a new name, and
 * getActiveFileName lazily creates the first name; these synchronized methods share
 * activeFileName. Purging and getLatestFile list the matching files in the top level of the
 * directory and order them newest first by the digits after the dash.
 */
package com.ixravio.careaware.connect.log;

import android.util.Log;

import com.ixravio.ion.util.Validate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * Manages logging files rollover timing and determines the current active file
 */
public class SizeBasedRollingPolicy implements RollingPolicy {
	
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance; the pattern
     * yields a 15-digit number that fits in a long.
     */
    static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyMMddHHmmssSSS", Locale.US);
        }
    };
    
	private static final String TAG = SizeBasedRollingPolicy.class.getSimpleName();

	private static final Pattern LOG_FILE_PATTERN = Pattern.compile("\\-\\d+"); 

	// Used in the filename of the active log file
	final String filePrefix;
	// Max size of any given log file
	private final long maxFileSize;
	// Max number of historical log files to keep
	final int maxFiles;
	// Directory for log files
	final String directory;

	// current active log file name
    private String activeFileName;
    
	/**
	 * Orders newest first. For app-240101120000000.log and app-240101120500000.log, file2Time is
	 * larger, so compare returns a positive value and the second file sorts ahead of the first.
	 */
	final Comparator<File> comparatorByDate = new Comparator<File>() {
        @Override
		public int compare(File file1, File file2) {
        	final int returnCode;
        	final Matcher matcher1 = LOG_FILE_PATTERN.matcher(file1.getName());
            final Matcher matcher2 = LOG_FILE_PATTERN.matcher(file2.getName());
            if(matcher1.find() && matcher2.find()){
                long file1Time = Long.valueOf(matcher1.group().substring(1));
                long file2Time = Long.valueOf(matcher2.group().substring(1));
                returnCode = Long.valueOf(file2Time).compareTo(file1Time);
            } else if (matcher1.find()) {
                returnCode = -1;
            } else if (matcher2.find()) {
                returnCode = 1;
            } else {
                returnCode = 0;
            }
            return returnCode;
        }
    };

	/**
	 * 
	 * @param directory directory for log files
	 * @param filePrefix Prefix to be used in the active file name
	 * @param maxFileSize Limit on the size of .log files
	 * @param maxFiles Limit on the total number of on disk log files
	 */
	public SizeBasedRollingPolicy(
			String directory, 
			String filePrefix, 
			long maxFileSize, 
			int maxFiles) {
		
		Validate.notNullOrBlank(directory, "directory");
		Validate.notNullOrBlank(filePrefix, "filePrefix");
		Validate.isPositive(maxFileSize, "maxFileSize");
		Validate.isPositive(maxFiles, "maxFiles");

		this.maxFileSize = maxFileSize;
		this.maxFiles = maxFiles;
		this.directory = directory;
		this.filePrefix = filePrefix;
	}

	@Override
    public boolean shouldTriggerRollover(File activeFile, byte[] bytes) {
		
		Validate.notNull(activeFile, "activeFile");
		Validate.notNull(bytes, "bytes");
		
        // Uses >= so that reaching the limit exactly triggers a rollover: with maxFileSize 1000, a
        // 990-byte file and a 10-byte write give 1000 and roll over.
        return activeFile.length() + bytes.length >= maxFileSize;
    }

    @Override
    synchronized public void rollover() throws RolloverException {
        // Purging runs before a new name is chosen, so the kept count does not include the file
        // about to be started.
        purgeOldFiles();
        activeFileName = generateFilename();
    }

    @Override
    synchronized public String getActiveFileName() {
       if(activeFileName == null){
           activeFileName = generateFilename();
       }
       
       return activeFileName;
    }
    
    String generateFilename() {
        return this.directory + File.separator + this.filePrefix + "-" + DATE_FORMAT.get().format(new Date())+ ".log";
    }
    
    @Override
    synchronized public void purgeOldFiles(){
        final File dir = new File(this.directory);
        if(dir.exists()){
            // Pattern.quote makes regex characters in the prefix literal, so only files named
            // prefix-digits.log can be deleted; other files in the directory are left alone.
            final String regexPattern = Pattern.quote(this.filePrefix) + "-"+"\\d+\\.log";
            final List<File> files = lookupNewestFiles(dir,regexPattern,this.maxFiles);
            final File[] allFiles = dir.listFiles();
            if(allFiles == null || allFiles.length == 0){
                return;
            }

            for(File file : allFiles){
                // A matching file is deleted unless it is in the kept list; deleteQuietly does not
                // throw, so a file that cannot be removed is tried again on the next purge.
                if(!files.contains(file) && file.getName().matches(regexPattern)){
                    Log.d(TAG,"Deleting file: " + file.getName());
                    FileUtils.deleteQuietly(file);
                }
            }
        }
    }

	@Override
	public File getLatestFile() {
        final File dir = new File(this.directory);
        if(dir.exists()){
            String regexPattern = Pattern.quote(this.filePrefix) + "-"+"\\d+\\.log";
            List<File> logFiles =  (List<File>) FileUtils.listFiles(dir,
                    new RegexFileFilter(regexPattern), FalseFileFilter.INSTANCE);

            if (logFiles.size() > 0) {
                Collections.sort(logFiles, comparatorByDate);
                return logFiles.get(0);
            }
        }

        return null;
    }

    List<File> lookupNewestFiles(final File dir, String regexPattern, int maxFiles) {
        final List<File> logFiles =  (List<File>) FileUtils.listFiles(dir,
                new RegexFileFilter(regexPattern), FalseFileFilter.INSTANCE);

        if(logFiles.size() < maxFiles){
            return logFiles;
        }

        // Keeps the newest maxFiles-1. With maxFiles 5 and 7 files, the 4 newest are returned, and
        // with exactly 5 files it is also 4; the result is a view of the sorted list.
        Collections.sort(logFiles, comparatorByDate);
        return logFiles.subList(0, maxFiles-1);
    }
}
