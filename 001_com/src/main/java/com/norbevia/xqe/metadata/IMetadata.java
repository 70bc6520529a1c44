package com.norbevia.xqe.metadata;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.util.apache.Named;
import com.norbevia.xqe.util.bean.BeanPropertySupport;

import java.util.List;
import java.util.Set;

/**
 * Base interface for metadata objects.
 */
public interface IMetadata extends Comparable<Object>, Named
{
    /**
     * Returns a string representing the unique name of this object.  The uniqueName will be in the following format
     * [Connection Name].[Parent Qualifier].[Object Name]
     * @return The canonical object name.
     */
	String getUniqueName();

    /**
     * Returns the list of all property names available to this object.
     * @return A non-null list of property names available to this object
     */
    Set<String> getAvailableProperties();

    /**
     * If a property exists with the passed in name, this will return the value.
     * @param name the name of the property to get
     * @return The value. Return null if property is NOT available.
     */
    public Object getProperty(String name);

    /**
     * Gets datatype for datatype properties. returns null for other objects
     * @return
     */
    IDataType getDataType();
    
    /** gets the connection to the metadata provider that knows about this object
     * @return connection to metadata provider
     */
    public MetadataConnection getConnection();
    
    /**
     * Gets the parent metadata object for this IMetadata Object.  Only the "root" object will have no 
     * parent metadata object.  If this object has no parent metadata object, this will
     * return null.
     * @return IMetadata - the parent metadata object for this metadata object
     */
    IMetadata getParentObject();

    /**
     * Like getChildMetadataObjects, get a list of objects underneath this object in the 
     * metadata tree up to one level deep.  The difference with this version of the method
     * is that it will skip over any folders (including cube folders) and instead return
     * the first non-folder child below the folder.
     */
    List<IMetadata> getDescendantMetadataObjectsSkipFolders ();

    /**
     * Returns a list of all metadata objects immediately underneath this one in the metadata
     * tree.
     * @return An empty list if no children exist, non null otherwise
     */
    List<IMetadata> getChildMetadataObjects();

    /**
     * Returns the type of this object.
     * @return Do not return null.
     */
    MetadataType getObjectType();

    /**
     * Returns a string representing the unique name of this object in the old
     * v5 format.  MDDS is using this format still.  Notice the ID between
     * connection and parents.
     * @return
     */
    public String getV5UniqueName();

    /**
     * The ID of this metadata object, for numeric style unique IDs.
     * @return The ID
     */
    public String getID();

    /**
     * Indicates whether or not this object has children metadata objects
     * @return True if it does have children, false otherwise.
     */
    boolean hasChildMetadataObjects();

    /**
     * Returns the description attribute 
     * @return
     */
    String getDescription();
    
    /**
     * Returns the screenTip attribute
     * @return
     */
    String getScreenTip();

    /**
     * Get the uniqueID for this metadata object
     * @return uniqueID
     */
    String getUniqueID();

    /**
     * Returns a metadata object's caption.
     * @return
     */
	String getCaption();

    /**
     * Returns the 'bean' object that all IMetadata objects use for entity-like functionality
     * @return BeanPropertySupport
     */
    BeanPropertySupport getBeanPropertySupport();

    /**
     * Returns <code>true</code> if this metadata object is defined in a DMR data source 
     * (DMRCube or DMRelational).
     */
    public boolean isDMR();
    
    /**
     * Returns <code>true</code> if this metadata object is defined in a MFW data source
     */
    boolean isMFW();

    /**
     * Finds the first parent object (may be name-space) non-folder)
     * @return parent object 
     */
    public IMetadata getParentObjectSkipFolders();

    /**
     * Indicated if the provider says this object is accessible (valid and not missing) from our side
     * @return true for accessible object
     */
    boolean isAccessible();

    /**
     * returns whether this object is hidden within the metadata
     * @return true if hidden
     */
    public boolean isHidden();

    /**
     * Returns true if this object is visible in this metadata context (not hidden in metadata and not filtered out by MDDS ordinals or querySubject cubeRefs sections)
     * @param includeHiddenObjects if true hidden objects/relationships will be considered visible, excluded if false
     * @return return true if filterFactory does not remove this item 
     */
    boolean isVisible(boolean includeHiddenObjects);
	
	/**
	 * Explicitly sets the direct parent metadata object for this metadata object.
	 * @param parent the direct parent metadata object for this object.
	 */
	void setParentMetadataObject(IMetadata parent);	
    

	/** Retrieve the array of handles allocated against this node.
	 * 
	 * Method added to let the Cleanup code know when a node is completely gone from the mdlcache
	 * and then it can clean up and free this array
	 */
	IMultiRequestHandle[] getHandles();
}
