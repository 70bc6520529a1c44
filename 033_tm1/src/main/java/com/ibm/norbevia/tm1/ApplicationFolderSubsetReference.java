package com.ibm.norbevia.tm1;

/**
 * Provides access to subset reference items inside an application folder.
 * 
 *
 */
public class ApplicationFolderSubsetReference extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem.
     */
    protected ApplicationFolderSubsetReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Returns the name of the subset of this ApplicationFolderSubsetReference.
     * 
     * @param void
     * @return The name of the subset of this ApplicationFolderSubsetReference.
     * @throws TM1Exception
     */
    public native String getSubsetName() throws TM1Exception;

    /**
     * Returns the name of the dimension of this ApplicationFolderSubsetReference.
     * 
     * @param void
     * @return The name of the dimension of this ApplicationFolderSubsetReference.
     * @throws TM1Exception
     */
    public native String getDimensionName() throws TM1Exception;

    /**
     * Returns whether this is a public or private subset.
     * 
     * @param void
     * @return boolean value
     * @throws TM1Exception
     */
    public native boolean isPublicSubset() throws TM1Exception;
}
