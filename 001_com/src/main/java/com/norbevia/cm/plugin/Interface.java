package com.norbevia.cm.plugin;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The interfaces of the content store's plug-ins.
 */
public final class Interface
{
    /**
     * Only a holder for the nested plug-in interfaces; the private constructor keeps it from being
     * created or subclassed.
     */
    private Interface()
    {
    }

    /**
     * A plug-in the content store calls on the data of data sets: encrypt turns the data into the
     * form that is stored, decrypt turns the stored form back.
     */
    public interface CMDataSetPlugin
    {
        /** Reads the data from inpStream and writes its stored form to outStream. */
        public void encrypt(InputStream inpStream, OutputStream outStream) throws Exception;

        /** Reads what {@link #encrypt} wrote from inpStream and writes the data back to outStream. */
        public void decrypt(InputStream inpStream, OutputStream outStream) throws Exception;
    }
}
