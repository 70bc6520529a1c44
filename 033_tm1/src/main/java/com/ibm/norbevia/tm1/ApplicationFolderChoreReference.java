package com.ibm.norbevia.tm1;

/**
 * Provides access to the application chore references of a TM1 server. Application folders are used to provide a application
 * centric view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderChoreReference extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem; chore details come from native calls.
     */
    protected ApplicationFolderChoreReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Returns the name of the chore of this ApplicationFolderChoreReference
     * 
     * @param void
     * @return The name of the chore
     * @throws TM1Exception
     */
    public native String getChoreName() throws TM1Exception;

    /**
     * Returns whether this is a public or private chore.
     * 
     * @param void
     * @return Boolean value
     * @throws TM1Exception
     */
    public native boolean isPublicChore() throws TM1Exception;
}
