package com.ibm.norbevia.tm1;

/**
 * Provides access to the application folders of a TM1 server. Application folders are used to provide a application centric
 * view of the TM1 server and its objects.
 * 
 *
 */
public class ApplicationFolder extends Peer
{
    // Members
    private Server m_Server;


    /**
     * Keeps the owning server on the Java side; getServer makes no native call.
     */
    protected ApplicationFolder(long pointer, Server server)
    {
        super(pointer);
        m_Server = server;
    }

    /** 
     * Returns the server of the application folder.
     * 
     * @param void
     * @return The Server object
     */
    public Server getServer()
    {
        // Returns the reference given at construction.
        return m_Server;
    }

    /** 
     * Returns the name of the application folder.
     * 
     * @param void
     * @return The name string
     * @throws TM1Exception
     */
    public native String getName() throws TM1Exception;

    /** 
     * Sets the name of the application folder.
     * 
     * @param strName The name to set
     * @throws TM1Exception
     */
    public native void setName(String strName) throws TM1Exception;

    /** 
     * Returns whether this is a public or a private folder.
     * 
     * @param void
     * @return Boolean value
     * @throws TM1Exception
     */
    public native boolean isPublic() throws TM1Exception;

    /** 
     * Returns the parent application folder.
     * 
     * @param void
     * @return The parent ApplicationFolder object
     * @throws TM1Exception
     */
    public native ApplicationFolder getParentApplicationFolder() throws TM1Exception;

    /** 
     * Creates a public application folder if not existing or returns the existing one.
     * 
     * @param strName The name of the new folder item.
     * @return An ApplicationFolder object
     * @throws TM1Exception
     */
    public ApplicationFolder createApplicationFolder(String strName) throws TM1Exception
    {
        // This overload defaults to public, while findApplicationFolder defaults to private.
        return createApplicationFolder(strName, true);
    }

    /** 
     * Creates an application folder if not existing or returns the existing one.
     * 
     * @param strName The name of the new folder item.
     * @param bIsPublic The public or private flag
     * @return An ApplicationFolder object
     * @throws TM1Exception
     */
    public native ApplicationFolder createApplicationFolder(String strName, boolean bIsPublic) throws TM1Exception;

    /** 
     * Returns the application folder items.
     * 
     * @param bIsPublic The public or private flag
     * @return Array of ApplicationFolder items
     * @throws TM1Exception
     */
    public native ApplicationFolder[] listApplicationFolders(boolean bIsPublic) throws TM1Exception;

    /** 
     * Gets an application folder by name, passing false as the public flag.
     * 
     * @param strName The name of the folder item.
     * @return An ApplicationFolder object
     * @throws TM1Exception
     */
    public ApplicationFolder findApplicationFolder(String strName) throws TM1Exception
    {
        // This overload defaults to private, unlike createApplicationFolder, which defaults to
        // public.
        return findApplicationFolder(strName, false);
    }

    /** 
     * Gets an application folder by name.
     * 
     * @param strName The name of the folder item.
     * @param bIsPublic The public or private flag
     * @return An ApplicationFolder object
     * @throws TM1Exception
     */
    public native ApplicationFolder findApplicationFolder(String strName, boolean bIsPublic) throws TM1Exception;

    /** 
     * Deletes an application folder and the folder items in it.
     * 
     * @param pApplication The ApplicationFolder object
     * @throws TM1Exception
     */
    public native void deleteApplicationFolder(ApplicationFolder pApplication) throws TM1Exception;

    /** 
     * Removes a child ApplicationFolderItem from the application folder.
     * 
     * @param pApplicationItem The ApplicationFolderItem object
     * @throws TM1Exception
     */
    public native void deleteFolderItem(ApplicationFolderItem pApplicationItem) throws TM1Exception;

    /** 
     * Returns the application folder items that match the specified values.
     * 
     * @param strName The name of the application folder.
     * @return An array of ApplicationFolderItem objects
     * @throws TM1Exception
     */
    public ApplicationFolderItem[] findFolderItems(String strName) throws TM1Exception
    {
        // Searches only private items by default.
        return findFolderItems(strName, false);
    }

