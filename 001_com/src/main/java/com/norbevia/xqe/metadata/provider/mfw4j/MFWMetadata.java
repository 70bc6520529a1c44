/*
 * Wraps one node of a model, reached through an MFWMetadataConnection, as an IMetadata object. The
 * node is the last entry of a handle chain whose earlier entries, including any shortcut nodes,
 * form the path that led to it. Every model read goes through the connection's query helpers,
 * starting at that last handle or at a handle passed in. Dynamic properties, children, caption,
 * hash code and scope relationships are each built on first use and then cached in fields.
 * Identity in equals, hashCode and compareTo rests on getID, which returns null here until a
 * subclass overrides it.
 */
package com.norbevia.xqe.metadata.provider.mfw4j;

import com.norbevia.mfw4j.framework.MFWModelRes;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.ValueMethodNotImplementedException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.wrapper.ScopeRelationshipWrapper;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.bean.BeanPropertySupport;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.builder.CompareToBuilder;

public abstract class MFWMetadata implements IMetadata
{
  /**
   * One instance is shared by every object of this class and its subclasses, and
   * getBeanPropertySupport returns it.
   */
  private static final BeanPropertySupport BEAN_PROPERTY_SUPPORT = new BeanPropertySupport(MFWMetadata.class);

  /**
 * For serialization of Model objects
 */
  static final long serialVersionUID = 7647274105530911872L;
  public static final String MULTIPART_NAME_DELIMITER = ".";

  /**
   * makeJavaIdentifier keeps only these ASCII letters, digits and the underscore; every other
   * character, including '$' and non-ASCII letters, is dropped.
   */
  private static final String ALLOWED_JAVA_IDENTIFIER_CHARS = "_abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

  /**
   * Filled lazily by getCaption; while the query result is null the model is queried again on
   * every call.
   */
  protected String caption = null;

  protected final MFWMetadataConnection connection;

  /**
   * getHandle treats the last element as this object's own node; buildShortcutHandleList and
   * queryParentObject treat the earlier elements as the path leading to it.
   */
  protected final MFWMultiRequestHandle[] handles;

  /**
   * Built once by getDynamicProperties under the object's lock and then held as an unmodifiable
   * map.
   */
  private Map<String,Object> dynamicProperties = null;

  protected IMetadata parentObject = null;

  /**
   * Cached by getChildMetadataObjects as an unmodifiable list; null means not yet built.
   */
  protected List<IMetadata> childMetadataObjects = null;

  /**
   * Cached by getScopeRelationships, which hands out clones so that callers cannot change this
   * array.
   */
  protected IScopeRelationship[] scopeRelationships;

  /**
   * Memo for getScopeRelationship; ConcurrentHashMap cannot store null values, so a failed lookup
   * is stored as ScopeRelationshipWrapper.NULL_SCOPEREL.
   */
  protected final Map<IMetadata,IScopeRelationship> otherMetadataToScopeRelationship =
    new ConcurrentHashMap<IMetadata,IScopeRelationship>();

  /**
   * Set on the first hashCode call and reused afterwards, so later changes to getID are not
   * reflected.
   */
  private Integer hashCode = null;

  /**
   * A null connection is refused with an XQERuntimeException, but a null handle array is accepted
   * and leaves getHandle returning null, which makes property and child lookups come back empty.
   */
  public MFWMetadata(MFWMetadataConnection mfwConnection, MFWMultiRequestHandle[] mfwHandles)
  {
    if ( mfwConnection == null )
      throwInvalidObject();
    connection = mfwConnection;
    handles = mfwHandles;
    if ( null != handles )
    {
      for ( int i = 0; i < handles.length; i++ )
      {
        // Every handle in the chain is persisted here; a null element in the array would throw
        // NullPointerException.
        handles[i].persist();
      }
    }
  }

