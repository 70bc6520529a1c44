package com.norbevia.xqe.metadata.provider;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IMultiRequestHandle;
import com.norbevia.xqe.metadata.MetadataKey;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base for lazily populated metadata objects. Equality, ordering and hashing all rest on
 * getObjectType() and getUniqueName(), so a subclass must override getObjectType() or these calls
 * throw UnsupportedOperationException.
 */
public abstract class Metadata implements IMetadata
{
    private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport( Metadata.class );
    
    static final long serialVersionUID = 7647274105530911872L;

	/**
     * Delimiter between the parts of a multi-part name.
     */
    public static final String MULTIPART_NAME_DELIMITER = ".";

	/**
    * connection is the IMetadataConnection we use to get at our metadata objects
    */
    private MetadataConnection connection = null;
	
    /**
	 * Type of this metadata.
	 */
	protected IDataType dataType;
    
	/**
	 * implementationObject is the underlying object we are abstracting.
	 */
	protected Object implementationObject = null;

	/**
	 * The name is string that represents the metadata.
	 */
	protected String name = null;

	/**
	 * The caption is string that represents an alternative to name if defined by modeller
	 */  
	protected String caption = null;

	/**
	 * The user entered description for the metadata object.
	 */
	protected String description = null;

	/**
	 * The user defined screen tip.
	 */
	protected String screenTip = null;

	/**
	 * Persistent ID
	 */
	protected String uniqueID = null;

    /**
     * uniqueName is a system generated unique id for the metadata object.
     */
    protected String uniqueName;

    /**
     * The unique name that was used in the V5 model
     */
    protected String v5UniqueName;
    
    /**
     * Other dynamic properties that this metadata may have
     */
    protected Map<String,Object> dynamicProperties = null;
    
	/**
	 * parentObject is this Objects' parent (may be null) .
	 */
	protected IMetadata parentObject = null;

	/**
	 * childMetadataObjects is the list of children (may be null).
	 */
	protected List<IMetadata> childMetadataObjects = null;

	/**
	 * Has object been initialised?
	 */
	protected volatile boolean initialised = false;

	/**
	 * Have object properties been initialised?
	 */
	protected volatile boolean initialisedProperties = false;

	/**
	 * Have object children been initialised?
	 */
	protected volatile boolean initialisedChildren = false;

	
	/**
	 * The cached value of hashCode().
	 */
	protected int cachedHashCode = Integer.MIN_VALUE;
	

	public void setInitialised()
	{
		initialised = true;
	}
	public boolean isInitialised()
	{
		return initialised;
	}	
	/**
	 * Shallow copy that shares the child list and property map with the source, so later changes
	 * to either object show up in both. The parent, uniqueID and v5UniqueName are not copied, nor
	 * the properties and children flags.
	 */
	protected void copyFrom(Metadata from) {
		childMetadataObjects = from.childMetadataObjects;
		connection = from.connection;
		dataType = from.dataType;
		implementationObject = from.implementationObject;
		initialised = from.initialised;
		name = from.name;
		uniqueName = from.uniqueName;
		caption = from.caption;
		description = from.description;
		screenTip = from.screenTip;
		dynamicProperties = from.dynamicProperties;
	}

	/**
	 * Called from getName, getUniqueName and getCaption on every call, and from the property
	 * getters while the map is null. An override must therefore be idempotent and cheap once it
	 * has run.
	 */
	protected void initialiseProperties()
	{
		// Do nothing.  Extensions of this class with properties must override this method and populate all the properties
	}

	protected void initialiseChildren()
	{
		// Do nothing.  Extensions of this class with children must override this method and populate all the children
	}
	
	
	/**
	 * Construct a Metadata object with the specified name.
	 * @param objectName
	 */
	public Metadata( String objectName )
	{
		this.name = objectName;
	}
	public Metadata()
	{

	}

	
    public String toDebugString()
    {
    	String className = this.getClass().getName();
    	className = className.substring(className.lastIndexOf(".")+1 );
    	StringBuilder buffer = new StringBuilder();
    	
    	buffer.append(className);
    	buffer.append(" : ");
    	buffer.append(getName());
    	
    	return buffer.toString();
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return getUniqueName();
    }
    
    
    /**
     * Get the name of this metadata object.  The name is a human readable form of the metadata object name.
     * @return the name.
     */
    @Override
    public String getName()
    {
    	initialiseProperties();
        return name;
    }

