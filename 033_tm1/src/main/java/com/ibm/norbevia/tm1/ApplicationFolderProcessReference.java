package com.ibm.norbevia.tm1;

/**
 * Provides access to the application folder process reference items of a TM1 server. Application folders are used provide a
 * application centric view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderProcessReference extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem; process details come from native calls.
     */
    protected ApplicationFolderProcessReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Return the name of the process of this ApplicationFolderProcessReference
     * 
     * @param void
     * @return The name of the process
     * @throws TM1Exception
     */
    public native String getProcessName() throws TM1Exception;

    /** 
     * Gets whether this is a public or private process.
     * 
     * @param void
     * @return The boolean value for a public process
     * @throws TM1Exception
     */
    public native boolean isPublicProcess() throws TM1Exception;

}
