package com.ibm.norbevia.tm1;

/**
 * Provides access to the application folder view reference items of a TM1 server. Application folders are used to provide a
 * application centric view of the TM1 server and its objects. Blobs, URLs and folder references can be added to folders.
 * 
 *
 */
public class ApplicationFolderViewReference extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem; the view and cube names come from native
     * calls.
     */
    protected ApplicationFolderViewReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /** 
     * Gets the associated View for this ApplicationFolderViewReference.
     * 
     * @param void
     * @return The name of the View object
     * @throws TM1Exception
     */
    public native String getViewName() throws TM1Exception;

    /** 
     * Gets the associated Cube name of the view for this ApplicationFolderViewReference.
     *
     * @param void
     * @return The cube name
     * @throws TM1Exception
     */
    public native String getCubeName() throws TM1Exception;

    /** 
     * Gets whether there is a public or private view reference.
     * 
     * @param void
     * @return The boolean value for public view
     * @throws TM1Exception
     */
    public native boolean isPublicView() throws TM1Exception;
}
