package com.ibm.norbevia.tm1;

/**
 * Provides access to cube reference items inside an application folder.
 * 
 *
 */
public class ApplicationFolderCubeReference extends ApplicationFolderItem
{

    /**
     * The parent folder is kept by ApplicationFolderItem.
     */
    protected ApplicationFolderCubeReference(long pointer, ApplicationFolder pApplication)
    {
        super(pointer, pApplication);
    }

    /**
     * Returns the name of the cube of this ApplicationFolderCubeReference.
     * 
     * @param void
     * @return The name of the cube of this ApplicationFolderCubeReference.
     * @throws TM1Exception
     */
    public native String getCubeName() throws TM1Exception;

    /**
     * Returns whether this is a public or private cube.
     * 
     * @param void
     * @return boolean value
     * @throws TM1Exception
     */
    public native boolean isPublicCube() throws TM1Exception;
}
