package com.ibm.norbevia.tm1;

/**
 * Provides access to large binary objects attached to TM1 objects.
 * 
 *
 */
public class Blob extends com.ibm.norbevia.tm1.Peer
{
    // Members
    private com.ibm.norbevia.tm1.Server m_Server;
    private String m_strName;


    /**
     * The name is fixed at construction; getName makes no native call.
     */
    protected Blob(long nPointer, Server pServer, String strName)
    {
        super(nPointer);
        m_Server = pServer;
        m_strName = strName;
    }

    /** 
     * Gets the server associated with the blob object.
     * 
     * @param void
     * @return A Server object
     */
    public Server getServer()
    {
        return m_Server;
    }

    /** 
     * Gets the name of the blob.
     * 
     * @param void
     * @return The name of the blob.
     */
    public String getName()
    {
        return m_strName;
    }

    /** 
     * Opens the binary large object (BLOB).
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void open() throws TM1Exception;

    /** 
     * Reads data from a binary large object.
     * 
     * @param lOffset The position in the blob.
     * @param lLength The length of the byte array.
     * @return An array of bytes
     * @throws TM1Exception
     */
    public native byte[] read(long lOffset, long lLength) throws TM1Exception;

    /** 
     * Writes data to a binary large object.
     * 
     * @param lOffset The position in the blob.
     * @param pBuffer The array of bytes.
     * @return The number of bytes written.
     * @throws TM1Exception
     */
    public native long write(long lOffset, byte[] pBuffer) throws TM1Exception;

    /** 
     * Writes a binary large object (BLOB) to a file on disk.
     * 
     * @param strFileName The name of the file.
     * @return The number of bytes.
     * @throws TM1Exception
     */
    public native long writeFile(String strFileName) throws TM1Exception;

    /** 
     * Gets the size of a binary large object (BLOB).
     * 
     * @param void
     * @return The size of the BLOB
     * @throws TM1Exception
     */
    public native long getSize() throws TM1Exception;

    /** 
     * Closes a binary large object (BLOB).
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void close() throws TM1Exception;

}
