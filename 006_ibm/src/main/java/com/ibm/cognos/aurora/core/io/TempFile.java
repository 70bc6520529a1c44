package com.ibm.cognos.aurora.core.io;

import java.io.File;
import java.io.IOException;

/**
 * Makes uniquely named temporary files and directories in a given directory (made if missing).
 */
public final class TempFile
{
    private TempFile()
    {
    }

    /**
     * @return a new empty file "prefix<unique>.suffix" in the directory.
     */
    public static File createTempFile(File dir, String prefix, String suffix) throws IOException
    {
        ensureDirectory(dir);
        // "bin" and ".bin" both become ".bin". A null or empty suffix passes null, for which
        // File.createTempFile uses ".tmp".
        String ext = (suffix == null || suffix.length() == 0) ? null : (suffix.startsWith(".") ? suffix : "." + suffix);
        // File.createTempFile rejects a prefix shorter than three characters with
        // IllegalArgumentException.
        return File.createTempFile(prefix, ext, dir);
    }

    /**
     * @return a new empty directory "prefix<unique>" in the directory.
     */
    public static File createTempSubDirectory(File dir, String prefix) throws IOException
    {
        ensureDirectory(dir);
        for (int attempt = 0; attempt < 100; attempt++)
        {
            // Reserves a unique name as a file, then swaps it for a directory. The empty suffix
            // keeps ".tmp" off the name.
            File f = File.createTempFile(prefix, "", dir);
            // If either step fails, another name is tried, up to 100 times.
            if (f.delete() && f.mkdir())
            {
                return f;
            }
        }
        throw new IOException("Could not create a temporary directory in " + dir);
    }

    private static void ensureDirectory(File dir) throws IOException
    {
        // mkdirs returns false when the directory appeared in the meantime, so it is checked once
        // more.
        if (!dir.isDirectory() && !dir.mkdirs() && !dir.isDirectory())
        {
            throw new IOException("Not a directory: " + dir);
        }
    }
}
