package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

public final class FileUtils
{

    /**
     * Size in bytes of the copy buffer used by WriteInputStreamToFile.
     */
    static final int BUFSIZE = 30000;

    static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Write a String to file (system default encoding if none is given)
     * 
     * @param sStringText
     - string containing text
     * @param sTargetFilenamePath
     - target file path and name
     * @param sEncoding
     - character encoding, or null for the system default
     */
    public static void WriteStringToFile(String sStringText, String sTargetFilenamePath, String sEncoding)
    {
        if (sEncoding == null)
        {
            // Falls back to the JVM's file.encoding property, which is the platform default unless
            // it was overridden at startup.
            sEncoding = System.getProperty("file.encoding");
        }
        try
        {
            // The file is truncated or created. An unknown encoding name raises
            // UnsupportedEncodingException, which is rethrown unchecked below.
            PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(sTargetFilenamePath)), true, sEncoding);
            out.print(sStringText);
            // PrintStream swallows write errors rather than throwing them. The stream is not
            // closed if the constructor throws.
            out.close();
        }
        catch (IOException e)
        {
            // Checked I/O failures leave every method here as RuntimeException with the cause
            // attached.
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    /**
     * Write a InputStream to file
     * 
     * @param is
     - input stream 
     * @param sTargetFilenamePath
     - target file path and name
     */
    public static void WriteInputStreamToFile(InputStream is, String sTargetFilenamePath)
    {
        try
        {
            // The stream is created inside the try so that finally only closes it once it exists.
            // The input stream itself is never closed here.
            BufferedOutputStream bos = null;
            try
            {
                byte[] buffer = new byte[BUFSIZE];
                bos = new BufferedOutputStream(new FileOutputStream(sTargetFilenamePath));
                int nRead = 0;

                // Stops on -1 at end of stream. A read of 0 bytes also ends the copy.
                while ((nRead = is.read(buffer)) > 0)
                {
                    bos.write(buffer, 0, nRead);
                }
            }
            finally
            {
                if (bos != null)
                {
                    bos.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Copy a file (binary)
     * 
     * @param sSourceFilenamePath
     - source file full filename path
     * @param sDestinationFilenamePath
     - destination file full filename path
     */
    public static void CopyFile(String sSourceFilenamePath, String sDestinationFilenamePath)
    {
        try
        {
            FileChannel source = null;
            FileChannel destination = null;
            try
            {
                source = new FileInputStream(sSourceFilenamePath).getChannel();
                destination = new FileOutputStream(sDestinationFilenamePath).getChannel();
                // A single transferFrom call may move fewer bytes than source.size(), and the
                // returned count is not checked.
                destination.transferFrom(source, 0, source.size());
            }
            finally
            {
                if (source != null)
                {
                    source.close();
                }
                if (destination != null)
                {
                    destination.close();
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Method to create a complete path of directories to use as a root for file
     * output
     * 
     * @param sFolderPath
     * - the top folder path required
     * @return status boolean
     */
    public static boolean CreateFolder(String sFolderPath)
    {
        boolean bStatus;
        File fileFolder = new File(sFolderPath);
        
        if (fileFolder.exists())
        {   // Present - do nothing
            // True whenever the path exists, even when it is a regular file rather than a
            // directory.
            bStatus = true;
        }
        else
        {
            // mkdirs creates any missing parents. It returns false if creation fails or if the
            // path appeared concurrently.
            bStatus = fileFolder.mkdirs();
        }
        
        return bStatus;
    }

    /**
     * Method to test if a complete path exists
     * 
     * @param sFilePath
     * - the full filename path
     * @return status boolean
     */
    public static boolean FilepathExists(String sFilePath)
    {
        File fileFolder = new File(sFilePath);
        return fileFolder.exists();
    }
}
