package com.norbevia.mfw4j.framework.implHeap;

import com.norbevia.mfw4j.framework.MFWCluster;
import com.norbevia.mfw4j.framework.MFWInfo;
import com.norbevia.mfw4j.framework.MFWInfoObject;
import com.norbevia.mfw4j.framework.MFWInfoObjectImpl;
import com.norbevia.mfw4j.framework.MFWInfoProperty;
import com.norbevia.mfw4j.framework.MFWInfoPropertyImpl;
import com.norbevia.mfw4j.framework.MFWNode;
import com.norbevia.mfw4j.framework.MFWNodeLink;
import com.norbevia.mfw4j.framework.MFWNodeObject;
import com.norbevia.mfw4j.framework.MFWNodeObjectRoot;
import com.norbevia.mfw4j.framework.MFWNodeProperty;
import com.norbevia.mfw4j.framework.MFWNodePropertyDynamic;
import com.norbevia.mfw4j.framework.MFWNodePropertyInt;
import com.norbevia.mfw4j.framework.MFWNodePropertyString;
import com.norbevia.mfw4j.framework.MFWQuerySpec;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.MFWException;

import java.util.ArrayList;
import java.util.List;

/** A heap-based node object traversal implementation, for :
 *    1- modal traversal operations when cluster is loaded into memory
 *    2- write modal operations during model load
 *    3- transient modes that update the in memory model
 *
 *  Node types: 0 = unknown, 1 = property, 2 = object, 3 = link.
 *  Property data types: 2 = enumerated, 4 = boolean, others are strings.
 */
class MFWNodeObjectHeap extends MFWNodeObject
{
  private MFWNodeObject       mParent             = null;

  protected MFWInfoObjectImpl mInfo               = null;

  // explicit child nodes (objects and links):
  protected ArrayList<MFWNode>mChildObjects       = null;
  
  // hold the array of values, indexed by position of each property in the list of all property children.
  // For single multiplicity values, hold as single value, otherwise as arrayList
  protected Object[]          mPropertySlots      = null;
  
  
  // Use the constructor to assign the list of properties to hold the explicit children that are properties.
  MFWNodeObjectHeap (MFWNodeObjectHeap objParent, MFWInfoObjectImpl objInfo)
  {    
    mParent = objParent;
    mInfo = objInfo;
    
    // Objects and links share one list. Lookups by name scan the whole list, so they cost linear
    // time in the number of children.
    mChildObjects = new ArrayList<MFWNode>(mInfo.getInitialChildrenListSize());
    
    // provision a slot per each property child (no capacities are reserved here)
    mPropertySlots = new Object[objInfo.getNumberOfChildProperties()];
  }

  /* (non-Javadoc)
   * @see com.norbevia.mfw4j.framework.MFWNodeObject#getParentObject()
   */
  @Override
  public MFWNodeObject getParentObject()
  {
    return mParent;
  } 

  /* (non-Javadoc)
   * @see com.norbevia.mfw4j.framework.MFWNodeObject#getCluster()
   */
  @Override
  public MFWCluster getCluster()
  {
    MFWNodeObjectRoot myRoot = MFWNode.walkupToRoot(this);
    return myRoot.getOwnerCluster();
  }
  

  @Override
  public void destroy()
  {
    // The parent link is cut first. This is why getCluster, which walks up to the root, cannot be
    // used on this node during or after destroy.
    mParent = null;
    
    // destroy the child objects
    for (int idx = 0; idx < mChildObjects.size(); idx++ )
    {
      MFWNode aChild = mChildObjects.get(idx);
      aChild.destroy();
    }
    mChildObjects.clear();
    
    // clear the value slots of multiplexed props
    for (MFWInfoObjectImpl.ChildInfo aChildInfo : mInfo.getDetailedChildrenInfo())
    {
      // Only property children own a slot in mPropertySlots; object and link children were
      // destroyed through mChildObjects above.
      if (aChildInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY)
        continue;

      // Single-valued slots hold a bare value and need no clearing; the whole array is dropped
      // just below.
      if (aChildInfo.hasSingleMultiplicity() == false)
      {
        @SuppressWarnings("unchecked")
        ArrayList<Object> propInstances = (ArrayList<Object>)mPropertySlots[aChildInfo.getPropertyIndex()];
        if (propInstances != null)
          propInstances.clear();
      }
    }
    // After this point the node is unusable. Any accessor would fail on the null slots or info, so
    // destroy must be the last call made on it.
    mPropertySlots = null;
    
    mInfo = null;   // detach from info object
    
    //call base impl:
    super.destroy();
  }
  
