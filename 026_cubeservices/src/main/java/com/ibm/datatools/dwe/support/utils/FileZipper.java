package com.ibm.datatools.dwe.support.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a zip archive of support files (logs, configuration): each file is stored under its path
 * without the drive and leading separator. An existing archive is replaced only when
 * <code>overwrite</code> is set.
 */
public class FileZipper {
	private final String archive;
	private final ZipOutputStream out;

	public FileZipper(String archive, boolean overwrite) throws ZipperException {
		this.archive = archive;
		File f = new File(archive);
		// Checked before the stream is opened, because opening truncates an existing file.
		if (f.exists() && !overwrite) {
			throw new ZipperException("Archive exists: " + archive, null);
		}
		try {
			out = new ZipOutputStream(new FileOutputStream(f));
		} catch (IOException e) {
			throw new ZipperException("Cannot create archive " + archive, e);
		}
	}

	public void addFiles(List<String> files) throws ZipperException {
		for (String name : files) {
			File f = new File(name);
			// E.g. C:\logs\a.log becomes C:/logs/a.log, then logs/a.log; /var/log/x becomes
			// var/log/x.
			String entry = f.getAbsolutePath().replace(File.separatorChar, '/');
			int colon = entry.indexOf(':');
			// Only a colon before the first separator counts as a drive, so a colon later in the
			// path is kept.
			if (colon >= 0 && colon < entry.indexOf('/')) {
				entry = entry.substring(colon + 1);
			}
			// All leading slashes go, including both slashes of a network path.
			while (entry.startsWith("/")) {
				entry = entry.substring(1);
			}
			try {
				// Two files with the same entry name make putNextEntry throw, which is reported as
				// ZipperException.
				out.putNextEntry(new ZipEntry(entry));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			} catch (IOException e) {
				throw new ZipperException("Cannot add " + name + " to " + archive, e);
			}
		}
	}

	/**
	 * The archive is complete only after close writes the zip directory.
	 */
	public void close() throws ZipperException {
		try {
			out.close();
		} catch (IOException e) {
			throw new ZipperException("Cannot close archive " + archive, e);
		}
	}
}
