package com.norbevia.xqe.adminconsole.fragmentproducer.utilities;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.BitSet;

/**
 * This utility class contains string, file and reader helper methods 
 */
public class Utils
{
    private final static int INT_FIVE  = 5;
    private final static int INT_1024  = 1024;
    private final static int INT_256   = 256;
    private final static int INT_THREE = 3;

    public Utils()
    {
    }

    /**
     * trims from front and back so string only contains identifier characters. Also converts to lowercase
     * @param sSrc original string
     * @return string for param 
     */
    public static String trimToIndexChars(String sSrc)
    {
        if(sSrc == null)
            return null;

        int nSrc = sSrc.length();

        int nStart = 0;
        int nEnd = nSrc - 1;
        int i;

        for(i = 0; i < nSrc; i++)
        {
            if (Character.isJavaIdentifierPart(sSrc.charAt(i)))
            {
                nStart = i;
                break;
            }
        }

        // No identifier character was found, so there is nothing to return.
        if (i >= nSrc)
            return null;

        for(i = nSrc - 1; i >= 0; i--)
        {
            if (Character.isJavaIdentifierPart(sSrc.charAt(i)))
            {
                // Set one past the last match, because substring's end index is exclusive.
                nEnd = i + 1;
                break;
            }
        }

        if (i < 0)
            return null;

        return sSrc.substring(nStart, nEnd).toLowerCase();
    }

    /**
     * Characters that pass through unencoded: ASCII letters, digits, space and - _ . *.
     */
    static BitSet dontNeedEncoding;
    static final int CASEDIFF = ('a' - 'A');
    static String    dfltEncName = null;

    // static initializer for dontNeedEncoding
    static {
        dontNeedEncoding = new BitSet(INT_256);
        int i;
        for (i = 'a'; i <= 'z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = 'A'; i <= 'Z'; i++) {
            dontNeedEncoding.set(i);
        }
        for (i = '0'; i <= '9'; i++) {
            dontNeedEncoding.set(i);
        }
        dontNeedEncoding.set(' ');
        dontNeedEncoding.set('-');
        dontNeedEncoding.set('_');
        dontNeedEncoding.set('.');
        dontNeedEncoding.set('*');
    }

    /**
     * Read the contents of a file as a string
     * @param sFile the file name
     * @return the string containing the content of the file
     */
    public static String fileToString(final String sFile)
    {
        FileInputStream fs = null;
        StringWriter sw = new StringWriter();
        try
        {
            fs = new FileInputStream(sFile);
            InputStreamReader rd = new InputStreamReader(fs);
            int c = rd.read();
            while(c != -1)
            {
                sw.write(c);
                c = rd.read();
            }
        }

        catch (EOFException e)
        {
            throw new RuntimeException(e);
        }
        catch (FileNotFoundException e)
        {
            return "File '" + sFile + "' not found";
        }
        catch (Exception e)
        {
            return "Error reading file '" + sFile + "'. " + e.getMessage();
        }
        finally
        {
            try
            {
                if(fs != null) fs.close();
            }
            catch(IOException e1)
            {
                throw new RuntimeException(e1);
            }
        }

        return sw.toString();
    }

/**
 * Returns all remaining characters read from the given <code>Reader</code> as a char array.
 * This method does <em>not</em> close the provided reader.
 * 
 * @param inReader the reader to read.
 * @return the char array with remaining data present on the provided reader.
 * @throws IOException on reading error.
 */
   public static char[] extractCharsFromReader(Reader inReader) throws IOException {
      if (inReader == null) {
         throw new NullPointerException();
      }
      int numRead = INT_1024;
      int totalCount = 0;
      char[] buffer = new char[INT_FIVE * INT_1024];
       char[] tmpBuf = new char[INT_1024];
 
       // read the first data to reserve big buffer if stream needs it
       totalCount = inReader.read(buffer, totalCount, buffer.length - totalCount);
       if (totalCount != -1) // not EOF  
       {   
           // use the smaller buffer for the move: possibility big buffer > stream data(not move data from old big buffer)
         numRead = inReader.read(tmpBuf, 0, tmpBuf.length);         

         if (numRead != -1) { // not EOF -> there are more chars                    
            // Example: 5120 chars in buffer and 1024 probed gives a new length of 5120 + 3072 + 1
            // = 8193.
            if (totalCount + numRead >= buffer.length) { // big buffer needed
               char[] tmp = new char[buffer.length + INT_THREE * numRead + 1];
               System.arraycopy(buffer, 0, tmp, 0, totalCount);
               System.arraycopy(tmpBuf, 0, tmp, totalCount, numRead);
               buffer = tmp;
               tmp = null; 
            } else {
               System.arraycopy(tmpBuf, 0, buffer, totalCount, numRead);
            }            
            totalCount += numRead;                           
                  
            // load rest of the data
            while ((numRead = inReader.read(buffer, totalCount, buffer.length - totalCount)) != -1) {
               totalCount += numRead;

               // grows buffer if necessary(totalCount >= buffer.length)
               if (totalCount >= buffer.length) {
                  tmpBuf = new char[buffer.length + INT_THREE * numRead + 1];
                  System.arraycopy(buffer, 0, tmpBuf, 0, totalCount);
                  buffer = tmpBuf;
                  tmpBuf = null; 
               }
            }
         }
      }

      // empty reader: nothing was read
      if (totalCount == -1)
         totalCount = 0;
       
      // trim buffer
      if (totalCount < buffer.length && totalCount != -1) 
      {
          tmpBuf = new char[totalCount];
          System.arraycopy(buffer, 0, tmpBuf, 0, totalCount);
          buffer = tmpBuf;
          tmpBuf = null; 
      }      
      
      return buffer;
   }
}