  @Override
  public void reserveChildren(short ridChildName, int initialSize)
  {
    // A size of zero or less skips allocation, so an empty list is never created this way.
    if (initialSize <= 0)
      return;

    // supports only properties for now:
    MFWInfoObjectImpl.ChildInfo childInfo = mInfo.findDetailedChildInfo(ridChildName);
    // Object children are ignored here: their capacity is shared in mChildObjects and cannot be
    // reserved per name.
    if (childInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY)
      return;
    
    // Allocate this property list if it hasn't been allocated yet:
    if ( mPropertySlots[childInfo.getPropertyIndex()] == null && childInfo.hasSingleMultiplicity() == false)
      mPropertySlots[childInfo.getPropertyIndex()] = new ArrayList<Object>(initialSize);
  }

  // method to get the info of this object
  @Override
  public final MFWInfoObject getObjectInfo()
  {
    return mInfo;
  }
  
  // method to get the type-ignorant nodes of children nodes
  @Override
  public final List<MFWNode> getChildNodes()
  {
    // Must upscale properties as nodes:
    ArrayList<MFWNode>outList = new ArrayList<MFWNode>(mChildObjects.size() + mPropertySlots.length );

    // iterate over all property info, and add and children currently active for them:
    for (MFWInfoObjectImpl.ChildInfo aChildInfo : mInfo.getDetailedChildrenInfo())
    {
      if (aChildInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY)
        continue;

      Object[] pValues = retrieveProperties(aChildInfo, false);
      if (pValues == null)
        continue;
      
      for (int idx = 0; idx < pValues.length; idx++)
      {
        outList.add(makePropertyNode((MFWInfoPropertyImpl) aChildInfo.getInfo(), pValues[idx]));
      }
    }
    // Properties are always listed before objects and links. Links are returned as link nodes here
    // and are not resolved to their targets, unlike in queryAllChildren.
    outList.addAll(mChildObjects);
    
    return outList;
  }
  
  // get string list of typed properties:
  @Override
  public final List<String> getPropertyValues(short ridPropName)
  {
    ArrayList<String>outValues = null;
    
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);
    Object[] pValues = retrieveProperties(childInfo, false);
    if (pValues == null)
      return null;

    // must produce a string list from any type of property (string, enum, boolean):
    outValues = new ArrayList<String>(pValues.length);
    for (int idx = 0; idx < pValues.length; idx++)
    {
      String aValue = calculateStringValue((MFWInfoPropertyImpl) childInfo.getInfo(), pValues[idx]);
      outValues.add(aValue);
    }
    