  protected void throwInvalidObject( )throws XQERuntimeException
  {
    throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                   "An attempt to construct invalid metadata object" );
  }

  protected void throwNotImplemented( ) throws XQERuntimeException
  {
    throw new XQERuntimeException( XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                   "not implemented" );
  }

  public boolean isInitialised( )
  {
	  return true;
  }

  protected void initialiseChildren( )
  {
  }

  public String toString( )
  {
    // The base getID returns null, so this prints "null" unless a subclass supplies an ID.
    return getID();
  }

  public String toString( int depthLimit )
  {
    return getConnection().toString( getHandle(), depthLimit );
  }

  /**
   * Override this method in subclasses where name exists.
   * @see com.norbevia.xqe.metadata.IMetadata#getName()
   */
  public String getName()
  {
      return null;
  }

  /**
   * Override this method in subclasses where unique name exists.
   * @see com.norbevia.xqe.metadata.IMetadata#getUniqueName()
   */
  public String getUniqueName()
  {
      return null;
  }

  /**
   * Retrieves the named property associated with this metadata object.
   * @param propertyName The name of the property to retrieve. Must not be null.
   * @return The named property associated with this metadata object, or null if the object doesn't have a particular property name.
   */
  public Object getProperty( String propertyName )
  {
      // Values come from the lazily built map, so they are the String values read from the model;
      // an unknown name gives null.
      return getDynamicProperties().get(propertyName);
  }

  public MFWMultiRequestHandle[] getHandles()
  {
    return handles;
  }

  /**
   * Get the last handle in the chain.
   * @return The last handle in the chain.
   */
  public MFWMultiRequestHandle getHandle()
  {
      // An empty or null chain gives null; otherwise the element at length - 1 is this object's
      // node.
      MFWMultiRequestHandle handle = null;
      if (handles != null && handles.length >= 1)
      {
          handle = handles[(handles.length - 1)];
      }
      return handle;
  }

  public MFWMetadataConnection getConnection()
  {
    return connection;
  }

  public boolean isPrimitive()
  {
    /*
     * IMetadata object cannot be the same as Primitive 
     */
    return false;
  }

  public boolean isMetadata()
  {
    /*
     * IMetadata object is always a Metadata 
     */
    return true;
  }

  public boolean isResultSet()
  {
    return false;
  }

  public boolean isNull()
  {
	  return false;
  }

  public boolean isDMR() {
	  return false;
  }

  public void setNull( ) throws ValueMethodNotImplementedException
  {
    throw new ValueMethodNotImplementedException( this.getClass().getName() + ".setNull()" );
  }

  /**
   * Return a <code>Set</code> containing the names of all dynamic properties of this object.
   *
   * @return names of the dynamic properties of this object
   */
  public Set<String> getAvailableProperties()
  {
    return getDynamicProperties().keySet();
  }
  
  /**
   * Two model layouts feed the map: property children of the node map their name to their value
   * directly, and child objects named "property" carry a "name" and a "__Value" property node that
   * become one entry. For example, a "property" child holding name=format and __Value=currency
   * adds format -> currency. A later entry with an existing name replaces the earlier one. When
   * there is no handle, or the handle is itself a property, the map is empty.
   */
  protected synchronized Map<String,Object> getDynamicProperties()
  {
    if ( dynamicProperties == null )
    {
      Map<String,Object> properties = new HashMap<String,Object>();

      MFWMultiRequestHandle node = getHandle();
      if (node != null && !node.isProperty())
      {
          MFWMultiRequestGateway gateway = getConnection().getGateway();
          MFWMultiRequestHandle[] children = gateway.getAllObjectChildren(node);
          for (int i= 0; i < children.length; i++)
          {
            if ( children[i].isProperty() )
            {
              String propertyName = children[i].getName();
              String propertyValue = gateway.getPropertyValue( children[i] );
              properties.put( propertyName, propertyValue );
            }
            else
            {
              MFWMultiRequestHandle childObject = children[i];

              String objectType = childObject.getName().intern();
              if ( "property".equals( objectType ) )
              {
                String propertyName = null;
                String propertyValue = null;

                MFWMultiRequestHandle[] childPropNodes = gateway.getAllObjectChildren( childObject );
                for ( int k = 0; k < childPropNodes.length; k++ )
                {
                  if ( childPropNodes[k].isProperty() )
                  {
                    if ( "name".equals(childPropNodes[k].getName()) )
                    {
                      propertyName = gateway.getPropertyValue( childPropNodes[k] );
                    }
                    else if ( "__Value".equals(childPropNodes[k].getName()) )
                    {
                      propertyValue = gateway.getPropertyValue( childPropNodes[k] );
                    }
                  }
                }
                

                // A "property" object missing either its name or its value is skipped rather than
                // stored with a null part.
                if (propertyName != null && propertyValue != null)
                  properties.put(propertyName, propertyValue);
              }
            }
          }
      }
      // Cached as unmodifiable, so the key set returned by getAvailableProperties cannot be
      // changed by callers either.
      dynamicProperties = Collections.unmodifiableMap( properties );
    }

    return dynamicProperties;
  }
  /**
   * Each child is built from the shortcut handles of this object's chain (all entries before the
   * last) plus the child's handle, and this object's own handle is not in that array. For example,
   * with the chain [S, F, X], where S is a shortcut, a child C of X is built from [S, C]. Children
   * that the connection cannot turn into metadata (null results) are left out.
   */
  public List<IMetadata> getChildMetadataObjects( )
  {
    if ( childMetadataObjects == null )
    {
      List<IMetadata> children = new ArrayList<IMetadata>();
      if ( getHandle() != null )
      {
        List<MFWMultiRequestHandle> handleList = null;
        handleList = buildShortcutHandleList();
        // Query all the immediate children, and create a new MFWMetadataObject for each child
        MFWMultiRequestHandle[] childrenHandles = getConnection().getGateway().getAllObjectChildren( getHandle() );
        // Create child objects based on the handles
        for ( MFWMultiRequestHandle childHandle : childrenHandles )
        {
          IMetadata childObj;

          // One list is reused for every child: the child is appended, the array is built from the
          // list, and the child is then removed so that the next child starts from the same
          // shortcut prefix.
          handleList.add(childHandle);

          childObj = getConnection().mfwObjectToMetadataObject( handleList.toArray(new MFWMultiRequestHandle[handleList.size()]) );

          if( childObj != null ){
            children.add( childObj );
          }
          handleList.remove(childHandle);
        }
      }
      childMetadataObjects = Collections.unmodifiableList( children );
    }
    return childMetadataObjects;
  }
  
  /**
   * Hook for subclasses to populate their child objects ahead of time; does nothing by default.
   */
  public void populateChildren( )
  {
    
  }
  
  public IDataType getDataType( )
  {
    return null;
  }
  
  /**
   * Retrieve the datatype from the Model.
   * @return The datatype of this object, or null if it is not known.
   */
  protected IDataType getDataTypeFromModel( )
  {
    // Reads the datatype, precision and scale values of this node; "zero" and a missing value both
    // give 0, and any other text must parse as an int or Integer.valueOf throws
    // NumberFormatException.
    IDataType datatype = null;
    short propertyRID = -1;
    String mfwDatatype = null;
    String mfwPrecision = null;
    int precision = 0;
    String mfwScale = null;
    int scale = 0;

    // Get the required properties from the Model.
    propertyRID = MFWModelRes.getInstance().RID_datatype;
    mfwDatatype = queryValue(propertyRID);

    propertyRID = MFWModelRes.getInstance().RID_precision;
    mfwPrecision = queryValue(propertyRID);
    
    if ( mfwPrecision != null )
    {
      if ( "zero".equals( mfwPrecision ) )
      {
        precision = 0;
      }
      else
      {
        precision = Integer.valueOf( mfwPrecision ).intValue();
      }
    }

    // A precision of 0 needs the datatype to be known; if convertDataType returns null, an
    // XQERuntimeException is thrown, while a nonzero precision skips this check.
    if ( precision == 0 )
    {       
      IDataType dataType = MFWConstant.convertDataType(mfwDatatype);
      
      if (dataType == null)
      {
    	  throw new XQERuntimeException();
      }
      
      /*
       * Derive the precision of decimals from their size
       */
      
      if ( dataType == DecimalType.DEFAULT_DECIMALTYPE )
      {
        propertyRID = MFWModelRes.getInstance().RID_size;
        String mfwSize = queryValue(propertyRID);
        if( mfwSize != null )
        {
          int size = Integer.valueOf( mfwSize ).intValue();

          if ( size > 0 )
          {
            // Decimal precision is derived from the stored size; for example, size 8 gives 8*2 - 1
            // = 15 digits, while a size of 0 or less leaves the precision at 0.
            precision = (size*2 - 1);
          }
        }
      }
    }
    
    propertyRID = MFWModelRes.getInstance().RID_scale;
    mfwScale = queryValue(propertyRID);
    

    if ( mfwScale != null )
    {
      if ( "zero".equals( mfwScale ) )
      {
        scale = 0;
      }
      else
      {
        scale = Integer.valueOf( mfwScale ).intValue();
      }
    }

    // The raw model datatype string is passed on together with the derived scale and precision.
    datatype = MFWConstant.constructDatatype(mfwDatatype, scale, precision);

    return datatype;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getObjectType()
   */
  public MetadataType getObjectType()
  {
	// Subclasses must override this method; equals and compareTo call it when comparing against
	// IMetadata objects that are not MFWMetadata.
	throw new UnsupportedOperationException();  
  }

  /**
   * @see com.norbevia.xqe.data.values.IValue#toXML()
   */
  public void toXML( XMLWriter xmlWriter )
  {
      // Do nothing
  }

  /**
   * @see com.norbevia.xqe.data.values.IValue#copy()
   */
  public Object copy() throws UnsupportedOperationException
  {
    throw new UnsupportedOperationException( );

  }

  /**
   * @see com.norbevia.xqe.data.values.IValue#copyFrom(com.norbevia.xqe.data.values.IValue)
   */
  public void copyFrom(IValue dValue) throws ValueMethodNotImplementedException
  {
     throw new ValueMethodNotImplementedException( getClass().getName() + ".copyFrom(Value dValue)" );
  }

  /**
   * @see com.norbevia.xqe.data.values.IValue#makeJavaIdentifier()
   */
  public String makeJavaIdentifier( )
  {
    // Builds the result from getName by dropping characters outside the allowed set; for example,
    // "Sales Amount-2" gives "SalesAmount2". A leading digit is kept, and a name with no allowed
    // characters gives "". The base getName returns null, which makes toCharArray throw.
    StringBuffer sb = new StringBuffer();
    char[] chars = getName().toCharArray();

    for ( int i = 0; i < chars.length; i++ )
    {
      if ( ALLOWED_JAVA_IDENTIFIER_CHARS.indexOf(chars[i]) >= 0 )
        sb.append(chars[i]);
    }

    return sb.toString();
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getV5UniqueName()
   */
  public String getV5UniqueName( )
  {
    // Override where required.
    return null;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getV5UniqueNameInExpressionLocale()
   */
  public String getV5UniqueNameInExpressionLocale( )
  {
	  // Override where required.
	  return null;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getParentObjectUniqueName()
   */
  public String getParentObjectUniqueName()
  {
    // Uses the parent set through setParentMetadataObject, not queryParentObject, so the result is
    // null until a parent has been assigned.
    String parentUniqueName = null;
    if (getParentObject() != null)
    {
      parentUniqueName = getParentObject().getUniqueName();
        
    }
    return parentUniqueName;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#sizeOf()
   */
  public int sizeOf()
  {
    return 16;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#hasChildMetadataObjects()
   */
  public boolean hasChildMetadataObjects()
  {
    // Returns true without checking the model; getChildMetadataObjects may still return an empty
    // list.
    return true;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getDescription()
   */
  public String getDescription()
  {
    return null;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getUniqueID()
   */
  public String getUniqueID()
  {
    return null;
  }

  public String getCaption()
  {
    if (caption == null)
    {
      caption = queryCaption();
    }
    return caption;
  }
  public String getID()
  {
	  return null;
  }

  public void setParentMetadataObject(IMetadata parent)
  {
    parentObject = parent;
  }

  public IMetadata getParentObject()
  {
    return parentObject;
  }

  /**
  * queries parent object directly from model. Different on IMetadata...
  */
  public IMetadata queryParentObject()
  {
    // With a chain of two or more handles, the chain is scanned leftwards from the entry before
    // this node, skipping folder, hierarchyFolder, measureFolder and queryItemFolder nodes. For
    // example, [S, N, F, X] skips the folder F and stops at N; if S is a shortcut whose target is
    // an INamespace, S becomes the parent instead of N. If every earlier entry is a folder kind,
    // the parent is left at the first entry. With a chain of one handle, getParent is followed
    // upwards past the same folder kinds instead.
    MFWMultiRequestHandle parentHandle = null;
    MFWMultiRequestHandle[] currentHandles = getHandles();
    
    if (currentHandles == null)
      return null;
    
    int handleLength = currentHandles.length;

    // The parent is the first handle from right to left that is not a folder,
    // hierarchyFolder, measureFolder or queryItemFolder. If that handle is owned by
    // a shortcut to a namespace, the shortcut is the parent.
    if ( handleLength > 1 )
    {
      for (int index = handleLength - 2; index >= 0; index--)
      {
        parentHandle = currentHandles[index];
        
        int parentHandleID = parentHandle.getNameRID();
        if ( parentHandleID != MFWModelRes.getInstance().RID_folder
          && parentHandleID != MFWModelRes.getInstance().RID_hierarchyFolder
          && parentHandleID != MFWModelRes.getInstance().RID_measureFolder
          && parentHandleID != MFWModelRes.getInstance().RID_queryItemFolder )
        {
          if ( index > 0 ) 
          {
            MFWMultiRequestHandle grandparentHandle = currentHandles[index-1];
            if ( grandparentHandle.getNameRID() == MFWModelRes.getInstance().RID_shortcut )
            {
              // The owning namespace should prevail.
              MFWShortcut shortcut = (MFWShortcut)getConnection().mfwObjectToMetadataObject( grandparentHandle );
              if ( shortcut.getTarget() instanceof INamespace )
              {
                // parentHandle should be the shortcut
                parentHandle = grandparentHandle;
              }
            }
          } 
          break; // Done if parent is found.
        }
      }
    }
    else
    {
      parentHandle = getHandle().getParent();
      
      short parentHandleID = parentHandle.getNameRID();
      while ( parentHandleID == MFWModelRes.getInstance().RID_folder
           || parentHandleID == MFWModelRes.getInstance().RID_hierarchyFolder
           || parentHandleID == MFWModelRes.getInstance().RID_measureFolder
           || parentHandleID == MFWModelRes.getInstance().RID_queryItemFolder )
      {
        parentHandle = parentHandle.getParent();
        parentHandleID = parentHandle.getNameRID();
      }
    }

    // Only a null parent handle counts as invalid; the handle found is then turned into metadata
    // by the connection.
    if (parentHandle == null)
      throwInvalidObject();
  
    IMetadata parent;
    parent = getConnection().mfwObjectToMetadataObject( parentHandle );
        
    return parent;
  }

  /**
   * Null and non-IMetadata arguments make this object sort first. Two MFWMetadata objects are
   * ordered by getID, while any other IMetadata is ordered by object type and then by unique name.
   */
  public int compareTo(Object other)
  {
    if ( null == other )
    {
      return -1;
    }
    
    if ( this == other )
    {
      return 0;
    }
    
    if ( !(other instanceof IMetadata) )
    {
      return -1;
    }
    IMetadata otherMetadata = (IMetadata)other;
    CompareToBuilder ctb = new CompareToBuilder();
    if ( otherMetadata instanceof MFWMetadata )
    {
      MFWMetadata metadata = (MFWMetadata)otherMetadata;
      ctb.append(getID(), metadata.getID());
    }
    else
    {
      ctb.append( this.getObjectType(), otherMetadata.getObjectType() );
      ctb.append( this.getUniqueName(), otherMetadata.getUniqueName() );
    }
    return ctb.toComparison();
  }

  public boolean equals(Object other)
  {
    boolean equal = false;
    if ( other == null )
    {
      equal = false;
    }
    else if ( other == this )
    {
      equal = true;
    }
    else if ( other instanceof MFWMetadata )
    {
      MFWMetadata otherMetadata = (MFWMetadata)other;
      // Two distinct MFWMetadata objects are equal only when both IDs are non-null and equal, so
      // objects without IDs are equal only to themselves.
      equal = getID() != null && otherMetadata.getID() != null &&
        getID().equals( otherMetadata.getID() );
    }
    else if ( other instanceof IMetadata )
    {
      IMetadata otherMetadata = (IMetadata)other;
      // With the base getObjectType this branch throws UnsupportedOperationException, so a
      // subclass compared with foreign IMetadata must override that method.
      equal =
        this.getObjectType() == otherMetadata.getObjectType() &&
        this.getUniqueName().equals( otherMetadata.getUniqueName() );
    }
    return equal;
  }

  public int hashCode()
  {
    // Requires a non-null getID on the first call; the cached value must stay consistent with
    // equals, which compares the IDs.
    if(hashCode==null)
    	hashCode=getID().hashCode();
    return hashCode;
  }

  public BeanPropertySupport getBeanPropertySupport()
  {
    return BEAN_PROPERTY_SUPPORT;
  }
  
  /**
   * These helpers delegate to the connection, starting either at this object's last handle or at
   * the handle given, and following the child resource ID and then any descendant IDs in order.
   */
  protected MFWMultiRequestHandle queryHandle( short ridChild, short... ridDescendants )
  {
      return getConnection().queryHandle( getHandle(), ridChild, ridDescendants );
  }

  protected MFWMultiRequestHandle[] queryHandles( short ridChild, short... ridDescendants)
  {
      return getConnection().queryHandles( getHandle(), ridChild, ridDescendants );
  }

  protected MFWMultiRequestHandle[] queryHandles( MFWMultiRequestHandle handle, short ridChild, short... ridDescendants)
  {
      return getConnection().queryHandles( handle, ridChild, ridDescendants );
  }

  protected String queryValue( short ridChild, short... ridDescendants )
  {        
      return getConnection().queryValue(getHandle(), ridChild, ridDescendants);
  }

  protected String queryValue( MFWMultiRequestHandle handle, short ridChild, short... ridDescendants )
  {        
      return getConnection().queryValue(handle, ridChild, ridDescendants);
  }

  // Use these when the query contains a shortcut and uses data from the target object.
  protected MFWMultiRequestHandle[] queryHandles(String query)
  {
    return getConnection().queryHandles(getHandle(), query);
  }

  protected String queryValue( MFWMultiRequestHandle handle, String query )
  {
    return getConnection().queryValue(handle, query);
  }

  protected String queryValue( MFWMultiRequestHandle handle )
  {
    return getConnection().queryValue(handle);
  }

  protected String queryValue()
  {
    return queryValue( getHandle() );
  }

  protected MFWMultiRequestHandle queryHandle(String query)
  {
      return getConnection().queryHandle( getHandle(), query );
  }

  protected String queryValue(String query)
  {
      return getConnection().queryValue( getHandle(), query );
  }

  protected String buildDefaultUniqueName()
  {
    // Derived only from getName, so the name must be available before this is called.
    String uName = UniqueNameGenerator.createUniqueName(getName());
    return uName;
  }

  protected boolean containsShortcut()
  {
    // True when any handle in the chain, including this object's own last handle, is a shortcut
    // node.
    boolean res = false;
    MFWMultiRequestHandle[] handles = getHandles();
    for (MFWMultiRequestHandle handle : handles)
    {
      res |= (handle.getNameRID() == MFWModelRes.getInstance().RID_shortcut);
    }
    return res;
  }

  /**
   * Walks upwards from the parent of this node and stops at the first ancestor whose element name
   * equals parentType. That ancestor, prefixed with the chain's shortcut handles, is turned into
   * metadata by the connection. Returns null when no ancestor matches.
   */
  protected IMetadata buildParentMetadataObject( String parentType )
  {
    IMetadata ret = null;
    List<MFWMultiRequestHandle> handleList = null;

    for (MFWMultiRequestHandle handle = getHandle().getParent();
         handle != null; handle = handle.getParent())
    {
      if (handle.getName().equals(parentType))
      {
        // Have to make one by traversing up from self to find the parent type (filter).
        // This will make a list of shortcut handles and the local name parent type handle.
        handleList = buildShortcutHandleList( handle );
        ret = getConnection().mfwObjectToMetadataObject( handleList.toArray(new MFWMultiRequestHandle[handleList.size()]) );
        break;
      }
    }
    return ret;
  }

  protected List<MFWMultiRequestHandle> buildShortcutHandleList(  )
  {
    return buildShortcutHandleList( null );
  }

  protected List<MFWMultiRequestHandle> buildShortcutHandleList( MFWMultiRequestHandle handle )
  {
    return buildShortcutHandleList( handles, handle );
  }

  /**
   * Keeps the shortcut handles from every entry except the last and then appends the given handle
   * when it is non-null. For example, the chain [S1, F, S2, X] with handle P gives [S1, S2, P],
   * and the same chain with a null handle gives [S1, S2]. A null or empty chain gives just [P] or
   * an empty list.
   */
  static List<MFWMultiRequestHandle> buildShortcutHandleList( MFWMultiRequestHandle[] handles, MFWMultiRequestHandle handle )
  {
    List<MFWMultiRequestHandle> handleList = new ArrayList<MFWMultiRequestHandle>();
    if(handles!=null && handles.length > 0)
    {
      for( int i = 0; i < handles.length - 1; i++ )
      {
        if( handles[i].getNameRID() == MFWModelRes.getInstance().RID_shortcut )
          handleList.add(handles[i] );
      }
    }
    if(handle!=null)
    {
      handleList.add(handle);
    }
    return handleList;
  }
  /**
   * Starts from the model's ID for this node. For each shortcut in the chain, from right to left,
   * every occurrence of the shortcut's refobj text in the ID is replaced by the shortcut's own ID,
   * so the ID refers to the path through the shortcut rather than to the target. For example, if
   * the ID contains a shortcut's refobj value R and that shortcut's ID is S, each R becomes S.
   */
  protected String buildID()
  {
    String id = queryValue( MFWModelRes.getInstance().RID_ID );
    // Data from a shortcut may contain a reference to the target object as opposed to the shortcut object
    if( containsShortcut() )
    {
      MFWMultiRequestHandle[] nodeHandles = getHandles();
      for( int i = nodeHandles.length -1; i >= 0; i-- )
      {
        if( nodeHandles[i].getNameRID() == MFWModelRes.getInstance().RID_shortcut )
        {
          MFWMultiRequestHandle handle = nodeHandles[i];
          String shortcutRefobj = getConnection().queryValue( handle, MFWModelRes.getInstance().RID_refobj );
          String shortcutID =  getConnection().queryValue( handle, MFWModelRes.getInstance().RID_ID );
          id = id.replace( shortcutRefobj, shortcutID );
        }
      }
    }
    return id;
  }

  /**
   * Get an array of scope relationships that might contain this object.
   * @return scope relationship array
   */
  public IScopeRelationship[] getScopeRelationships()
  {
    if ( scopeRelationships == null )
    {
      // Looked up once by the v5 unique name; the array is cloned on the way in and on the way
      // out, and these are shallow copies, so the relationship objects themselves are shared.
      scopeRelationships = (IScopeRelationship[])
        getConnection().getScopeRelationships( getV5UniqueName() ).clone();
    }
    return (IScopeRelationship[])scopeRelationships.clone();
  }
  /**
   * Only a pair of MFWDimension objects in which exactly one is a measures dimension can match;
   * every other pair gives null. The first pass searches the measures dimension's relationships
   * using the objects as given. The second pass repeats the search after swapping each dimension
   * for its shortcut target. When neither dimension has a target to swap in, the second pass
   * repeats the same search.
   */
  protected IScopeRelationship findScopeRelationship( IMetadata otherMetadata )
  {
    if (this instanceof MFWDimension
        && otherMetadata instanceof MFWDimension)
    {
      MFWDimension dimension1 = (MFWDimension) this;
      MFWDimension dimension2 = (MFWDimension) otherMetadata;

      MFWDimension measureDimension = null;
      MFWDimension regularDimension = null;

      if (dimension1.isMeasuresDimension()
          && !dimension2.isMeasuresDimension())
      {
        measureDimension = dimension1;
        regularDimension = dimension2;
      }
      else if (!dimension1.isMeasuresDimension()
               && dimension2.isMeasuresDimension())
      {
        measureDimension = dimension2;
        regularDimension = dimension1;
      }

      if (measureDimension == null)
      {
        return null;
      }

      // To check for scope rels in the file as well as in their targets
      // (in cases where they are accessed via shortcut)
      for (int i = 0; i < 2; i++)
      {
        IScopeRelationship[] allScopeRels = measureDimension.getScopeRelationships();
        for (IScopeRelationship scopeRel : allScopeRels)
        {
          if (isLeftOrRightObject(scopeRel, measureDimension)
              && isLeftOrRightObject(scopeRel, regularDimension))
          {
            return scopeRel;
          }
        }

        measureDimension = getShortcutTarget(measureDimension);
        regularDimension = getShortcutTarget(regularDimension);
      }

      return null;
    }
    return null;
  }
  private MFWDimension getShortcutTarget(MFWDimension dimension)
  {
    // Only an MFWAccessedViaShortcut with a non-null shortcut is swapped for its target, which is
    // cast to MFWDimension; any other dimension is returned unchanged.
    if (dimension instanceof MFWAccessedViaShortcut)
    {
      if(dimension.getShortcut() != null )
      {
      IMetadata target = dimension.getShortcut().getTarget();
      return (MFWDimension)target;
      }
    }
    return dimension;
  }

  /**
   * Compares by identity (==), not equals; a dimension accessed through a shortcut matches only
   * when the relationship references that shortcut object, and any other dimension matches only
   * when the relationship references the dimension itself.
   */
  private boolean isLeftOrRightObject( IScopeRelationship scopeRelationship, MFWDimension dimension )
  {
    IMetadata leftObject  = scopeRelationship.getLeftRefObject();
    IMetadata rightObject = scopeRelationship.getRightRefObject();

    if (dimension.isAccessedViaShortcut())
    {
      IShortcut shortcut = dimension.getShortcut();

      if (leftObject == shortcut || rightObject == shortcut)
      {
        return true;
      }
    }
    else
    {
      if (leftObject == dimension || rightObject == dimension)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @see com.norbevia.xqe.metadata.IMetadata#getScopeRelationship(com.norbevia.xqe.metadata.IMetadata)
   */
  public IScopeRelationship getScopeRelationship( IMetadata otherMetadata )
  {
    // Return if we already looked this one up
    IScopeRelationship scopeRel = otherMetadataToScopeRelationship.get(otherMetadata);
    if (scopeRel != null)
    {
      if (scopeRel == ScopeRelationshipWrapper.NULL_SCOPEREL)
      {
        return null;
      }
      else
      {
        return scopeRel;
      }
    }

    IScopeRelationship scopeRelationship = findScopeRelationship(otherMetadata);
    if ( scopeRelationship != null )
    {
      otherMetadataToScopeRelationship.put( otherMetadata, scopeRelationship );

      return scopeRelationship;
    }

    otherMetadataToScopeRelationship.put( otherMetadata, ScopeRelationshipWrapper.NULL_SCOPEREL );
    return null;
  }

  /**
   * Query the name for a locale
   * @param locale for name
   * @return locale name, can be null if the locale cannot be found
   */
  protected String queryName( String locale )
  {
    // Returns the __Value of the first name child whose locale equals the given locale, or null if
    // none matches; the locale must be non-null because equals is called on it.
    String name = null;
    MFWMultiRequestHandle[] nameHandles = queryHandles( MFWModelRes.getInstance().RID_name  );
    for ( MFWMultiRequestHandle handleName : nameHandles )
    {
      String localeResult = getConnection().queryValue( handleName, MFWModelRes.getInstance().RID_locale );
      if ( locale.equals(localeResult) )
      {
        name = getConnection().queryValue( handleName, MFWModelRes.getInstance().RID__Value );
        break;
      }
    }
    return name;
  }

  /**
   * Query the name in the expression locale for this object
   * @return expression locale name
   */
  protected String queryName()
  {
    // Names use the expression locale, while queryCaption reads the same name children in the
    // content locale.
    return queryName( getConnection().getExpressionLocaleString() );
  }

  /**
   * Query the expression for this object.
   * @return expression
   */
  protected String queryExpression()
  {
    // The untagged expression is preferred, and the tagged expression is read only when the
    // untagged one is absent.
    String expression = queryValue( MFWModelRes.getInstance().RID_unTaggedExpression );
    if ( expression == null )
    {
      expression = queryValue( MFWModelRes.getInstance().RID_expression );
    }
    return expression;
  }

  /**
   * Query the caption for this object.
   * @return caption
   */
  protected String queryCaption()
  {
    return queryName( getConnection().getContentLocaleString() );
  }

  public boolean isAccessible()
  {
    String visible = queryValue( MFWModelRes.getInstance().RID_visible );

    // Only the two "Accessible" visibility values give true; any other value, or a missing value,
    // gives false.
    boolean isAccessible = "visibleAndAccessible".equals(visible) || "hiddenAndAccessible".equals(visible);
    return isAccessible;
  }
}
