/*
 * Stand-in for IBM's remote access library (not served by Maven Central): one file system entry.
 */
package com.ibm.tivoli.remoteaccess;

public class FileInfo {
	public static final int FILE = 1;
	public static final int DIRECTORY = 2;

	private final String filename;
	private final int fileType;
	private final long size;

	public FileInfo(String filename, int fileType, long size) {
		this.filename = filename;
		this.fileType = fileType;
		this.size = size;
	}

	public String getFilename() {
		return filename;
	}

	/** {@link #FILE} or {@link #DIRECTORY}. */
	public int getFileType() {
		return fileType;
	}

	public long getSize() {
		return size;
	}
}
