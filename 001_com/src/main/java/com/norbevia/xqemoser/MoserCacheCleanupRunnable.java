/*
 * Removes cached dataset files from every cache directory registered with the single shared
 * instance. Each call to addDirectory adds a directory to the set and makes it the current one.
 * run deletes every matching file in the other directories and drops them from the set, then
 * deletes only files older than the configured maximum age in the current directory.
 * deleteDirectories walks two folder levels, a two-hex-character folder and then a
 * one-hex-character folder, and removes any folder it leaves empty. run and addDirectory are
 * synchronized on the instance, so a directory cannot be registered halfway through a sweep.
 */
package com.norbevia.xqemoser;

import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public final class MoserCacheCleanupRunnable implements Runnable {

	/**
	 * Regex patterns shared by all jobs 
	 */
	private static final Pattern FIRST = Pattern.compile("[A-F0-9]{2}");
	/**
	 * Matches exactly one uppercase hex character, so a lowercase or longer second-level folder
	 * name is skipped rather than cleaned.
	 */
	private static final Pattern SECOND = Pattern.compile("[A-F0-9]{1}");
	/**
	 * matches() must cover the whole name: "i", then 32 uppercase hex digits, any text, then
	 * ".data" at the very end, so a name ending in ".data.tmp" does not match.
	 */
	private static final Pattern STOREID_PATTERN = Pattern.compile("(i[A-F0-9]{32})(.*)(\\.data)");
	
	/**
	 * Prefix of the error text logged when a forced deletion fails.
	 */
	private static final String NO_CLEANUP = "Unable to clean up cached dataset file ";


	
	/**
	 * volatile so that the double-checked lock in getInstance never hands out a partly constructed
	 * instance.
	 */
	private static volatile MoserCacheCleanupRunnable cacheCleanupThread = null;
	
	/**
	 * Dataset cache directories known to this job 
	 */
	private HashSet<String> dataSetDirectories = null; 
	/**
	 * The directory from the latest addDirectory call; run spares it from forced deletion and only
	 * ages its files out.
	 */
	private String currentDataSetDirectory;
	
	
	private static final XQELogger ERROR_LOGGER = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Resources.Dataset", LogLevel.ERROR);
	
	/**
	 * CLEAN_TRUE deletes every store file, CLEAN_FALSE only expired store files, and
	 * CLEAN_TEMPORARY only ".tmp" files whose names do not match the store pattern.
	 */
	protected enum CleanOption {
		CLEAN_TRUE,
		CLEAN_FALSE,
		CLEAN_TEMPORARY;
	}
	
	/**
	 * Double-checked locking: the unsynchronized null test skips the lock once the instance
	 * exists, and the second test inside the lock stops two threads from both creating one.
	 */
	public static MoserCacheCleanupRunnable getInstance()
	{
		if(cacheCleanupThread == null)
		{
			synchronized (MoserCacheCleanupRunnable.class) {
				if(cacheCleanupThread == null)
				{
					cacheCleanupThread = new MoserCacheCleanupRunnable();
				}
			}
		}
		
		return cacheCleanupThread;
	}
	
	private MoserCacheCleanupRunnable()
	{
		dataSetDirectories = new HashSet<String>();
	}
	
	public synchronized void addDirectory(String datasetCacheDirectory)
	{
		this.currentDataSetDirectory = datasetCacheDirectory;
		
		cacheCleanupThread.dataSetDirectories.add(datasetCacheDirectory);
	}
	
	public synchronized void run() {
		try {
			if(MoserModuleManager.loggingEnabled())
			{
				MoserModuleManager.log(LogLevel.INFO, "Starting dataset cache cleanup thread.");
			}
			
			Iterator<String> datasetDirectory = this.dataSetDirectories.iterator();
			while (datasetDirectory.hasNext()) {
				String dir = datasetDirectory.next();
				try {
					// The current directory is skipped here and handled by the age-based pass
					// below, so files still in use are not force-deleted.
					if(!dir.equals(currentDataSetDirectory))
					{
						deleteDirectories(dir, CleanOption.CLEAN_TRUE);
						// Reached only if deleteDirectories returns normally; if it throws, the
						// catch below logs the error and the directory stays in the set for the
						// next run.
						datasetDirectory.remove();
					}
				} catch (Throwable t) {
					MoserModuleManager.log(LogLevel.ERROR, "Unexpected error caught in dataset cache cleanup thread for directory " + dir);
				}
			}
			
			try {
				// If addDirectory was never called this is null, and new File(null) throws
				// NullPointerException, which this catch logs.
				deleteDirectories(this.currentDataSetDirectory, CleanOption.CLEAN_FALSE);
			} catch (Throwable t) {
				MoserModuleManager.log(LogLevel.ERROR, "Unexpected error caught in dataset cache cleanup thread for current directory " + this.currentDataSetDirectory);
			}
			
			if(MoserModuleManager.loggingEnabled())
			{
				MoserModuleManager.log(LogLevel.INFO, "Finishing dataset cache cleanup thread.");
			}
		} catch (Throwable t) {
			MoserModuleManager.log(LogLevel.ERROR, "Unexpected error caught in dataset cache cleanup thread.", t);
		}
	}
	
	protected void deleteDirectories(String dir, CleanOption forceDelete)
	{
		File datasetDir;
		
		try {
			datasetDir = new File(dir);
			// A path that is missing or is not a directory is left alone without error.
			if(datasetDir.exists() && datasetDir.isDirectory())
			{
				for(File firstLevelDir : datasetDir.listFiles()) {
					if(firstLevelDir.isDirectory() && FIRST.matcher(firstLevelDir.getName()).matches()) {
						for(File secondLevelDir : firstLevelDir.listFiles()) {
							if(secondLevelDir.isDirectory() && SECOND.matcher(secondLevelDir.getName()).matches()) {
								ArrayList<File> files = null;
								
								for(File file : secondLevelDir.listFiles())
								{
									if(STOREID_PATTERN.matcher(file.getName()).matches()) {
										if(forceDelete==CleanOption.CLEAN_TRUE) {
											if(MoserModuleManager.loggingEnabled())
											{
												MoserModuleManager.log(LogLevel.INFO, "Deleted dataset cache cleanup file: " + file.getName());
											}
		
											if( ! FileUtils.deleteQuietly(file) ) {
												if( ERROR_LOGGER.isOn()) {
													ERROR_LOGGER.log(LogLevel.ERROR, NO_CLEANUP + file.getName());
												}
											}
										} else if(forceDelete == CleanOption.CLEAN_FALSE ){
											// lastModified is in milliseconds, so dividing by 1000
											// puts it on the same seconds scale as now.
											long lastModified = file.lastModified()/1000; //seconds granularity
											long now = Instant.now().getEpochSecond();
											
											// With a maximum age of 3600, a file modified at
											// second 1000 is deleted once now reaches 4601; at
											// 4600 the sum equals now and it is kept.
											if( lastModified + ConfigService.getInstance().getDatasetCleanupMaxAge() < now)
											{
												if(MoserModuleManager.loggingEnabled())
												{
													MoserModuleManager.log(LogLevel.INFO, "Deleted expired dataset cache cleanup file: " + file.getName());
													MoserModuleManager.log(LogLevel.INFO, "Last modified: " + Long.toString(lastModified) + ", now: " +  Long.toString(now));
												}
												if( ! FileUtils.deleteQuietly(file) ) {
													if( ERROR_LOGGER.isOn()) {
														ERROR_LOGGER.log(LogLevel.ERROR, "Unable to clean up cached dataset file " + file.getName());
													}
												}
											}
										}
									} else if (forceDelete == CleanOption.CLEAN_TEMPORARY ) {
										// Only reached in CLEAN_TEMPORARY mode for names that fail
										// the store pattern; the files are gathered first and aged
										// as one batch below.
										String fName = file.getName();
										if( fName.endsWith(".tmp")) {
											if( files == null) {
												files = new ArrayList<File>();
											}
											files.add(file);
										}
									}
								}

								if( files != null) {
									// Runs before the empty-folder check so that temporary files
									// removed here can leave the folder empty in this same pass.
									cleanTemporaryDataFile( files );
								}
								
								//delete empty directories
								if(secondLevelDir.listFiles().length == 0)
								{
									// Checked after all file deletions in this folder, so a folder
									// emptied in this pass is removed now instead of on the next
									// run.
									FileUtils.deleteDirectory(secondLevelDir);
								}
							}
						}
						
						if(firstLevelDir.listFiles().length == 0)
						{
							// Checked only after every second-level folder below it has been
							// processed and perhaps removed.
							FileUtils.deleteDirectory(firstLevelDir);
						}
					}
				}
			}
		} catch (IOException e) {
			// An IOException from deleting a folder ends the walk of this whole directory; the
			// remaining folders wait for a later run.
			if( ERROR_LOGGER.isOn()) {
				ERROR_LOGGER.log(LogLevel.ERROR, "An error occurred while cleaning up cached dataset files in " + dir, e);
			}
		}
	}
	
	/**
	 * Deletes each listed file whose age in seconds exceeds MoserModuleUtil.maxTmpAge, using the
	 * same comparison as the store-file expiry; failed deletions are ignored without logging.
	 */
	private void cleanTemporaryDataFile( ArrayList<File> files ) {
		long lastModified;
		long now = Instant.now().getEpochSecond();
		
		for( File f : files ) {
			lastModified = f.lastModified()/1000;
			if(lastModified + MoserModuleUtil.maxTmpAge < now) {
				FileUtils.deleteQuietly( f );
			}
		}
	}

}