	/**
     * Get the system generated uniqueName for this metadata object.
	 */
	@Override
    public String getUniqueName()
	{
    	// Properties are loaded first so that a generated name is built from the populated name
    	// rather than a possibly null one.
    	initialiseProperties();

    	if ( null == uniqueName )
    	{
            // Generated once and then kept. A later setName does not change it, and neither do
            // equals, compareTo or the cached hash.
            uniqueName = UniqueNameGenerator.createUniqueName( getName() );
    	}
    	return uniqueName;
	}
	
	/**
	 * Set the value of name.
	 * @param aName
	 */
	public void setName(String aName)
	{
		this.name = aName;
	}

    /** {@inheritDoc} */
	@Override
	public synchronized Object getProperty(String propertyName)
	{
		// A null map means the properties have not been loaded yet. Once setProperty has created
		// the map, initialiseProperties is no longer triggered from here.
		if (dynamicProperties == null) {
			initialiseProperties();
		}
		Object result = null;
		if (dynamicProperties != null) {
			result = dynamicProperties.get(propertyName);
		}

		return result;
	}
	public synchronized void setProperty(String propertyName, Object value) {
		if (dynamicProperties == null) {
			dynamicProperties = new HashMap<String,Object>();
		}
		// A null value removes the key, so a property can never hold null.
		if (null == value) {
			dynamicProperties.remove(propertyName);
		} else {
			dynamicProperties.put(propertyName, value);
		}
	}
	public synchronized void setDynamicProperties(Map<String,Object> properties)
	{
		if (dynamicProperties == null) {
			dynamicProperties = new HashMap<String,Object>();
		}
		// Merges into the existing map, so existing keys not present in the argument are kept. A
		// null argument throws NullPointerException.
		dynamicProperties.putAll(properties);
	}
	public Object getImplementationObject() 
	{  
		return implementationObject;  
	}
	
	public void setImplementationObject(Object anImplementationObject) 
	{  
		implementationObject = anImplementationObject;  
	}   
	
	/** {@inheritDoc} */
    @Override
    public MetadataConnection getConnection() 
    {
        return connection;
    }
    
    public void setConnection( MetadataConnection conn ) 
    {  
        connection = conn;
    } 

	public boolean isPrimitive()
	{
		return false;
	}
	public boolean isMetadata()
	{
		boolean flag = true;
		return flag;
	}
	public boolean isResultSet()
	{
		boolean flag = false;
		return flag;
	}
	
    /** {@inheritDoc} */
    @Override
    public Set<String> getAvailableProperties()
    {
    	// Copies the key set so that callers cannot change the live property map through it.
    	Map<String,Object> props = getDynamicProperties();
    	if (null == props) {
    		return Collections.emptySet();
    	}
    	return new HashSet<String>(props.keySet());
    }
    
    public synchronized Map<String,Object> getDynamicProperties()
    {
    	if (dynamicProperties == null) {
    		initialiseProperties();
    	}
    	return dynamicProperties;
    }
    protected synchronized boolean hasDynamicProperties()
    {
    	return dynamicProperties != null;
    }
    
	/**
	 * Return a copy of the child metadatas for this metadata object.
	 * <p>
	 * If the children have not been populated return null.
	 * 
	 * @return a List of IMetadata.
	 */
	@Override
	public synchronized List<IMetadata> getChildMetadataObjects()
	{
		// Children load only while the list is null. A subclass that leaves it null will reload
		// them on every call and get null back.
		if ( childMetadataObjects == null )
		{
			initialiseChildren();
			populateChildren();
		}
		List<IMetadata> result = null;
		if ( childMetadataObjects != null )
		{
			result = new ArrayList<IMetadata>();
			result.addAll( childMetadataObjects );
		}
		return result;
	}