    /** 
     * Returns the application folder items that match the specified values.
     * 
     * @param strName The name of the application folder.
     * @param bIsPublic The public or private flag
     * @return An array of ApplicationFolderItem objects
     * @throws TM1Exception
     */
    public native ApplicationFolderItem[] findFolderItems(String strName, boolean bIsPublic) throws TM1Exception;

    /** 
     * Gets an Application folder item matching the specified values.
     * 
     * @param strName The name of the application folder.
     * @param type The ApplicationFolderItemType enumeration
     * @return An Application Folder Item
     * @throws TM1Exception
     */
    public ApplicationFolderItem findFolderItem(String strName, ApplicationFolderItemType type)
            throws TM1Exception
    {
        // Searches only private items by default.
        return findFolderItem(strName, type, false);
    }

    /** 
     * Gets an Application folder item matching the specified values.
     * 
     * @param strName The name of the application folder.
     * @param type The ApplicationFolderItemType enumeration
     * @param bIsPublic The public or private flag
     * @return An Application Folder Item
     * @throws TM1Exception
     */
    public native ApplicationFolderItem findFolderItem(String strName, ApplicationFolderItemType type, boolean bIsPublic)
            throws TM1Exception;

    /** 
     * Converts a public application folder to a private application folder.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void privatize() throws TM1Exception;

    /** 
     * Converts a private application folder to a public application folder.
     *
     * @param void
     * @throws TM1Exception
     */
    public native void publish() throws TM1Exception;

    /** 
     * Creates an application folder cube reference if not existing or returns the existing one.
     * If the reference or a cube by the same name exists already, the cube is used. Otherwise a local cube reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pCube A Cube object
     * @return The Cube Reference Object
     */
    public ApplicationFolderCubeReference addCubeReference(String strName, Cube pCube)
    {
        // The add*Reference overloads default to public.
        return addCubeReference(strName, pCube, true);
    }

    /** 
     * Creates an application folder cube reference if not existing or returns the existing one.
     * If the reference or a cube by the same name exists already, the cube is used. Otherwise a local cube reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pCube A Cube object
     * @param bIsPublic The public or private flag
     * @return The Cube Reference Object
     */
    public native ApplicationFolderCubeReference addCubeReference(String strName, Cube pCube, boolean bIsPublic);

    /** 
     * Creates an application folder dimension reference if not existing or returns the existing one.
     * If the reference or a dimension by the same name exists already, the dimension is used. Otherwise a local dimension reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pDimension The Dimension object.
     * @return The Dimension Reference Object
     */
    public ApplicationFolderDimensionReference addDimensionReference(String strName,
            Dimension pDimension) {
        // Defaults to a public reference.
        return addDimensionReference(strName, pDimension, true);
    }

    /** 
     * Creates an application folder dimension reference if not existing or returns the existing one.
     * If the reference or a dimension by the same name exists already, the dimension is used. Otherwise a local dimension reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pDimension The Dimension object.
     * @param bIsPublic The public or private flag
     * @return The Dimension Reference Object
     */
    public native ApplicationFolderDimensionReference addDimensionReference(String strName,
            Dimension pDimension, boolean bIsPublic);

    /** 
     * Creates an application folder process reference if not existing or returns the existing one.
     * If the reference or a process by the same name exists already, the process is used. Otherwise a local process reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pProcess The Process object
     * @return The Process Reference Object
     */
    public ApplicationFolderProcessReference addProcessReference(String strName, Process pProcess) {
        // Defaults to a public reference.
        return addProcessReference(strName, pProcess, true);
    }

    /** 
     * Creates an application folder process reference if not existing or returns the existing one.
     * If the reference or a process by the same name exists already, the process is used. Otherwise a local process reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pProcess The Process object
     * @param bIsPublic The public or private flag
     * @return The Process Reference Object
     */
    public native ApplicationFolderProcessReference addProcessReference(String strName,
            Process pProcess, boolean bIsPublic);

