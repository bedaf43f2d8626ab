/*
 * Scheduled task that deletes, or only lists, files under a base directory whose names end with a
 * given suffix and whose last-modified time is at or before a cutoff set a number of days back.
 * Each run builds an age filter and a suffix filter, joins them, and hands them to FilePurge.
 * FilePurge walks the whole tree, removes matching files and then empty subdirectories. When
 * disableTimer is set, a run only writes a log line.
 */
package it.galrivex.commons.util;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.TimerTask;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.log4j.Logger;

public class AgeFilePurgeTimerTask extends TimerTask {
	protected static final Logger log = Logger
			.getLogger(AgeFilePurgeTimerTask.class);

	private boolean disableTimer;
	
	public static final long DAY_IN_MILLISEC = 1000 * 60 * 60 * 24;

    private int days;
    
    private String fileSuffix;
    
    private String baseDirectory;
    
    /**
     * Defaults to false, so unless it is set, matching files are really deleted.
     */
    private boolean onlyTest;

    @Override
	public void run() {
		
	    if (isDisableTimer()) {
    		log.info("Timer disabled");
    	}
	    else {
	    	// The int days times the long constant is computed in long arithmetic; for 21 days the
	    	// offset is 21 × 86,400,000 = 1,814,400,000 ms.
	    	long cutoff = System.currentTimeMillis() - (getDays()  * DAY_IN_MILLISEC);
	
		    IOFileFilter ageFileFilter = FileFilterUtils.ageFileFilter(cutoff);
		
		    log.info("Purge files on directory " + getBaseDirectory()
					    + " older than " + getDays() + " days" + " (date:"
					    + new Date(cutoff) + ")");

            log.info("file suffix: " + getFileSuffix());
            
		    IOFileFilter suffixFileFilter = FileFilterUtils.suffixFileFilter(getFileSuffix());
		
		    IOFileFilter fileFilter = FileFilterUtils.andFileFilter(ageFileFilter,
										    suffixFileFilter);
		
		    // Null directory filter and depth -1 walk every subdirectory without limit; onlyTest
		    // of this task decides whether files are deleted or only listed.
		    FilePurge filePurge = new FilePurge(null, fileFilter, -1);
		    filePurge.setOnlyTest(isOnlyTest());
		

		    // IOException is caught and logged by its message so it does not leave run, since an
		    // exception escaping a TimerTask ends the Timer's thread.
		    try {
			    filePurge.purge(new File(getBaseDirectory()));
		    } catch (IOException e) {
			    log.error(e.getMessage());
		    }
	    }

	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}

	public String getFileSuffix() {
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}

	public void setBaseDirectory(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	public boolean isOnlyTest() {
		return onlyTest;
	}

	public void setOnlyTest(boolean onlyTest) {
		this.onlyTest = onlyTest;
	}

	public boolean isDisableTimer() {
		return disableTimer;
	}

	public void setDisableTimer(boolean disableTimer) {
		this.disableTimer = disableTimer;
	}
	

}