	/**
	 * Populate the members list.  The default is to do nothing.  Subclasses must override this method
	 * and populate their own members.
	 * 
	 */
	public void populateChildren()
	{
		// Do nothing.  Extensions of this class must override this method and populate their members
	}

	/** {@inheritDoc} */
	@Override
	public IDataType getDataType()
	{
		return this.dataType;
	}

	public void setDataType( IDataType dt )
	{
		this.dataType = dt;
	}

	/**
	 * Add a member metadata object.
	 * @param child IMetadata object to add.
	 */
	public synchronized void addChildMetadataObject(IMetadata child)
	{
		if ( this.childMetadataObjects == null)
		{
			this.childMetadataObjects = new ArrayList<IMetadata>();
		}

		// Duplicates are detected through equals, which means the same object type and unique
		// name, so a distinct object with a matching name is dropped silently.
		if ( !this.childMetadataObjects.contains(child) )
		{
		    
			this.childMetadataObjects.add(child);
			((Metadata) child).setParentMetadataObject(this);
		}
	}

	@Override
	public MetadataType getObjectType()
	{
		throw new UnsupportedOperationException();
	}
	
	public void toXML( XMLWriter xmlWriter )
	{
	}

	public Object toJSON()
	{
		throw new UnsupportedOperationException();
	}
	
	public Object copy() throws CloneNotSupportedException {
		throw new CloneNotSupportedException( this.getClass().getName() );
	}
	
	public void copyFrom(IValue dValue)
	  throws ValueMethodNotImplementedException
	{
		throw new ValueMethodNotImplementedException(this.getClass().getName() + ".copyFrom(Value dValue)");
	}

	/** {@inheritDoc} */
    @Override
	public String getID()
	{
		return getV5UniqueName();
	}
	
    /** {@inheritDoc} */
    @Override
	public String getV5UniqueName()
    {
    	return v5UniqueName;
    }
    public void setV5UniqueName(String theV5UniqueName)
    {
    	v5UniqueName = theV5UniqueName;
    }
    
	public String getParentObjectUniqueName()
	{
		String parentUniqueName = null;
		if (getParentObject()!= null)
		{
			parentUniqueName = getParentObject().getUniqueName();
		}
		return parentUniqueName;
	}

    public int sizeOf()
    {
		return ValueSizeInfo.getSizeOf( ValueSizeInfo.ValueEntry.DEFAULT );
    }
    
    /** {@inheritDoc} */
    @Override
	 public boolean hasChildMetadataObjects()
	 {
	 	return true;
	 }
    
    /** {@inheritDoc} */
    @Override
	public String getDescription()
	{
		// Null is returned as "" so that callers need no null check. The screen tip follows the
		// same rule.
		String result = "";
		if ( description != null )
    	{
			result = this.description;
    	}
    	return result;
	}
	
    /** {@inheritDoc} */
    @Override
	public String getScreenTip()
	{
		String result = "";
		if ( screenTip != null )
    	{
			result = this.screenTip;
    	}
    	return result;
	}
	
    /** {@inheritDoc} */
    @Override
	public String getUniqueID()
	{
    	return uniqueID;  	
	}

    /** {@inheritDoc} */
    @Override
    public String getCaption()
	{
    	initialiseProperties();
    	// With no caption set, the name stands in for it.
    	if (null == caption) {
    		return getName();
    	}
    	return caption;
	}

    public void setDescription(String theDescription)
	{
    	this.description = theDescription;
	}

	
	public void setScreenTip( String theScreenTip )
	{
    	this.screenTip = theScreenTip;
	}

	
	public void setUniqueID(String theUniqueID)
	{
		this.uniqueID = theUniqueID;
	}
	
	public void setCaption(String theCaption)
	{
		this.caption = theCaption;
	}
	
	public void setUniqueName(String theUniqueName)
	{
		this.uniqueName = theUniqueName;
	}
	
	/**
	 * Set the parent metadata object.
	 * @param parent parent IMetadata parent
	 */
	@Override
	public void setParentMetadataObject(IMetadata parent)
	{
		this.parentObject = parent;
	}