    /** 
     * Creates an application folder chore reference if not existing or returns the existing one.
     * If the reference or a chore by the same name exists already, the chore is used. Otherwise a local chore reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pChore The Chore object.
     * @return The Chore Reference Object
     */
    public ApplicationFolderChoreReference addChoreReference(String strName, Chore pChore) {
        // Defaults to a public reference.
        return addChoreReference(strName, pChore, true);
    }

    /** 
     * Creates an application folder chore reference if not existing or returns the existing one.
     * If the reference or a chore by the same name exists already, the chore is used. Otherwise a local chore reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pChore The Chore object.
     * @param bIsPublic The public or private flag
     * @return The Chore Reference Object
     */
    public native ApplicationFolderChoreReference addChoreReference(String strName, Chore pChore,
            boolean bIsPublic);

    /** 
     * Get the folder items of an ApplicationFolder.
     * 
     * @param bIsPublic The public or private flag
     * @return An array of ApplicationFolderItems
     */
    public native ApplicationFolderItem[] listFolderItems(boolean bIsPublic);

    /** 
     * Creates an application folder subset reference if not existing or returns the existing one.
     * If the reference or a subset by the same name exists already, the subset is used. Otherwise a local subset reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pSubset The Subset object.
     * @return The Subset Reference Object
     */
    public ApplicationFolderSubsetReference addSubsetReference(String strName,
            Subset pSubset) {
        // Defaults to a public reference.
        return addSubsetReference(strName, pSubset, true);
    }

    /** 
     * Creates an application folder subset reference if not existing or returns the existing one.
     * If the reference or a subset by the same name exists already, the subset is used. Otherwise a local subset reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pSubset The Subset object.
     * @param bIsPublic The public or private flag
     * @return The Subset Reference Object
     */
    public native ApplicationFolderSubsetReference addSubsetReference(String strName,
            Subset pSubset, boolean bIsPublic);

    /** 
     * Creates an application folder view reference if not existing or returns the existing one.
     * If the reference or a view by the same name exists already, the view is used. Otherwise a local view reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pView The View object.
     * @return The View Reference Object
     */
    public ApplicationFolderViewReference addViewReference(String strName, View pView) {
        // Defaults to a public reference.
        return addViewReference(strName, pView, true);
    }

    /** 
     * Creates an application folder view reference if not existing or returns the existing one.
     * If the reference or a view by the same name exists already, the view is used. Otherwise a local view reference is created.
     * 
     * @param strName The name of the application folder.
     * @param pView The View object.
     * @param bIsPublic The public or private flag
     * @return The View Reference Object
     */
    public native ApplicationFolderViewReference addViewReference(String strName, View pView,
            boolean bIsPublic);

    /** 
     * Creates an application folder URL if not existing or returns the existing one.
     * 
     * @param strName The name of the application folder.
     * @param strURL The URL address.
     * @return The URL Reference
     */
    public ApplicationFolderURL addURL(String strName, String strURL) {
        // Defaults to a public URL item.
        return addURL(strName, strURL, true);
    }

    /** 
     * Creates an application folder URL if not existing or returns the existing one.
     * 
     * @param strName The name of the application folder.
     * @param strURL The URL address.
     * @param bIsPublic The public or private flag
     * @return The URL Reference
     */
    public native ApplicationFolderURL addURL(String strName, String strURL, boolean bIsPublic);

    /** 
     * Creates an application folder blob if not existing or returns the existing one.
     * 
     * @param strName The name of the application folder.
     * @param strSourceFile The source file of the BLOB attachment.
     * @return The application folder Blob
     */
    public ApplicationFolderBlob addBlob(String strName, String strSourceFile) {
        // Defaults to a public blob item.
        return addBlob(strName, strSourceFile, true);
    }

    /** 
     * Creates an application folder blob if not existing or returns the existing one.
     * 
     * @param strName The name of the application folder.
     * @param strSourceFile The source file of the BLOB attachment.
     * @param bIsPublic The public or private flag
     * @return The application folder Blob
     */
    public native ApplicationFolderBlob addBlob(String strName, String strSourceFile, boolean bIsPublic);
}
