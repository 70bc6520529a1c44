package com.norbevia.ccl4j.util;

import java.io.File;

/**
 * File checks. The flags of {@link #check(String, int)} are added together, for example
 * EXISTS + IS_FILE + READABLE (49) for a file that is to be read.
 */
public class CCLFileUtils
{
    /**
     * Each flag is its own bit, so a sum such as 49 (1 + 16 + 32) keeps every condition.
     */
    public static final int EXISTS = 1;
    public static final int IS_DIRECTORY = 2;
    public static final int WRITABLE = 4;
    public static final int EXECUTABLE = 8;
    public static final int IS_FILE = 16;
    public static final int READABLE = 32;

    /**
     * Raised when a file fails one of the requested checks.
     */
    public static class FileCheckException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public FileCheckException(String message)
        {
            super(message);
        }
    }

    /**
     * The file at path, after checking each condition the flags ask for.
     */
    public static File check(String path, int flags) throws FileCheckException
    {
        // A null or empty path fails before any flag is looked at, even when flags is 0.
        if (path == null || path.isEmpty())
        {
            throw new FileCheckException("No file name");
        }
        File file = new File(path);
        // Existence is tested first, so a missing file always reports "File not found" rather than
        // a later check.
        if ((flags & EXISTS) != 0 && !file.exists())
        {
            throw new FileCheckException("File not found: " + path);
        }
        if ((flags & IS_FILE) != 0 && !file.isFile())
        {
            throw new FileCheckException("Not a file: " + path);
        }
        // Asking for IS_FILE and IS_DIRECTORY together can never pass.
        if ((flags & IS_DIRECTORY) != 0 && !file.isDirectory())
        {
            throw new FileCheckException("Not a directory: " + path);
        }
        if ((flags & READABLE) != 0 && !file.canRead())
        {
            throw new FileCheckException("File not readable: " + path);
        }
        if ((flags & WRITABLE) != 0 && !file.canWrite())
        {
            throw new FileCheckException("File not writable: " + path);
        }
        if ((flags & EXECUTABLE) != 0 && !file.canExecute())
        {
            throw new FileCheckException("File not executable: " + path);
        }
        return file;
    }
}
