package com.ibm.norbevia.tm1;

/**
 * Provides access to the application folders of a TM1 server. Application folders are used to provide a application centric
 * view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderItem extends com.ibm.norbevia.tm1.Peer
{
    // Members
    private ApplicationFolder m_Application;


    /**
     * The parent is stored on the Java side; getParentApplicationFolder makes no native call.
     */
    protected ApplicationFolderItem(long pointer, ApplicationFolder pApplication)
    {
        super(pointer);
        m_Application = pApplication;
    }

    /** 
     * Gets the parent application folder of the folder item.
     * 
     * @param void
     * @return The parent ApplicationFolder object
     */
    public ApplicationFolder getParentApplicationFolder()
    {
        // Returns the folder given at construction.
        return m_Application;
    }

    /**
     * Returns the name of the ApplicationFolderItem.
     * 
     * @param void
     * @return The name of the ApplicationFolderItem
     * @throws TM1Exception
     */
    public native String getName() throws TM1Exception;

    /**
     * Gets the type of the application folder item.
     * 
     * @param void
     * @return An ApplicationFolderItemType enumeration
     * @throws TM1Exception
     */
    public native ApplicationFolderItemType getType() throws TM1Exception;

    /**
     * Sets the name of an application folder item.
     * 
     * @param strName The name of the new folder item.
     * @throws TM1Exception
     */
    public native void setName(String strName) throws TM1Exception;

    /**
     * Gets a boolean value indicating whether this is a public or a private folder item.
     * 
     * @param void
     * @return boolean value
     * @throws TM1Exception
     */
    public native boolean isPublic() throws TM1Exception;

    /**
     * Converts a public application folder item to a private application folder item.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void privatize() throws TM1Exception;

    /**
     * Converts a private application folder item to a public application folder item.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void publish() throws TM1Exception;
}
