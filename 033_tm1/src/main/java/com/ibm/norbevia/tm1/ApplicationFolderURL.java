package com.ibm.norbevia.tm1;

/**
 * Provides access to the application folder URL items of a TM1 server. Application folders are used to provide a application
 * centric view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderURL extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem.
     */
    protected ApplicationFolderURL(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Gets the URL address of the application folder.
     * 
     * @param void
     * @return The URL address
     * @throws TM1Exception
     */
    public native String getURL() throws TM1Exception;
}
