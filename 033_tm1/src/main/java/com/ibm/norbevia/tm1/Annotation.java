package com.ibm.norbevia.tm1;

import java.util.Date;

/**
 * Provides access to data items, consolidations, set or pick, which represent one or more cell writes into a TM1 Cube.
 * 
 *
 */
public class Annotation extends Peer
{
    // Members
    private Server m_Server;


    /**
     * The server is stored on the Java side and returned without a native call.
     */
    protected Annotation(long pointer, Server server)
    {
        super(pointer);
        m_Server = server;
    }

    /** 
     * Gets the server of the annotation.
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
     * Gets the ID of the annotation.
     * 
     * @param void
     * @return The annotation ID
     * @throws TM1Exception
     */
    public native String getID() throws TM1Exception;

    /** 
     * Gets the caption of the annotation.
     * 
     * @param void
     * @return The caption string
     * @throws TM1Exception
     */
    public native String getCaption() throws TM1Exception;

    /** 
     * Sets/Updates the caption of the annotation.
     * 
     * @param strCaption The new caption
     * @throws TM1Exception
     */
    public native void setCaption(String strCaption) throws TM1Exception;

    /** 
     * Gets the creator of the annotation.
     * 
     * @param void
     * @return The annotation creator string
     * @throws TM1Exception
     */
    public native String getCreator() throws TM1Exception;

    /** 
     * Gets the created date/time for the annotation.
     * 
     * @param void
     * @return A java.util.Date object that represents the date/time
     * @throws TM1Exception
     */
    public native Date getCreated() throws TM1Exception;

    /** 
     * Gets the user that last updated the annotation.
     * 
     * @param void
     * @return The user name
     * @throws TM1Exception
     */
    public native String getLastUpdatedBy() throws TM1Exception;

    /** 
     * Gets the date/time when the annotation was last updated.
     * 
     * @param void
     * @return A java.util.Date object that represents the date/time
     * @throws TM1Exception
     */
    public native Date getLastUpdated() throws TM1Exception;

    /** 
     * Gets the application context Array of strings that specify the applications; this annotation is applicable to.
     * 
     * @param void
     * @return The applied annotations
     * @throws TM1Exception
     */
    public native String[] getApplicationContext() throws TM1Exception;

    /** 
     * Gets the dimensional context Array of strings that specify dimensional elements of the cells; this annotation is applicable for.
     * 
     * @param void
     * @return The context strings
     * @throws TM1Exception
     */
    public native String[] getDimensionalContext() throws TM1Exception;

    /** 
     * Gets the property names of the annotations applicable to this annotation.
     * 
     * @param void
     * @return A string array of property names
     * @throws TM1Exception
     */
    public native String[] listPropertyNames() throws TM1Exception;

    /** 
     *  Checks for the existence of a property.
     * 
     * @param strName The name of the property.
     * @return The boolean result.
     * @throws TM1Exception
     */
    public native boolean hasProperty(String strName) throws TM1Exception;

    /** 
     * Gets the specified property value.
     * 
     * @param strName The name of the property.
     * @return A Variant value
     * @throws TM1Exception
     */
    public native Variant getPropertyValue(String strName) throws TM1Exception;

    /** 
     * Sets/Updates the specified property value.
     * 
     * @param strName The name of the property.
     * @param var The Variant data
     * @throws TM1Exception
     */
    public native void setProperty(String strName, Variant var) throws TM1Exception;

    /** 
     * Deletes the specified property.
     * 
     * @param strName The name of the property
     * @throws TM1Exception
     */
    public native void deleteProperty(String strName) throws TM1Exception;

    /** 
     * Lists the available attachments for this annotation.
     * 
     * @param void
     * @return An array of Blob objects
     * @throws TM1Exception
     */
    public native Blob[] listAttachments() throws TM1Exception;

    /** 
     * Finds an attachment based on the name.
     * 
     * @param strName The name of the attachment.
     * @return A Blob object attachment
     * @throws TM1Exception
     */
    public native Blob findAttachment(String strName) throws TM1Exception;

    /** 
     * Creates a new attachment object.
     * 
     * @param strName The name of the attachment.
     * @return Blob object attachment
     * @throws TM1Exception
     */
    public native Blob createAttachment(String strName) throws TM1Exception;

    /** 
     * Deletes a specific attachment.
     * 
     * @param strName The name of the attachment.
     * @throws TM1Exception
     */
    public native void deleteAttachment(String strName) throws TM1Exception;

    /** 
     * Saves any changes made to an annotation.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void save() throws TM1Exception;

    /** 
     * Saves a new or existing annotation under a different application and dimensional context.
     * 
     * @param appContext The context for a specific application.
     * @param dimContext The context for specific dimensional elements.
     * @throws TM1Exception
     */
    public native void saveAs(String[] appContext, String[] dimContext) throws TM1Exception;

    /** 
     * Performs an edit operation on an existing annotation.
     * 
     * @param void
     * @throws TM1Exception
     */
    public native void edit() throws TM1Exception;
}