	/**
	 * Gets the parent metadata object, which may be null.
	 * @return IMetadata parent object.
	 */
	@Override
	public IMetadata getParentObject()
	{
		return this.parentObject;
	}

    @Override
	public int compareTo( Object other )
	{
		// Null and non-IMetadata arguments rank before this object. Otherwise the order is by
		// object type, then by unique name.
		if ( null == other )
		{
			return -1;
		}
		else if ( this == other )
		{
			return 0;
		}
		else if ( !(other instanceof IMetadata) )
		{
			return -1;
		}
		
		// Now compare based on the object-type and uniqueName()...
		IMetadata otherMetadata = (IMetadata)other;
		
		CompareToBuilder ctb = new CompareToBuilder();
		
		ctb.append( this.getObjectType(), otherMetadata.getObjectType() );
		ctb.append( this.getUniqueName(), otherMetadata.getUniqueName() );
		
		return ctb.toComparison();
	}
    
    @Override
    public boolean equals( Object other )
    {
    	if ( null == other )
    	{
    		return false;
    	}
    	else if ( this == other )
    	{
    		return true;
    	}
    	else if ( !( other instanceof IMetadata ) )
    	{
    		return false;
    	}
    	
    	// Otherwise, if the type or the unique names are not equal, then not equal
    	IMetadata otherMetadata = (IMetadata)other;
    	
    	if ( this.getObjectType() != otherMetadata.getObjectType() )
    	{
    		return false;
    	}
    	
    	String thisUN = this.getUniqueName();
    	String otherUN = otherMetadata.getUniqueName();
    	
    	// The reference check also covers the case where both names are null. A null name here
    	// together with a non-null name on the other object throws NullPointerException.
    	if ( ( thisUN != otherUN ) && ( !thisUN.equals( otherUN) ) )
    	{
    		return false;
    	}

    	// Success!
    	return true;
    }
    
    @Override
    public int hashCode()
    {
    	// The hash is computed once from the type and unique name. Changing the unique name
    	// afterwards leaves a stale hash behind, and the cache is not synchronized.
    	if ( this.cachedHashCode == Integer.MIN_VALUE )
    	{
    		HashCodeBuilder hcb = new HashCodeBuilder();

    		hcb.append( this.getObjectType().ordinal() );
    		hcb.append( this.getUniqueName() );

    		this.cachedHashCode = hcb.toHashCode();

    		// MIN_VALUE marks "not yet computed"
    		if (this.cachedHashCode == Integer.MIN_VALUE) {
    			// A real hash of MIN_VALUE is stored as 0 so that the sentinel still means "not
    			// yet computed".
    			this.cachedHashCode = 0;
    		}
    	}

    	return this.cachedHashCode;
    }
    
    public int fastHash()
    {
    	return hashCode ();
    }
 
    public Object hashKey()
    {
    	// The key holds the same type and name pair that equals compares.
    	MetadataKey result = new MetadataKey( new Object[] { this.getObjectType(), this.getUniqueName() } );
    	return result;
    }

    
    /**
     * The collator is ignored, since unique names are matched exactly.
     */
    public Object hashKey( Collator collator )
    {
        return hashKey();
    }

    
    /** {@inheritDoc} */
	@Override
    public BeanPropertySupport getBeanPropertySupport()
    {
    	return BEAN_PROPERTY_SUPPORT; 
    }
    @Override
    public boolean isDMR()
	{
    	return false;
	}
    @Override
    public boolean isMFW()
	{
    	return false;
	}

	@Override
	public IMetadata getParentObjectSkipFolders() {
		return null;
	}
	@Override
	public boolean isAccessible() {
		return false;
	}
	@Override
	public IMultiRequestHandle[] getHandles() {
		return null;
	}
	@Override
	public List<IMetadata> getDescendantMetadataObjectsSkipFolders() {
		return null;
	}

	@Override
	public boolean isHidden() {
		return false;
	}
	@Override
	public boolean isVisible(boolean inShortcut) {
		return false;
	}
	
}
