/*
 * Makes and removes files under one temp directory, whose path is read from the configuration when
 * the class loads; the class fails to initialise if that read throws. Names come from a counter
 * shared across the process and handed out under a lock. Files that cannot be deleted go on a
 * shared cleanupList. Each call that creates a temp file, and deleteTempFile(File), tries those
 * leftovers again first. The recursive clear helpers use the same list.
 */
package com.norbevia.xqe.util.io;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class TempFileUtil {

    private static final String HYPHEN = "-";
    private static final String UNDERSCORE = "_";
    /**
     * Set once in the static block and resolved against by every method.
     */
    private static File tmpDir;
    /**
     * Files whose delete failed while they still existed; it is guarded by locking on the list
     * itself.
     */
    private static ArrayList<File> cleanupList = new ArrayList<File>();
    /**
     * Only read or changed through the synchronized getId.
     */
    private static int counter = 0;
    static {
        try {
            final XQEConfigurationManager configurationManager = XQEConfigurationManager.getInstance();
            final XQEConfiguration configuration = configurationManager.getConfiguration(ServiceEnumeration.XQE);
            String dirName = configuration.getXqeTempDirectory();
            tmpDir = new File(dirName);
            // mkdir creates just the last path level, so the configured parent must already exist.
            tmpDir.mkdir();
        }
        catch (final Exception e) {
        	throw XQERuntimeException.wrap(e);
        }
    }

    /**
     * Throws IllegalArgumentException on a null name; unlike createTempDirectory, it returns the
     * File.
     */
    public static File createTempDir(final String dirName) throws IOException {
        if (dirName == null) {
            throw new IllegalArgumentException();
        }

        final File dir = new File(tmpDir, dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * Create a new temp file in the xqe temp directory.
     * <p>
     * @param className - class name to use as part of the temp file name.
     * @return the newly created temp file.
     * @throws IOException if the file could not be created.
     */
    public static File createTempFile(String className) throws IOException {
      return createTempFile(className, null);
    }
    
    /**
     * Create a new temp file in the xqe temp directory.
     * <p>
     * @param className - class name to use as part of the temp file name.
     *        className can be null.
     * @param suffix - string add to the end of the filename.
     *        suffix can be null, it will default to ".tmp" ,
     *        If provide, the suffix should be preceded by ".".
     * @return the newly created temp file.
     * @throws IOException if the file could not be created.
     */
    public static File createTempFile(final String className, 
                                      String suffix ) throws IOException {
        performCleanup();
        if(suffix == null) {
          suffix = ".tmp";
        }
 
        // Loops until createNewFile reports a new file; each pass takes a fresh id, so a name
        // clash just moves on to the next one.
        for (;;) {
            final File tempFile = getTempFile(className, suffix);
            if (tempFile.createNewFile()) {
                return tempFile;
            }
        }
    }

    /**
     * Builds the name without touching disk, e.g. className "Sort", millis 1000 and id 7 give
     * "xqe_Sort_1000_7.tmp"; a null className is appended as the text "null".
     */
    public static File getTempFile(String className, 
                                    String suffix) {
        final StringBuilder path = new StringBuilder();
        path.append("xqe");
        path.append(UNDERSCORE);
        path.append(className);
        path.append(UNDERSCORE);
        path.append(System.currentTimeMillis());
        path.append(UNDERSCORE);
        path.append(getId());
        path.append(suffix);
        return new File(tmpDir, path.toString());
    }

    /**
     * A null dirName falls back to the "files" subdirectory, and null prefix or suffix become
     * empty, so prefix "run", id 7 and suffix ".dat" give files/run7.dat.
     */
    public static File createTempFile(
            String dirName,
            String prefix,
            String suffix) throws IOException {

        performCleanup();
        if(dirName == null) {
          dirName = "files";
        }
        if (prefix == null) {
            prefix = "";
        }
        if (suffix == null) {
            suffix = "";
        }

        final File dir = new File(tmpDir, dirName);
        dir.mkdirs();
        while (true) {
            final StringBuilder path = new StringBuilder();
            final int n = getId();
            path.append(prefix);
            path.append(n);
            path.append(suffix);
            final File tempFile = new File(dir, path.toString());
            if (tempFile.createNewFile()) {
                return tempFile;
            }
        }
    }

    /**
     * The name is fixed by the arguments, e.g. "seg", 3, 2 give "seg3-2"; since createNewFile's
     * result is not checked, an existing file of that name is returned as-is.
     */
    public static File createTempFile(
            final String prefix,
            final int fileId,
            final int genId) throws IOException {

        performCleanup();
        final StringBuilder path = new StringBuilder();
        path.append(prefix);
        path.append(fileId);
        path.append(HYPHEN);
        path.append(genId);
        
        final File tempFile = new File(tmpDir, path.toString());
        tempFile.createNewFile();
        return tempFile;
    }

    public static void deleteTempFile(final File tempFile) {
        performCleanup();
        // Queues the file for later attempts only when it still exists after a failed delete.
        if (!tempFile.delete() && tempFile.exists()) {
            synchronized (cleanupList) {
                cleanupList.add(tempFile);
            }
        }
    }

    public static String createTempDirectory(final String dirName) {
        final File d = new File(tmpDir, dirName);
        d.mkdirs();
        return d.getPath();
    }

    /**
     * Empties the directory but keeps the directory itself; it does nothing if the path is not a
     * directory.
     */
    public static void clearTempDirectory(final String dirName) {
        final File d = new File(tmpDir, dirName);
        if (d.isDirectory()) {
            final String[] children = d.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteFileOrDir(new File(d, children[i]));
                }
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty directory.
     */
    private static void deleteFileOrDir(final File d) {
        if (d.isDirectory()) {
            final String[] children = d.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteFileOrDir(new File(d, children[i]));
                }
            }
        }
        if (!d.delete() && d.exists()) {
            synchronized (cleanupList) {
                cleanupList.add(d);
            }
        }
    }

    private static void performCleanup() {
        if (cleanupList.size() == 0) {
            return;
        }
        synchronized (cleanupList) {
            int i = 0;
            // Manual indexing: a removal shifts the next entry into slot i, so i advances only
            // past files that are kept.
            while (i < cleanupList.size()) {
                final File f = cleanupList.get(i);
                if (!f.delete() && f.exists()) {
                    i++;
                } else {
                    cleanupList.remove(i);
                }
            }
        }
    }

    /**
     * Starts at 1 and is unique within this process.
     */
    private static synchronized int getId() {
        return ++counter;
    }

    public static void deleteTempFile(final String filename) {
        final File f = new File(filename);
        if (f.exists()) {
            f.delete();
        }
    }

    public static String[] getFileList(final String subdir) {
        final File d = new File(tmpDir, subdir);
        if (d.isDirectory()) {
            return d.list();
        }
        // A missing path or a plain file yields an empty array, not null.
        return new String[0];
    }

}