    return outValues;
  }
    
  @Override
  public final String getPropertyValue(short ridPropName)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);

    Object[] pValues = retrieveProperties(childInfo, true);
    if ( pValues == null)
      return null;
    
    // Multi-valued properties return only their first value here. Use getPropertyValues to get
    // every value.
    return calculateStringValue((MFWInfoPropertyImpl)childInfo.getInfo(), pValues[0]);
  }
  
  // get boolean value, provided property is of boolean type:
  @Override
  public final boolean getBooleanPropertyValue(short ridPropName)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);
    
    MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN, "adding boolean Value is supported only for boolean properties");
    
    Object[] pValues = retrieveProperties(childInfo, true);
    // A missing value reads as false for booleans and 0 for enumerated values, so an absent value
    // and an explicit false or 0 look the same.
    if (pValues == null)
      return false;
    
    // Booleans are stored as Integer 1 or 0. Any value other than 1 reads as false.
    return ((Integer)pValues[0]).intValue() == 1 ? true : false;
  }
  
  @Override
  public final int getEnumPropertyValue(short ridPropName)
  {
    MFWInfoObjectImpl.ChildInfo childInfo =  validateChild(ridPropName, (short) 1);
    
    MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_ENUM, "adding enum Value is supported only for enumerated properties");

    Object[] pValues = retrieveProperties(childInfo, true);
    if (pValues == null)
      return 0;
    
    return (Integer)pValues[0];

  }
  
  // add a property, ensure type comatibility by looking up info:
  @Override
  public final void addProperty(short ridPropName, String sValue)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);
    
    Object propValue = calculatePersistentValue((MFWInfoPropertyImpl) childInfo.getInfo(), sValue);
    
    // enumerated and boolean lists hold only Integer values, so a null value is not added to them:
    int dataType = ((MFWInfoPropertyImpl) childInfo.getInfo()).getDataType();
    if (propValue == null && childInfo.hasSingleMultiplicity() == false && (dataType == 2 || dataType == 4))
      return;
    
    persistProperty(childInfo, propValue);
  }
    
  // add a boolean property,  ensure type comatibility by looking up info:
  @Override
  public final void addProperty(short ridPropName, boolean bValue)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);
    
    MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN, "adding boolean Value is supported only for boolean properties");

    persistProperty(childInfo, bValue ? 1 : 0);
  }
  
  
  @Override
  public final void addProperty(short ridPropName, int iValue)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridPropName, (short) 1);

    MFWException.ASSERT(((MFWInfoProperty)childInfo.getInfo()).getDataType() == MFWInfoProperty.DATA_TYPE_ENUM, "adding enum Value is supported only for enumerated properties");

    persistProperty(childInfo, iValue);
  }

  
  // Access all child objects of the given object code
  @Override
  public final List<MFWNode> getObjectNodes(short ridObjName)
  {
    MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridObjName, (short) 2);
    
    ArrayList<MFWNode>outResults = new ArrayList<MFWNode>();
    
    getChildObjects(detailedInfo, outResults);

    return outResults;
  }

  // Access a first object by short object code, typically used for singular objects
  @Override
  public final MFWNodeObject getObjectNode(short ridObjName)
  {
    MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridObjName, (short) 2);

    return (MFWNodeObject) getFirstChildObject(detailedInfo);
  }

  @Override
  public final MFWNodeObject addObjectNode(short ridObjName)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridObjName, (short) 2);
    
    // The child keeps this node as its parent before it is indexed, because indexing may need to
    // walk up to the cluster.
    MFWNodeObject newObj = new MFWNodeObjectHeap(this, (MFWInfoObjectImpl) childInfo.getInfo());
    
    updateAllChildrenList(newObj);
    setExpandStatus(ridObjName, (byte) 1);
    
    // if necessary, index the object to keep index in sync with new addition
    if (((MFWInfoObjectImpl)childInfo.getInfo()).isIndexed() == true)
    {
      MFWCluster ownerCluster = getCluster();
      ownerCluster.getIndexManager().indexObject(newObj);
    }
    
    return newObj;
  }

  // adds a child object whose children may be expanded at runtime:
  @Override
  public final MFWNodeObject addExpandableObjectNode(short ridObjName)
  {
    MFWInfoObjectImpl.ChildInfo childInfo = validateChild(ridObjName, (short) 2);
    
    MFWNodeObject newObj = new MFWNodeObjectHeapExpandable(this, (MFWInfoObjectImpl) childInfo.getInfo());
    
    updateAllChildrenList(newObj);
    setExpandStatus(ridObjName, (byte) 1);
    
    // if necessary, index the object to keep index in sync with new addition
    if (((MFWInfoObjectImpl)childInfo.getInfo()).isIndexed() == true)
    {
      MFWCluster ownerCluster = getCluster();
      ownerCluster.getIndexManager().indexObject(newObj);
    }

    return newObj;

  }

  // Add a link node that is simply used to point to nodes
  @Override
  public final void addLinkNode(short ridChildName, short idLinkSrc, String queryPath)
  {
    // validate existence within properly first:
    validateChild(ridChildName, (short) 0);
        
    MFWNodeLink newLink = new MFWNodeLinkHeap(this, ridChildName, idLinkSrc, queryPath);
    
    updateAllChildrenList(newLink);
  }


  // returns the link children, or null if there are none:
  @Override
  public List<MFWNodeLink> getLinkNodes()
  {
    List<MFWNodeLink> outResults = null;
    // TODO: need to implement robust filtering instead of this crude approach
    for (MFWNode aChildNode : mChildObjects)
    {
      // The result stays null, not an empty list, when there are no links. Callers must check for
      // null.
      if (aChildNode.getInfo().getNodeType() == MFWInfo.NODE_TYPE_LINK)
      {
        if (outResults == null)
          outResults = new ArrayList<MFWNodeLink>();
        
        outResults.add((MFWNodeLink)aChildNode);
      }
    }
    
    return outResults;
  }

  @Override
  public final void removeChildNode(MFWNode childNode)
  {
    // only object nodes can be removed for now
    MFWException.ASSERT(childNode.isObject() == true, "Removing non-object nodes is not supported for heap implementation of MFW objects");
    
    // indexOf uses equals on the children. The removed child is not destroyed and is not taken out
    // of any index.
    int nodeIndex = mChildObjects.indexOf(childNode);
    
    MFWException.ASSERT(nodeIndex >= 0, "Failed to locate the remove node in the list of children, trying to remove a node of type ", childNode.getName());
    
    // Indexes into a list are positional, so removing here shifts the positions of every later
    // child.
    mChildObjects.remove(nodeIndex);
  }


  // runtime model is always completely hydrated, hence return "hascheldren" expanded status:
  @Override
  public byte getExpandStatus(short ridChildName)
  {
    return 1;
  }


  // This is ignore as a request:
  @Override
  public void setExpandStatus(short ridChildName, byte expandStat)
  {
  }

  
  // zero locks since everything is pre-hydrated:
  @Override
  public Object getExpandLock()
  {
    // Callers are expected to handle a null lock, because no lock is ever taken in this class.
    return null;
  }
  

  @Override
  protected void queryChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
  {
    short ridChildName = aQuerySpec.getCurrentStepPatternRID();  // get it from the query spec info
    
    MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short) 0);
    
    queryChildInstances(aContext, detailedInfo, aQuerySpec, outResults);
  }
    
  @Override
  protected void queryChild(MFWRequestContextUser aContext, short ridChildName, List<MFWNode> outResults)
  {
    MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short) 0);
    queryChildInstances(aContext, detailedInfo, null, outResults);
  }

  @Override
  protected MFWNode querySingleChild(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec)
  {
    short ridChildName = aQuerySpec.getCurrentStepPatternRID();  // get it from the query spec info
    return querySingleChild(aContext, ridChildName);
  }
  
  @Override
  protected MFWNode querySingleChild(MFWRequestContextUser aContext, short ridChildName)
  {
    MFWNode outNode = null;
    
    MFWInfoObjectImpl.ChildInfo detailedInfo = validateChild(ridChildName, (short) 0);
    
    // TODO: reconsider query spec to avoid requiring the synthetic portions
    outNode = querySingleChildInstance(aContext, detailedInfo);
    
    return outNode;
  }
  
  
  // Expand all of common children - this includes both properties, object models and links:
  @Override
  protected void queryAllChildren(MFWRequestContextUser aContext, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
  {
    queryAllChildren(aContext, outResults);
  }
  
  @Override
  protected void queryAllChildren(MFWRequestContextUser aContext, List<MFWNode> outResults)
  {
    MFWInfoObjectImpl myInfo = (MFWInfoObjectImpl)getObjectInfo();

    // iterate over all property info, and add and children currently active for them:
    for (MFWInfoObjectImpl.ChildInfo aChildInfo : myInfo.getDetailedChildrenInfo())
    {
      if (aChildInfo.getInfo().getNodeType() != MFWInfo.NODE_TYPE_PROPERTY)
        continue;

      Object[] pValues = retrieveProperties(aChildInfo, false);
      if (pValues == null)
        continue;
      
      for (int idx = 0; idx < pValues.length; idx++)
      {
        outResults.add(makePropertyNode((MFWInfoPropertyImpl) aChildInfo.getInfo(), pValues[idx]));
      }
    }
    
    // add the explicit children, resolving links to their targets:
    MFWCluster ownerCluster = this.getCluster();
    // Links are resolved in place, so every target of a link is added in the same position among
    // the children.
    for (MFWNode aChildNode : mChildObjects)
    {
      if (aChildNode.getInfo().getNodeType() == MFWInfo.NODE_TYPE_LINK)
      {
        ((MFWNodeLink)aChildNode).getLinkedNodes(ownerCluster, aContext, null, outResults);
      }
      else
        outResults.add(aChildNode);
    }
  }
  
  
  // lookup a child instance in detailed info, query the proper type and accumulate the results into output list:
  // note: assumes parameters are good and run in reasonble time
  // If querySpec is null, this means all results are to be returned:
  protected final void queryChildInstances(MFWRequestContextUser aContext, MFWInfoObjectImpl.ChildInfo childInfo, MFWQuerySpec aQuerySpec, List<MFWNode> outResults)
  {
    // Remaining choice is object or property, always resolve properties from data block (heap):
    if (childInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY)
    {
      MFWInfoPropertyImpl propInfo = (MFWInfoPropertyImpl) childInfo.getInfo();
      
      // A dynamic property is resolved through the cluster connection at query time. Any values
      // stored in its slot are ignored.
      if (propInfo.isDynamic() == true)  // only resolve to first value for dynamic properties:
      {
        outResults.add(new MFWNodePropertyDynamic(this, (MFWInfoPropertyImpl) childInfo.getInfo(), aContext, this.getCluster().getConnection()));
        return;
      }
      
      Object[] pValues = retrieveProperties(childInfo, false);
      // An unset property may still answer with its default, so a query can return a node even
      // though nothing was ever stored.
      if (pValues == null)
      {
        // Add in a default instance with the default value, if one can be made:
        MFWNodeProperty defNode = MFWNodeProperty.makeDefaultPropertyNode(this, childInfo);
        if (defNode != null)
          outResults.add(defNode);
        
        return;
      }
      
      for (int idx = 0; idx < pValues.length; idx++)
      {
        outResults.add(makePropertyNode(propInfo, pValues[idx]));
      }
      
    }
    else  // iterate over the full list of explicit children to see what they are:
    {
      MFWCluster ownerCluster = this.getCluster();
      
      // Each link is checked against the requested child RID through its link child RID, not its
      // own info. One link can therefore stand in for a named child.
      for (MFWNode aChildNode : mChildObjects)
      {
        MFWInfo aChildInfo = aChildNode.getInfo();
        
        // childnode is always more specific than its child info (which may have attachments of related child patterns):
        if ( aChildInfo.getNodeType() == MFWInfo.NODE_TYPE_LINK)
        {
          MFWNodeLinkHeap aChildLinkNode = (MFWNodeLinkHeap) aChildNode;
          
          if (childInfo.getInfo().getRID() == aChildLinkNode.getLinkChildRID())
          {
            aChildLinkNode.getLinkedNodes(ownerCluster, aContext, aQuerySpec, outResults);
          }
        }
        else if (childInfo.getInfo().getRID() == aChildInfo.getRID())
        {
          outResults.add(aChildNode);
        }
      }
    }
  }
  
  
  // lookup a child instance in detailed info, query the proper type and return the first instance found:
  // note: assumes parameters are good and run in reasonble time
  protected final MFWNode querySingleChildInstance(MFWRequestContextUser aContext, MFWInfoObjectImpl.ChildInfo childInfo)
  {
    // Remaining choice is object or property, always resolve properties from data block (heap):
    if (childInfo.getInfo().getNodeType() == MFWInfo.NODE_TYPE_PROPERTY)
    {
      MFWInfoPropertyImpl propInfo = (MFWInfoPropertyImpl) childInfo.getInfo();
      
      // Handle resolving dynamic properties:
      if (propInfo.isDynamic() == true)  // only resolve to first value for dynamic properties:
      {
        return new MFWNodePropertyDynamic(this, (MFWInfoPropertyImpl) childInfo.getInfo(), aContext, this.getCluster().getConnection());
        
      }
      
      Object[] pValues = retrieveProperties(childInfo, true);
      if (pValues == null)  // support needing to return defaulted value (this must be treated specially in cases when property is explicitly asked for)
      {
        return MFWNodeProperty.makeDefaultPropertyNode(this, childInfo);
      }
      else
      {
        return makePropertyNode(propInfo, pValues[0]);
      }
      
    }
    else  // iterate over the full list of explicit children to see what they are:
    {
      MFWCluster ownerCluster = this.getCluster();

      for (MFWNode aChildNode : mChildObjects)
      {
        MFWInfo aChildInfo = aChildNode.getInfo();
        
        // childnode is always more specific than its child info (which may have attachments of related child patterns):
        if ( aChildInfo.getNodeType() == MFWInfo.NODE_TYPE_LINK)
        {
          // Leads to another child node (typically a single one)
          MFWNodeLinkHeap aChildLinkNode = (MFWNodeLinkHeap) aChildNode;
          
          if (childInfo.getInfo().getRID() == aChildLinkNode.getLinkChildRID())
          {
            ArrayList<MFWNode>outResults = new ArrayList<MFWNode>();
            
            // The query spec is not passed on here, so every target of the link is fetched and
            // only the first is kept.
            aChildLinkNode.getLinkedNodes(ownerCluster, aContext, null, outResults);
            
            // any of them is fine; if none found, keep searching the remaining children:
            if (outResults.size() > 0)
              return outResults.get(0);
          }
        }
        else if (childInfo.getInfo().getRID() == aChildInfo.getRID())
        {
          return aChildNode; // resolve to the first instance found
        }
      }
    }
    
    return null;
  }

  // Behavior of calculating a display string based on persistent values:
  private String calculateStringValue(MFWInfoPropertyImpl propInfo, Object prstValue)
  {
    String sValue = null;
    switch (propInfo.getDataType())
    {
    case MFWInfoProperty.DATA_TYPE_ENUM: // enumerated
      // An enumerated value is turned back into text through the property info, giving the reverse
      // of getEnumCode.
      sValue = propInfo.validateEnumeratedValue((Integer)prstValue);
      break;
      
    case MFWInfoProperty.DATA_TYPE_BOOLEAN: // boolean
      // Booleans render as the lowercase "true" or "false", matching what calculatePersistentValue
      // parses back.
      sValue = ((Integer)prstValue).intValue() == 1 ? "true" : "false";
      break;
      
    default:
      sValue = (String)prstValue;
    }
    
    return sValue;
  }
  
  // retrieve list of values associated with identified property, only first if required:
  // Note: child info MUST be resolved to a property
  private Object[] retrieveProperties(MFWInfoObjectImpl.ChildInfo childInfo, boolean bOnlyFirst)
  {
    Object[] outValues = null;
    Object childSlotValue = mPropertySlots[childInfo.getPropertyIndex()];
    
    if (childSlotValue == null)
      return null;
    
    // A single-valued slot holds the bare value, so it is wrapped in a one-element array. The
    // caller then sees the same shape as for a multi-valued list.
    if (childInfo.hasSingleMultiplicity() == true)
    {
      // The array is a fresh snapshot. Adding values after this call does not change an array
      // already returned.
      outValues = new Object[]{childSlotValue};
    }
    else
    {
      @SuppressWarnings("unchecked")
      ArrayList<Object> propInstances = (ArrayList<Object>)childSlotValue;
      
      // a reserved but still empty list has no first value:
      if (bOnlyFirst && propInstances.isEmpty())
        return null;
      
      // When all values are wanted, an empty reserved list gives a zero-length array rather than
      // null. Loops in callers then simply add nothing.
      outValues = new Object[ bOnlyFirst ? 1 : propInstances.size()];
      for (int idx = 0; idx < outValues.length; idx++)
        outValues[idx] = propInstances.get(idx);
    }
    
    return outValues;
  }
  
  private Object calculatePersistentValue(MFWInfoPropertyImpl propInfo, String sValue)
  {
    // A null string is passed on as a null value. For a single-valued property that clears the
    // slot; for a multi-valued string property it appends a null element that readers will later
    // cast and format, while multi-valued enumerated and boolean properties do not store it.
    if (sValue == null)
      return null;
    
    Object pValue = null;
    
    switch (propInfo.getDataType())
    {
    case MFWInfoProperty.DATA_TYPE_ENUM: // enumerated
      pValue = propInfo.getEnumCode(sValue);
      break;
      
    case MFWInfoProperty.DATA_TYPE_BOOLEAN: // boolean
      // Only the exact lowercase "true" maps to 1. "TRUE", "yes" or any other text is stored as 0,
      // so reading it back gives "false".
      pValue = "true".equals(sValue) ? 1 : 0;
      break;
      
    default:
      MFWCluster ownerCluster = this.getCluster();
      
      // strings longer than 10 chars go to the cluster string pool, shorter ones are interned:
      MFWStringPoolHeap myPool = (MFWStringPoolHeap) ownerCluster.getStringPool();
      // Strings longer than 10 characters go to the cluster pool and shorter ones are interned, so
      // equal values share one instance. The index entry below gets that shared instance, not the
      // caller's string.
      pValue = sValue.length() > 10 ? myPool.poolString(sValue) : sValue.intern();
      
      // if necessary, index the property to keep index in sync with new addition
      if (propInfo.isIndexed() == true && sValue.length() > 0)
      {
        ((MFWIndexManagerHeap)ownerCluster.getIndexManager()).addToIndex(propInfo, this, (String)pValue);
      }
    }

    return pValue;
  }

  private void persistProperty(MFWInfoObjectImpl.ChildInfo childInfo, Object prstValue)
  {
    //Add to the model:
    if (childInfo.hasSingleMultiplicity() == true)
      mPropertySlots[childInfo.getPropertyIndex()] = prstValue;
    else
    {
      @SuppressWarnings("unchecked")
      ArrayList<Object> propInstances = (ArrayList<Object>)mPropertySlots[childInfo.getPropertyIndex()];
      
      // The list is created lazily on the first add unless reserveChildren already sized it. Both
      // paths leave an ArrayList in the slot, which the casts elsewhere rely on.
      if (propInstances == null)
      {
        propInstances = new ArrayList<Object>();
        mPropertySlots[childInfo.getPropertyIndex()] = propInstances;
      }
      
      propInstances.add(prstValue);
    }

    // This call has no effect in this class because setExpandStatus is empty here, but a subclass
    // override still sees every property add.
    setExpandStatus(childInfo.getInfo().getRID(), (byte) 1);
  }
  
  private MFWNodeProperty makePropertyNode(MFWInfoPropertyImpl propInfo, Object propValue)
  {
    MFWNodeProperty  outNode = null;
    if (propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_ENUM ||
      propInfo.getDataType() == MFWInfoProperty.DATA_TYPE_BOOLEAN)
    {
      // Enumerated and boolean values are both held as Integer, so one int node type serves both.
      outNode = new MFWNodePropertyInt(this, propInfo, (Integer)propValue);
    }
    else
    {
      outNode = new MFWNodePropertyString(this,
          propInfo,
          (String)propValue);
    }
    
    return outNode;
  }
  
  private void getChildObjects(MFWInfoObjectImpl.ChildInfo childInfo, List<MFWNode> outResults)
  {
    for (MFWNode aChild : mChildObjects)
    {
      if (childInfo.getInfo().getRID() == aChild.getInfo().getRID())
      {
        outResults.add(aChild);
      }
    }
  }
  
  private MFWNode getFirstChildObject(MFWInfoObjectImpl.ChildInfo childInfo)
  {
    MFWNode outNode = null;
    
    for (MFWNode aChild : mChildObjects)
    {
      // RIDs are compared with ==, which works because they are shorts. Links are skipped here,
      // since their info RID differs from the child RID they link.
      if (childInfo.getInfo().getRID() == aChild.getInfo().getRID())
      {
        return aChild;
      }
    }
    
    return outNode;
  }
  
  private void updateAllChildrenList(MFWNode childNode)
  {
    // Children keep their insertion order, which sets the order of every query result and the
    // first match returned by the single-result lookups.
    mChildObjects.add(childNode);
  }
}
