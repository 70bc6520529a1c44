package com.ibm.norbevia.tm1;

/**
 * Provides access to dimension reference items inside an application folder.
 * 
 *
 */
public class ApplicationFolderDimensionReference extends com.ibm.norbevia.tm1.ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem.
     */
    protected ApplicationFolderDimensionReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Returns the name of the dimension this ApplicationFolderDimensionReference represents.
     * 
     * @param void
     * @return The name string
     * @throws TM1Exception
     */
    public native String getDimensionName() throws TM1Exception;

    /**
     * Returns whether this is a public or private dimension.
     * 
     * @param void
     * @return Boolean value
     * @throws TM1Exception
     */
    public native boolean isPublicDimension() throws TM1Exception;
}
