package com.ibm.norbevia.tm1;

/**
 * Provides access to the application blob reference items of a TM1 server. Application folders are used to provide a
 * application centric view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderBlob extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem.
     */
    protected ApplicationFolderBlob(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Returns the blob object
     * 
     * @param void
     * @return Blob object
     * @throws TM1Exception
     */
    public native Blob getBlob() throws TM1Exception;
}
