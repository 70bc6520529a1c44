package com.norbevia.xqe.util;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.SystemUtils;

public class FileUtil
{
    public static enum FileType {
        JSON("JSON"), XML("XML"), UNKNOWN("UNKNOWN");

        private final String fileType;

        FileType(String afileType)
        {
            fileType = afileType;
        }

        public String getFileType()
        {
            return this.fileType;
        }
    }

    /**
     * Fixed per-OS limits on file name length, returned by getMaxFileNameLength.
     */
    private static final int WINDOWS_XP = 255;
    private static final int OTHERS = 254;

    /**
     * The list of characters allowed in a Java identifier.
     */
    public static final String ALLOWED_JAVA_IDENTIFIER_CHARS = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"; //$NON-NLS-1$

    public static int getMaxFileNameLength()
    {
        String arch = System.getProperty("os.name"); //$NON-NLS-1$

        // Requires os.name to be set. The match is exact and case-sensitive.
        if(arch.equals("Windows XP")) //$NON-NLS-1$
        {
            return WINDOWS_XP;
        }

        // WARNING: file name must be less than 255 with the .class extension
        // but this is sometimes hard to determine so just return a smaller
        // amount.
        return OTHERS;
    }

    /**
     * Make a string a valid Java identifier.
     */
    public static String makeJavaIdentifier(String value)
    {
        StringBuilder sb = new StringBuilder();
        // Drops every character not in the allowed list and inserts nothing in its place. The
        // result may be empty or start with a digit.
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            if(ALLOWED_JAVA_IDENTIFIER_CHARS.indexOf(chars[i]) >= 0)
            {
                sb.append(chars[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Ensure the identifier obtained here is fairly unique
     * 
     * @param value
     * @param replacement
     * @return String
     */
    public static String makeJavaIdentifier(String value, char replacement)
    {
        StringBuilder sb = new StringBuilder();
        char[] chars = value.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            if(ALLOWED_JAVA_IDENTIFIER_CHARS.indexOf(chars[i]) >= 0)
            {
                sb.append(chars[i]);
            }
            else if(sb.length() > 0
                && sb.charAt(sb.length() - 1) != replacement && sb.length() != 1)
            {
                sb.append(replacement);
            }
        }

        // Removes a replacement left at the end by dropped trailing characters.
        if(sb.length() > 0 && sb.charAt(sb.length() - 1) == replacement)
        {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * parses a string and extracts the class name
     * 
     * @param fullClassName
     * @return className
     */
    public static String parseClassName(String fullClassName)
    {
        int index = fullClassName.lastIndexOf('.');
        String className = null;

        if(index == -1)
        {
            className = fullClassName;
        }
        else
        {

            // Keeps the text after the last dot. "a.b.C" gives "C", and a name ending in '.' gives
            // an empty string.
            className = fullClassName.substring(index + 1);
        }

        return className;
    }

    /**
     * Normalizes the path as a relative to an absolute path.
     * 
     * @param path
     *            Path to normalize.
     * @return the normalized path
     */
    public static String normalizePath(String path)
    {
        File tmp = new File(path);
        if(!tmp.isAbsolute())
        {
            // Relative paths are resolved against user.dir, not against any other base.
            String cwd = SystemUtils.getUserDir().getAbsolutePath();
            return FilenameUtils.concat(cwd, path);
        }

        return FilenameUtils.normalize(path);
    }
}
