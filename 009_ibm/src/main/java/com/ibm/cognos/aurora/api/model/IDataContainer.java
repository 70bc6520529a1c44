package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.IQueryLogicalStorage;
import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;

import java.util.List;

/**
 * Represents a named collection of nodes and other containers. Containers can be 
 * used as namespaces and are organized in a tree.
 *
 */
public interface IDataContainer extends IBinaryEncodable
{
	/**
	 * <b>Available as a property in a model-built container</b>
	 * <p>The property represents an absolute path (either on a local file system or on a network) which contains a document collection.</p>
	 * <p>The property value should be of type {@link FnRefValue}.</p>
	 */
	public static final String PROP_DOCUMENT_PATH = "documentPath";
	
	/**
	 * A container exposes both its storage and its owning model.
	 */
	IQueryLogicalStorage getQLS();
	
	IAssociativeModel getModel();
	
	/**
	 * Returns the identifier. This may be a multi-part identifier.
	 */
	MultiPartIdentifier getId();
	
	/**
	 * Returns the name of this object. This is generally typically a dot-separated name of the last object in the ID.
	 * This is also used display name of the container. This may also be used in DSQL queries.
	 * @return
	 */
	String getName();
	
	/**
	 * Returns the type of the data container.
	 * @return
	 */
	String getType();
	
	/**
	 * Returns the parent IDataContainer
	 * @return
	 */
	IDataContainer getParent();
	
	/**
	 * Returns this object's children.
	 */
	List<IDataContainer> getChildren();
	
	/**
	 * Returns a child by name.
	 * @param name
	 * @return child by name, if found otherwise null
	 */
	IDataContainer getChild(String name);
	
	/**
	 * Create a new child container 
	 * @param name
	 * @param type
	 * @return A new container created
	 */
	IDataContainer createChild(String name, String type);
	
	/**
	 * Only the items held directly by this container; use getAllDataItems to include children.
	 */
	List<IDataItem> getDataItems();
	
	/**
	 * Get all data items, including those of children.
	 * @param dataItems
	 */
	void getAllDataItems(List<IDataItem> dataItems);
	
	/**
	 * Matched against the item's name as stored in this container only.
	 */
	IDataItem getDataItemByName(String name);
	
	void addDataItem(IDataItem item);
	
	void removeDataItem(IDataItem item);
	
	List<INode> getNodes();
	
	/**
	 * Fills the caller's list instead of returning one; in the same way as getAllDataItems, it
	 * presumably includes child containers.
	 */
	void getAllNodes(List<INode> dataItems);

	void addNode(INode node);
	
	void removeNode(INode node);
	
	/**
	 * @return The names iof the additional properties on this data container
	 */
	String[] getPropertyNames();
	
	/**
	 * @param name
	 * @return  Returns the value of the property, or null if the property is absent.
	 */
	IValue getProperty(String name);
	
	/**
	 * Setting a key again presumably replaces the earlier value, since getProperty returns a
	 * single value per name.
	 */
	void setProperty(String key, IValue value);
	
}
