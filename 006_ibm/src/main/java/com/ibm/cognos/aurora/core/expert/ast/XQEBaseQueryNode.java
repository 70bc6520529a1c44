package com.ibm.cognos.aurora.core.expert.ast;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.core.pool.XQEIntegerPoolForNodeType;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

/**
 * Base tree node for the query AST. It owns the ordered child list and the parent link, and it
 * forwards structural changes to the planning environment's node index, its trace and its
 * tree-modified flag.
 */
public abstract class XQEBaseQueryNode implements IXQEQueryNode
{
  static private final String NODE_TYPE_NAME = "nodeTypeName";//$NON-NLS-1$

  static protected final String STRING_ID = "id";//$NON-NLS-1$
  static protected final String STRING_ADD = "add"; //$NON-NLS-1$
  static protected final String STRING_POSITION = "position"; //$NON-NLS-1$
  static protected final String STRING_PARENT = "parent";//$NON-NLS-1$    
  static private final String STRING_DELETE = "delete";//$NON-NLS-1$
  static private final String STRING_REPLACE = "replace"; //$NON-NLS-1$
  static private final String STRING_NEW = "new";//$NON-NLS-1$
  static protected final String STRING_NAME = "name"; //$NON-NLS-1$
  static protected final String STRING_NEW_PARENT = "newParent";//$NON-NLS-1$  
  static protected final String STRING_MOVE = "move";//$NON-NLS-1$
  static protected final String STRING_DELETE_NODES = "deleteNodes";//$NON-NLS-1$
  static protected final String STRING_COLLAPSE = "collapse";//$NON-NLS-1$
  static protected final String STRING_SET = "set"; //$NON-NLS-1$

  public static final String PROP_GOVERNORS = "governors"; //$NON-NLS-1$
  
  protected static final String ERR_MSG_INVALID_CHILD_NODE = "At least one invalid child was found."; //$NON-NLS-1$
  protected static final String STRING_TRANSFER_DESCENDANTS = "transferDescendants"; //$NON-NLS-1$
  protected static final String ERR_PLAN_FAILED = "Query could not be planned."; //$NON-NLS-1$

  
  
  private final static int INITIAL_CHILD_CAPACITY = 2;
  private Integer mId;
  private PlanningEnvironment environment;
  
  private IXQEQueryNode mParent;
  private final List<IXQEQueryNode> mChildren = new ArrayList<>(INITIAL_CHILD_CAPACITY);
  private boolean mDeleted = false;
  private boolean mNodeChanged = true;
  private boolean mHasValidChildren = false;
  
  protected int mNodeType = -1;
  
  static private final String STRING_VISITED = "visited"; //$NON-NLS-1$
  static private final String STRING_NODE_ID = "nodeId"; //$NON-NLS-1$

  

  
  

  protected XQEBaseQueryNode ()
  {   
  }

  public String getNodeTypeName ()
  {
    String name = getClass().getName();
    name = name.substring (name.lastIndexOf ('.') + 1);
    return name;
  }
  
  @Override
  final public Integer getId ()
  {
    return mId;
  }

  @Override
  abstract public int getType ();
  
  public Integer getTypeObject ()
  {
    return XQEIntegerPoolForNodeType.getInteger (getType ());
  }

  /**
   * Sets the node id.
   * @param id
   */
  @Override
  public void setNodeId (Integer id)
  {
    mId = id;
  }

  @Override
  public void setPlanningEnvironment (PlanningEnvironment theEnvironment)
  {
    this.environment = theEnvironment;
    if (this.environment == null)
    {
      return;
    }
    XQETrace traceObj = this.environment.getTrace();

    // Trace level 256 controls every structural trace element in this class.
    if (traceObj.isEnable (256))
    {
      traceObj.beginElement ("createNode", mId); //$NON-NLS-1$
      traceObj.attribute (NODE_TYPE_NAME, getNodeTypeName());
      traceObj.endElement ();
    }
  }

  final public int getNumberChildren ()
  {
    return mChildren.size ();
  }

  final public int getNumberChildrenOfType (int aType)
  {
    // todo: speed up implementation
    int nChildrenOfType = 0;

    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      if (child.getNodeType () == aType)
        nChildrenOfType++;
    }
    return nChildrenOfType;
  }

  final public int getNumberChildrenOfTypes (int[] types)
  {
    // todo: speed up implementation
    int nChildrenOfType = 0;

    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      for (int type : types)
      {
        if (child.getNodeType () == type)
        {
          nChildrenOfType++;
          break;
        }
      }
    }
    return nChildrenOfType;
  }

  final public int getNumberChildrenOfCategory (int category)
  {
    int nChildrenOfCategory = 0;

    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      if (child.getNodeType () == category || child.isOfCategory (category))
        nChildrenOfCategory++;
    }
    return nChildrenOfCategory;
  }
  
  final public int getNumberNodes()
  {
    int num = 1;
    for ( IXQEQueryNode child : getChildList() )
    {
      num += child.getNumberNodes();
    }
    return num;
  }
  
  final public IXQEQueryNode getParent ()
  {
    return mParent;
  }

  final public int getNodeType ()
  {
    return mNodeType;
  }

  final public IXQEQueryNode getChild (int position)
  {
    return mChildren.get (position);
  }

  final public IXQEQueryNode[] getChildren ()
  {
    IXQEQueryNode[] nodes = new IXQEQueryNode[mChildren.size()];
    return mChildren.toArray (nodes);
  }
  
  private List<IXQEQueryNode> getChildList ()
  {
    return mChildren;
  }
  
  public Iterator<IXQEQueryNode> getChildrenIterator ()
  {
    return mChildren.iterator();
  }
  
  final public IXQEQueryNode[] getChildrenOfTypeOrdered (int type)
  {
    List<IXQEQueryNode> childrenOfType = getChildrenOfTypeOrderedList (type);
    
    return childrenOfType.toArray (new IXQEQueryNode[childrenOfType.size()]);
  }

  private List<IXQEQueryNode>  getChildrenOfTypeOrderedList (int type)
  {
    List<IXQEQueryNode> childrenOfType = new ArrayList<IXQEQueryNode>();
    
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      if (child.getNodeType () == type)
      {
        childrenOfType.add( child );
      }
    }
    
    return childrenOfType;
 }

  final public IXQEQueryNode[] getDescendantsOfType (int type, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfType = getDescendantsOfTypeAsList (type, includeSelf);
    
    return descendantsOfType.toArray (new IXQEQueryNode[descendantsOfType.size()]);
  }
  
  private List<IXQEQueryNode> getDescendantsOfTypeAsList (int type, boolean includeSelf)
  {
    // The index is used only when this node is in it. Index results come in index order, and a
    // matching self is appended last. The tree walk returns preorder, with self first.
    List<IXQEQueryNode> descendantsOfType = null;
    
    // descendants are either indexed or ordered
    if ( isInNodeIndex() )
    {
      // The list from the index is added to directly, so it must be mutable.
      descendantsOfType = environment.getNodeIndex().getDescendantsOfType( type, this );
      if (includeSelf && getNodeType () == type)
          descendantsOfType.add( this );
    }
    else
    {
      descendantsOfType = getDescendantsOfTypeOrdered ( type, includeSelf );
    }
    
    return descendantsOfType;
  }
 
  private boolean isInNodeIndex ()
  {
    // Throws NullPointerException when no planning environment has been set.
    XQENodeIndex nodeIndex = environment.getNodeIndex ();
    return (nodeIndex != null &&  nodeIndex.getNodeByID (getId()) != null);
  }
  
  final public IXQEQueryNode [] getDescendantsOfTypes (int[] types, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfTypes = getDescendantsOfTypesAsList (types, includeSelf);
    
    return descendantsOfTypes.toArray (new IXQEQueryNode[descendantsOfTypes.size()]);
  }

  /**
   * The results are grouped by the order of the types array, not by tree order. A type listed
   * twice yields its nodes twice.
   */
  private List<IXQEQueryNode> getDescendantsOfTypesAsList (int[] types, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfTypes = new ArrayList<>();
    for (int type : types)
    {
      List<IXQEQueryNode> descendantsOfType = getDescendantsOfTypeAsList (type, false);

      if (includeSelf && getNodeType () == type)
        descendantsOfType.add (this);

      descendantsOfTypes.addAll (descendantsOfType);
    }
    
    return descendantsOfTypes;
  }
  
  @Override
  public IXQEQueryNode [] getDescendantsOfTypes (int[] types, boolean includeSelf, int excludeDescendantsUnderType)
  {
    // todo: use node index - remove nodes with max depth

    List<IXQEQueryNode> descendants =  getDescendantsOfTypesAsList( types, includeSelf );
    filterDescendantsByType (descendants, excludeDescendantsUnderType);
    return descendants.toArray (new IXQEQueryNode[descendants.size()] );
  }
  
  /**
   * Removes any descendant that has a node of nodeType on its path up to, but not including, this
   * node. The descendant itself is checked too.
   */
  private void filterDescendantsByType (List<  IXQEQueryNode > descendants, int nodeType)
  {
    IXQEQueryNode parent = null;
    Iterator < IXQEQueryNode > it = descendants.iterator();
    while ( it.hasNext() )
    {
      IXQEQueryNode descendant = it.next();
      // now iterate over all ancestors and remove descendant if ancestor of type nodeType is found    
      for ( parent = descendant; parent != this; parent = parent.getParent() )
      {
        if ( parent.getType() == nodeType )
        {
          // delete and get next node
          it.remove ();
          break;
        }
      }
    }
  }
  
  @Override
  public IXQEQueryNode [] getDescendantsOfType (int type, boolean includeSelf, int excludeDescendantsUnderType)
  {
    // todo: use node index - remove nodes with max depth
    
    List<IXQEQueryNode> descendants =  getDescendantsOfTypeAsList( type, includeSelf );
    filterDescendantsByType (descendants, excludeDescendantsUnderType);
    return descendants.toArray (new IXQEQueryNode[descendants.size()] );
  }
 
  final public List<IXQEQueryNode> getDescendantsOfTypeOrdered (int type, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<>();
    getDescendantsOfTypeOrdered (descendantsOfTypeOrdered, type, includeSelf);
    return descendantsOfTypeOrdered;
  }

  /**
   * Preorder recursion. Each child is cast to XQEBaseQueryNode, so every node in the subtree must
   * extend this class.
   */
  private void getDescendantsOfTypeOrdered (List<IXQEQueryNode> descendants, int type, boolean includeSelf)
  {
    if (includeSelf && getNodeType () == type)
    {
      descendants.add( this );
    }
    
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      ((XQEBaseQueryNode)child).getDescendantsOfTypeOrdered (descendants,type, true);
    }
  }

  final public List<IXQEQueryNode> getDescendantsOfTypesOrdered (int[] types, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfTypesOrdered = new ArrayList<>();
    getDescendantsOfTypesOrdered (descendantsOfTypesOrdered, types, includeSelf);
    return descendantsOfTypesOrdered;
  }
  
  private void getDescendantsOfTypesOrdered (List<IXQEQueryNode> descendants, int[] types, boolean includeSelf)
  {
    if (includeSelf && ArrayUtils.contains (types, getNodeType ()))
    {
      descendants.add( this );
    }
    
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      ((XQEBaseQueryNode)child).getDescendantsOfTypesOrdered (descendants, types, true);
    }
  }

  final public List<IXQEQueryNode> getDescendantsOfTypeOrdered (int type, int anchorType)
  {
    List<IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<>();
    getDescendantsOfTypeOrdered (descendantsOfTypeOrdered, type, anchorType);
    return descendantsOfTypeOrdered;
  }
  
  /**
   * Self always counts here, whatever its type. A child of anchorType is neither added nor
   * descended into, even when that type equals type.
   */
  private void getDescendantsOfTypeOrdered (List<IXQEQueryNode> descendants, int type, int anchorType)
  {
    if (getNodeType() == type)
    {
      descendants.add( this );
    }
  
    for (int i = 0; i < mChildren.size(); i++)
    {
      IXQEQueryNode child = mChildren.get( i );
  
      // do not descend below nodes of the anchor type
      if ( child.getNodeType() != anchorType )
      {
        ((XQEBaseQueryNode) child).getDescendantsOfTypeOrdered( descendants, type, anchorType);
      }
    }
  }

  public final List<IXQEQueryNode> getDescendantsOfTypeOrdered (int type, IXQEQueryNode anchorNode)
  {
    List<IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<>();
    getDescendantsOfTypeOrdered (descendantsOfTypeOrdered, type, anchorNode);
    return descendantsOfTypeOrdered;
  }

  private void getDescendantsOfTypeOrdered (List<IXQEQueryNode> descendants, int type, IXQEQueryNode anchorNode)
  {
    if (getNodeType () == type)
    {
      descendants.add (this);
    }

    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      // do not descend below the anchor node
      if (child != anchorNode)
      {
        ((XQEBaseQueryNode) child).getDescendantsOfTypeOrdered (descendants, type, anchorNode);
      }
    }
  }
  
  final public List<IXQEQueryNode> getFirstDescendantsOfTypeOrdered (int type, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<>();
    getFirstDescendantsOfTypeOrdered (descendantsOfTypeOrdered, type, includeSelf);
    return descendantsOfTypeOrdered;
  }

  /**
   * Stops at the first match on each path, so a matching node's descendants are never collected.
   * Nested matches are skipped.
   */
  private void getFirstDescendantsOfTypeOrdered (List<IXQEQueryNode> descendants, int type, boolean includeSelf)
  {
    if (includeSelf && getNodeType () == type)
    {
      descendants.add (this);
      return;
    }

    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      ((XQEBaseQueryNode) child).getFirstDescendantsOfTypeOrdered (descendants, type, true);
    }
  }

  /**
   * Depth-first preorder: the earliest match in document order wins. Returns null when there is
   * none.
   */
  final public IXQEQueryNode getFirstDescendantOfTypeOrdered (int type, boolean includeSelf)
  {
    if (includeSelf && getNodeType () == type)
      return this;    
    
    IXQEQueryNode node = null;
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      node =  ((XQEBaseQueryNode)child).getFirstDescendantOfTypeOrdered (type, true); 
      if ( node != null )
      {
        return node;
      }
    }
    
    return null;
  }  
 
  final public IXQEQueryNode getFirstChildByType (int type)
  {
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      if (child.getNodeType () == type)
        return child;
    }
    return null;
  }
  
  final public IXQEQueryNode getFirstChildNotOfCategory (int category)
  {
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get(i);
      if (child.isOfCategory(category) == false)
        return child;
    }
    return null;
  }
  
  /**
   * Get the cost metric for this node type
   * @return int representing the cost of the node
   */
  @Override public int getNodeCostMetric() { return 0; }
  
  /**
   * Get the cost metric for this node and its subtree; the default is 0
   * @return int representing the rough cost of the entire subtree
   */
  public int getCostMetric()
  {
    return 0;
  }
  
 
  final public IXQEQueryNode[] getChildrenOfType (int aType)
  {
    // ordered children of the given type
    return getChildrenOfTypeOrdered( aType );
  }

  final public IXQEQueryNode[] getChildrenOfTypes (int[] types)
  {
    List<IXQEQueryNode> childrenOfTypes = new ArrayList<>();

    for (int type : types)
    {
      List<IXQEQueryNode>childrenOfType = getChildrenOfTypeOrderedList (type);
      childrenOfTypes.addAll ( childrenOfType );
    }

    // The results are grouped by the order of the types array, so children of the first type come
    // before children of later types, whatever their positions.
    return childrenOfTypes.toArray (new XQEQueryNode[childrenOfTypes.size ()]);
  }
  
  public IXQEQueryNode [] getChildrenOfTypesOrdered (int[] types)
  {
    List< IXQEQueryNode > childrenOfTypes = new ArrayList< >();

    for (int i = 0; i < mChildren.size(); i++)
    {
      IXQEQueryNode child = mChildren.get(i);
      if ( ArrayUtils.contains(types, child.getNodeType()))
      {
        childrenOfTypes.add(child);
      }
    }
    // The array's runtime type is XQEBaseQueryNode, so storing any other IXQEQueryNode type throws
    // ArrayStoreException.
    return childrenOfTypes.toArray( new XQEBaseQueryNode[childrenOfTypes.size()] );
  }

  final public IXQEQueryNode[] getChildrenOfCategory (int category)
  {  
    List<IXQEQueryNode> nodeList = new ArrayList<>();
    // todo: use node index to retrieve
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      if (child.getNodeType () == category || child.isOfCategory (category))
        nodeList.add( child );
    }

    // A child counts if its type equals the category code or if it reports the category.
    XQEBaseQueryNode[] finalNodeArray = new XQEBaseQueryNode[nodeList.size ()];
    finalNodeArray = nodeList.toArray (finalNodeArray);
    return finalNodeArray;
  }
  
 
  final public List<IXQEQueryNode> getDescendantsOfCategory (int category, boolean includeSelf)
  {
    return getDescendantsOfCategoryOrdered( category, includeSelf );
  }

  final public IXQEQueryNode getFirstDescendantOfCategory (int category, boolean includeSelf)
  {
    if (includeSelf && isOfCategory(category))
    {
        return this;
    }
    
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      IXQEQueryNode aNode =  ((XQEBaseQueryNode)child).getFirstDescendantOfCategory (category, true);
      if ( aNode != null )
      {
        return aNode;
      }
    }
        
    return null;
  }

  final public List<IXQEQueryNode> getDescendantsOfCategoryOrdered (int category, boolean includeSelf)
  {
    List<IXQEQueryNode> descendantsOfCategoryOrdered = new ArrayList<>();
    getDescendantsOfCategoryOrdered (descendantsOfCategoryOrdered,category, includeSelf);
    return descendantsOfCategoryOrdered;
  }

  private void getDescendantsOfCategoryOrdered (List<IXQEQueryNode> descendants, int category, boolean includeSelf)
  {
    if (includeSelf && isOfCategory (category))
    {
      descendants.add( this );
    }
    
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      ((XQEBaseQueryNode)child).getDescendantsOfCategoryOrdered (descendants, category, true);
    }
  }

  final public IXQEQueryNode getAncestorOfType (int aType)
  {
    // todo: use node index
    
    IXQEQueryNode parent = mParent;
    while (parent != null)
    {
      if (parent.getNodeType () == aType)
        return parent;
      parent = parent.getParent ();
    }
    // The loop exits only once parent is null, so null is returned when no ancestor matches.
    return parent; // always null
  }

  
  /*
   * Returns the first ancestor that matches one of the provided types 
   */
  final public IXQEQueryNode getAncestorOfType (int[] types)
  {
    // todo: use node index
    
    IXQEQueryNode parent = mParent;
    while (parent != null)
    {
      if ( ArrayUtils.contains( types, parent.getNodeType() ) )
      {
        return parent;
      }
      parent = parent.getParent ();
    }
    return parent; // always null
  }
  

  final public IXQEQueryNode[] getAncestorsOfType (int aType)
  {
    // todo: use node index

    List<IXQEQueryNode>  ancestorsOfType = new ArrayList<>();

    IXQEQueryNode parent = getParent ();
    while (parent != null)
    {
      if (parent.getNodeType () == aType)
      {
        ancestorsOfType.add ( parent );
      }
      parent = parent.getParent ();
    }
    return ancestorsOfType.toArray (new XQEBaseQueryNode[ancestorsOfType.size ()]);
  }
  
  final public IXQEQueryNode[] getAncestorsOfTypes (int[] types)
  {
    List<IXQEQueryNode>  ancestorsOfTypes = new ArrayList<>();

    IXQEQueryNode parent = getParent ();
    while (parent != null)
    {
      if (ArrayUtils.contains (types, parent.getNodeType ()))
      {
        ancestorsOfTypes.add (parent);
      }
      parent = parent.getParent ();
    }
    return ancestorsOfTypes.toArray (new XQEBaseQueryNode[ancestorsOfTypes.size ()]);
  }
  
  /**
   * Check if this node has an ancestor of given type without passing an anchor type
   * Returns false if anchor type is found first.
   */
  @Override
  public boolean isWithinScope (int ancestorType, int anchorType)
  {
    IXQEQueryNode parent = mParent;
    // The walk stops at the first anchor-type ancestor. An ancestor of that type is never matched,
    // even when ancestorType equals anchorType.
    while (parent != null && parent.getNodeType () != anchorType)
    {
      if (parent.getNodeType () == ancestorType)
        return true;
      parent = parent.getParent ();
    }    
    return false;
  }
  
  final public IXQEQueryNode[] getAncestorsOfCategory (int category)
  {
    List<IXQEQueryNode>  ancestorsOfCategory = new ArrayList<>();

    IXQEQueryNode parent = mParent;
    while (parent != null)
    {
      if (parent.isOfCategory (category))
      {
        ancestorsOfCategory.add( parent );
      }
      parent = parent.getParent ();
    }
    return ancestorsOfCategory.toArray (new XQEBaseQueryNode[ancestorsOfCategory.size ()]);
  }

  final public IXQEQueryNode[] getAncestorsOfCategories (int[] categories)
  {
    List<IXQEQueryNode>  ancestorsOfCategories = new ArrayList<>();

    IXQEQueryNode parent = mParent;
    while (parent != null)
    {
      if (parent.isOfCategories (categories))
      {
        ancestorsOfCategories.add (parent);
      }
      parent = parent.getParent ();
    }
    return ancestorsOfCategories.toArray (new XQEBaseQueryNode[0]);
  }

  /**
   * Returns the categories required for the child at the given index.
   * By default no categories are required; subclasses may override this.
   * @param index
   * @return
   */
  public int[] getRequiredCategoriesForChildAtIndex (int index)
  {
    return new int[0];
  }
  
  final public int getPositionOfChild (IXQEQueryNode child)
  {
    return mChildren.indexOf( child );
  }
  
  final public int getSubtreeIndexForDescendant (IXQEQueryNode descendant)
  {
    // Returns the index of this node's child whose subtree contains the descendant, or -1 when
    // this node is not an ancestor. For this -> a -> b, passing b returns the index of a.
    IXQEQueryNode parent = descendant.getParent ();
    IXQEQueryNode child = descendant;
    while (parent != null)
    {
      if (parent == this)
      {
        return parent.getPositionOfChild (child);
      }
      child = parent;
      parent = parent.getParent ();
    }
    return -1;
  }

  public Map<String, Object> getProperties ()
  {
    throw new UnsupportedOperationException ();
  }
  
  public void setPropertyValue (String key, Object value)
  {
    throw new UnsupportedOperationException ();
  }
 
  public Object getPropertyValue (String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public void removeProperty (String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public Boolean getBooleanPropertyValue(String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public Integer getIntegerPropertyValue(String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public Float getFloatPropertyValue (String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public Double getDoublePropertyValue(String key)
  {
    throw new UnsupportedOperationException ();
  }
  
  public XQENodeIndex getNodeIndex ()
  {
    return environment.getNodeIndex();
  }
  
  // todo: remove. Set index through global plan environment (and add method)
  public void setNodeIndex (XQENodeIndex index)
  {
  }
  
  public String getPropertyValueAsXML (String propertyName)
  {
    throw new UnsupportedOperationException ();
  }
  
  /**
   * Returns -1 if the planned query is valid, otherwise the id of an invalid node.
   * @return
   */
  public int isValidPlannedQuery()
  {
    // Walk down children until one of them reports a status other than -1.
    int status = -1;

    XQEBaseQueryNode node = null;
    // The walk stops at the first invalid child. A leaf or a fully valid subtree then checks this
    // node's own categories.
    for (int i = 0; i < getNumberChildren() && status == -1; i++)
    {
      node = (XQEBaseQueryNode) getChild(i);
      status = node.isValidPlannedQuery();
    }
    
    if (status != -1) 
    {
      return status;
    }

    // A node with no children always reports its own id, so leaves are invalid unless they
    // override this.
    if (node == null)
    {
      status = mId;
    }
    
    if (status == -1 && !validateChildCategories())
    {
      status = mId;
    }

    return status;
  }
  
  public void copyContentTo ( IXQENodeFactory nodeFactory, IXQEQueryNode node )
  {
    // todo: copy also content of children?
    this.copyLineageToNode (node);
  }
  
  public void resolveValueOfQueryNodeProperties(Map<IXQEQueryNode, IXQEQueryNode> map)
  {
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);

      child.resolveValueOfQueryNodeProperties(map);
    }
  }
  
  // todo: why empty (copy paste?)
  public void deserialize (String expression)
  {
  }

  // todo: why empty (copy paste?)
  public String serialize ()
  {
    return null;
  }
  
  public void dumpProperties (XQETrace trace)
  {
  }

  final public void dump (XQETrace trace)
  {
    this.dump (trace, true);
  }

  /**
   * Dumps only id and type, children, and plan additions (like delta etc)
   */
  public void dump (XQETrace trace, boolean includeNodeID)
  {
    // With includeNodeID false, every element is traced with id -1. The children follow the same
    // flag.
    Integer nodeID = -1;
    if ( includeNodeID ) {
      nodeID = mId;
    }
    trace.beginElement(getNodeTypeName(), nodeID );
    this.dumpProperties (trace);
    this.dumpExtraInfo (trace);
    for ( IXQEQueryNode child : this.getChildList() )
    {
      child.dump (trace, includeNodeID);
    }
    trace.endElement();
  }

  public String dumpToString()
  {
    // todo: this doesn't use the node ID generator from the env
    if ( this.getId() != null ) {
      return dumpToString (true);
    } else {
      return dumpToString (false);
    }
  }
  
  public String dumpToString(boolean includeNodeID)
  {
    // todo: this doesn't use the node ID generator from the env
    XQETrace trace = new XQETrace();
    // A fresh trace with all levels enabled writes into a StringWriter. It is independent of the
    // environment's trace.
    trace.setNodeIDGenerator(new XQEIDGenerator());
    trace.setTraceLevelAll();
    trace.setIndentString(" "); //$NON-NLS-1$
    StringWriter stringWriter = new StringWriter();
    trace.addStream (stringWriter);
    this.dump (trace, includeNodeID);
    return stringWriter.toString();
  }
  
  public void dumpExtraInfo (XQETrace trace)
  {
  }

  // this method is implemented by the node and modifies the xml stream of the formatted XML query
  // output. The default implementation forwards the call to the children.
  public void writeFormattedXML (XMLWriter writer)
  {
    for (int idx = 0; idx < mChildren.size(); idx++)
    {
      IXQEQueryNode child = mChildren.get(idx);

      child.writeFormattedXML (writer);
    }
  }

  public void dumpFormattedXMLQuery (XQETrace trace)
  {
    for (int idx = 0; idx < mChildren.size(); idx++)
    {
      IXQEQueryNode child = mChildren.get(idx);
      
      child.dumpFormattedXMLQuery (trace);
    }
  }
    
  public void writeFormattedText ( StringBuilder buffer )
  {
    for (int idx = 0; idx < mChildren.size(); idx++)
    {
      IXQEQueryNode child = mChildren.get(idx);
      
      child.writeFormattedText (buffer);
    }
  }

  public void writeFormattedText ()
  {
    for (int idx = 0; idx < mChildren.size(); idx++)
    {
      IXQEQueryNode child = mChildren.get(idx);
      
      child.writeFormattedText();
    }
  }

  /*
   * This default implementation does not accept a query node to belong to any
   * category. It needs to be overwritten by the concrete query node class if it decides to belong
   * to one or more of the categories.
   */
  public boolean isOfCategory (int category)
  {
    return false;
  }

  public boolean isOfCategories (int[] categories)
  {
    for (int category : categories)
    {
      if (isOfCategory (category))
        return true;
    }
    return false;
  }

  public boolean isOfTypes (int [] types)
  {
    for ( int type : types )
    {
      if ( this.getNodeType() == type )
      {
        return true;
      }
    }
    return false;
  }
  
  public boolean isParentOf (IXQEQueryNode node)
  {
    return node.getParent () == this;
  }
  
  public boolean isParentOfTypes (int [] types)
  {
    IXQEQueryNode parent = getParent();
    if ( parent != null )
    {
      int parentType = parent.getNodeType();
      for ( int type : types )
      {
        if ( parentType == type )
        {
          return true;
        }
      }
    }
    return false;
  }

  // todo: code review - use indexes - walk up tree
  public boolean isAncestor (IXQEQueryNode ancestor)
  {
    if (ancestor == null)
      return false;
    
    boolean isDescendant = false;
    IXQEQueryNode parent = mParent;
    while (parent != null)
    {
      if (parent == ancestor)
      {
        isDescendant = true;
        break;
      }

      parent = ((XQEBaseQueryNode)parent).mParent;
    }
    return isDescendant;
  }

  public boolean isAncestor (IXQEQueryNode ancestor, int anchorType)
  {
    // todo: use index
    if (ancestor == null)
      return false;
    
    boolean isDescendant = false;
    IXQEQueryNode parent = getParent ();
    while (parent != null)
    {
      if (parent == ancestor)
      {
        isDescendant = true;
        break;
      }
      
      if ( parent.getNodeType() == anchorType )
      {
        break;
      }
      
      parent = parent.getParent ();
    }
    return isDescendant;
  }

  // todo: use index - lookup parent child function
  final public boolean isDescendantOfNodeInSubtree (IXQEQueryNode ancestor, int subTreeIndex)
  {
    IXQEQueryNode parent = getParent ();
    IXQEQueryNode child = this;
    while (parent != null)
    {
      if (parent == ancestor)
      {
        // Only the nearest occurrence of ancestor is checked. The result is true when this node
        // lies in the subtree under that ancestor's child at subTreeIndex.
        return (parent.getPositionOfChild (child) == subTreeIndex) ? true : false;
      }
      child = parent;
      parent = parent.getParent ();
    }
    return false;
  }

  // todo: use this function or remove it?
  public boolean isDescendantOfChildAtIndexForNodeOfType (int type, int childIndex, boolean checkAllAncestors)
  {
    IXQEQueryNode parent = getParentWhereDescendantOfChildAtIndexForNodeOfType (type, childIndex, checkAllAncestors);
    if (parent == null)
    {
      return false;
    }
    return true;
  }

  // todo: use this function or remove it? Remove the checkAllAncestors?
  public boolean isDescendantOfChildAtIndexForNodeOfCategory (int category, int childIndex, boolean checkAllAncestors)
  {
    IXQEQueryNode parent = getParent ();
    IXQEQueryNode child = this;
    while (parent != null)
    {
      // With checkAllAncestors false, the first ancestor of that category decides the result. With
      // true, the walk goes on to higher ancestors.
      if (parent.isOfCategory(category) == true)
      {
        if (parent.getPositionOfChild (child) == childIndex)
        {
          return true;
        }
        else
        {
          if (checkAllAncestors == false)
          {
            return false;
          }
        }
      }
      child = parent;
      parent = parent.getParent ();
    }
    return false;
  }

  // todo: use this function or remove it? Remove the checkAllAncestors?
  /**
   * Traverse up the parent hierarchy until finding a parent of the given type that also contains
   * the current node as a descendant of its specified childIndex. If no such node is found, this
   * method returns null. If any ancestor is found with the specified node as a descendant not in a
   * subtree, then this method returns null.
   * 
   * @param type
   * @param childIndex
   * @return If such a node exists, returns it. Otherwise, returns null.
   */
  public IXQEQueryNode getParentWhereDescendantOfChildAtIndexForNodeOfType (int type, int childIndex, boolean checkAllAncestors)
  {
    IXQEQueryNode parent = getParent ();
    IXQEQueryNode child = this;
    while (parent != null)
    {
      if (parent.getNodeType () == type)
      {
        if (parent.getPositionOfChild (child) == childIndex)
        {
          return parent;
        }
        else
        {
          if (checkAllAncestors == false)
          {
            return null;
          }
        }
      }
      child = parent;
      parent = parent.getParent ();
    }
    return null;
  }

  public IXQEQueryNode getAncestorOfTypes (int[] ancestorType)
  {
    // Checks the ancestors recursively from the parent upward. The first one whose type is in the
    // array is returned.
    if (mParent != null)
    {
      for ( int type : ancestorType )
      {
        if ( mParent.getNodeType() == type )
        {
          return mParent;
        }
      }
      
      // check w/ myParent's parent
      return mParent.getAncestorOfTypes (ancestorType);
    }
    
    // we are at root
    return null;
  }

  public IXQEQueryNode getAncestorOfCategory (int category)
  {
    if (mParent != null)
    {
      if ( mParent.isOfCategory(category) )
      {
        return mParent;
      }

      // check w/ myParent's parent
      return mParent.getAncestorOfCategory (category);
    }
    
    // we are at root
    return null;
  }
  
  public IXQEQueryNode getAncestorOfCategories (int[] categories)
  {
    if (mParent != null)
    {
      if (mParent.isOfCategories (categories))
      {
             return mParent;
           }
      
      // check w/ myParent's parent
      return mParent.getAncestorOfCategories (categories);
    }

    // we are at root
    return null;
  }

  /*
   * Adds node as a child without adding to index
   */
  final public void addChildNonIndexed (IXQEQueryNode node)
  {
    ensureNodeHasNotBeenDeleted (STRING_ADD, node);
    mChildren.add ( node);
    node.setParent (this);
  }

  public IXQEQueryNode detachFirstChild ()
  {
    return this.detachChild (0); // detach and return first child
  }

  /*
   * Detach and return the second child.
   */
  public IXQEQueryNode detachSecondChild ()
  {
    return this.detachChild (1);
  }

  final public void detachChildrenExceptAtPosition (int position)
  {
    IXQEQueryNode node;
    // An empty list returns before any trace or flag change. An out-of-range position detaches
    // every child.
    if (getNumberChildren() == 0)
    {
      return;
    }

    if (position < 0 || position >= getNumberChildren())
    {
      detachChildren();
      return;
    }

    // The kept child is detached first, which gives it lineage, removes it from the index and
    // clears its parent. It is then re-added through addChild so it is re-indexed under this node.
    node = detachChild (position);
    detachChildren();
    addChild (node);
  }

  final public void detachChildrenExceptFirst ()
  {
    this.detachChildrenExceptAtPosition (0);
  }

  // todo: why do we detach the children instead of just clearing the list - maybe for lineage?
  final public void detachChildren ()
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_DELETE_NODES, -1);
      traceObj.attribute (STRING_PARENT, mId);
    }
    
    for ( IXQEQueryNode child : getChildList() )
    {
      if (trace)
      {
        traceObj.beginElement (STRING_DELETE, child.getId());
        traceObj.attribute (STRING_PARENT, mId);
      }
      // Each child is removed from the index and given this node as a lineage target before its
      // parent link is cut.
      child.removeFromIndex();
      ((XQEBaseQueryNode)child).addToListOfDetachedNodes();
      ((XQEBaseQueryNode)child).addLineageTarget(this, true);
      ((XQEBaseQueryNode)child).setNodeChanged (true);
      
      
      child.setParent( null );
      if ( trace )
      {
        traceObj.endElement();
      }
    }
    // The list is cleared after the loop because removing entries while iterating with for-each
    // would throw ConcurrentModificationException.
    this.mChildren.clear ();
    if ( trace )
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }
  
  /**
   * Detach this node from parent and transfer lineage
   */
  public IXQEQueryNode detach() {
    // A root has no parent to detach from, so only the index and detached-list bookkeeping run.
    if (getParent() != null) {
      getParent().detachChild(this);
    } else {
      removeFromIndex();
      addToListOfDetachedNodes();
    }
    return this;
  }
  
  final public IXQEQueryNode detachChild (IXQEQueryNode node)
  {
    return detachChild( node, true);
  }
  
  /*
   * Optionally transfers lineage to the detached node.
   */
  private IXQEQueryNode detachChild (IXQEQueryNode node, boolean transferLineage)
  {
    int currentPosition;

    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_DELETE, node.getId());
      traceObj.attribute (STRING_PARENT, mId);
    }

    // Identity is not required: indexOf uses equals. A node that is not a child leaves the tree
    // unchanged but still marks it as modified and returns null.
    currentPosition = mChildren.indexOf (node);
    if (currentPosition >= 0)
    {
      mChildren.remove (currentPosition);
      node.removeFromIndex();
      ((XQEBaseQueryNode)node).addToListOfDetachedNodes();
      
      if ( transferLineage )
      {
        ((XQEBaseQueryNode)node).addLineageTarget (this, true);
      }
      node.setParent (null);
      this.setNodeChanged (true);
    }
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
    
    if (currentPosition >= 0)
    {
      return node;
    }
    else
    {
      return null; // node was not child
    }
  }

  final public IXQEQueryNode detachChild (int index)
  {
    // Throws IndexOutOfBoundsException for an invalid index.
    IXQEQueryNode node = this.getChild (index);
    return detachChild (node);
  }

  protected void moveChildrenToNode ( IXQEQueryNode  node , int position )
  {
    // if no children, then we need to transfer lineage here:
    if (mChildren.isEmpty())
    {
      this.transferLineageToNode (this.getParent());
    }
    // Children are inserted in reverse at a fixed position, so they land in their original order
    // in the place this node held. When position is -1, addChildForInternalUseOnly appends
    // instead, and the order comes out reversed.
    for (int i = mChildren.size()-1; i >= 0; i--)
    {
      ((XQEBaseQueryNode) node).addChildForInternalUseOnly (mChildren.get (i), false, position);
      this.copyLineageToNode (mChildren.get (i));
    }
    mChildren.clear();
  }
  
  final public IXQEQueryNode extract ()
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_COLLAPSE, mId);
    }
    // Children must be moved before this node is detached. The position used for the move is this
    // node's index in the parent, which is gone once it is detached. The moved children then sit
    // at that index and push this node right, and detachChild still finds it by identity.
    if (getParent() != null)
    {
      this.establishLineageTransferForExtractedNode(getParent());
      // The lineage hook runs before the move because the children are still attached at that
      // point.
      this.moveChildrenToNode (getParent(), getParent().getPositionOfChild (this));
      ((XQEBaseQueryNode) getParent()).detachChild (this, false);
    }
    this.addToListOfDetachedNodes();
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
    return this;
  }
  
  protected void establishLineageTransferForExtractedNode(IXQEQueryNode targetNode)
  {
    // default behavior is a nop, allow lineage information to stay with this node. Only some
    // node types transfer, so you must overwrite it in any class that transfers lineage to children.
  }

  /*
   * Appends new node to end of list
   */
  final public void addChild (IXQEQueryNode node)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_ADD, node.getId());
      traceObj.attribute ("parentId", mId); //$NON-NLS-1$
    }
    
    // The node is rejected if it was deleted, then added to the end of the list. It is indexed
    // only when this node is itself in the index, so building outside the index keeps new subtrees
    // out of it.
    ensureNodeHasNotBeenDeleted (STRING_ADD, node);
    // reset the node if it has been removed earlier under some other name
    // set the new lineage - treat as new node:
    ((XQEBaseQueryNode)node).removeFromListOfDetachedNodes();
    mChildren.add ( node);
    
    node.setParent (this);
    if (this.isInNodeIndex ())
      node.addToIndex ();
    
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
    this.setNodeChanged (true);
  }

  /*
   * Adds node at specified position in list
   */
  final public void addChild (IXQEQueryNode node, int position)
  {
    XQETrace traceObj = environment.getTrace();
    // Only this overload guards against a null trace object. The others call isEnable directly.
    boolean trace = traceObj != null && traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_ADD, node.getId());
      traceObj.attribute (STRING_PARENT, mId);
      traceObj.attribute (STRING_POSITION, position);
    }

    // Out-of-range positions are clamped instead of rejected. Zero or any negative value inserts
    // first, and a position at or past the size appends. For example, with 2 children, position 5
    // appends as the third child and position -3 becomes the first.
    if (position <= 0)
    {
      mChildren.add ( 0, node );// store new node first
    }
    else
    {
      if (position >= mChildren.size())
      {
        mChildren.add (node);
      }
      else
      {
        mChildren.add (position, node);
      }
    }
    
    // Unlike addChild(node), this overload inserts the node into the list before the deleted-node
    // check. If the check throws, the deleted node has already been placed among the children
    // without its parent being set.
    this.setNodeChanged (true);
    ensureNodeHasNotBeenDeleted (STRING_ADD, node);
    ((XQEBaseQueryNode)node).removeFromListOfDetachedNodes();
    node.setParent (this);
    if ( this.isInNodeIndex () )
    {    
      node.addToIndex ();
    }
    
    this.setTreeHasBeenModified();
    if (trace)
    {
      traceObj.endElement();
    }
  }

  final public void addChildBeforeNode (IXQEQueryNode newNode, IXQEQueryNode node)
  {
    // If node is not a child, its position is -1, so newNode is placed first. In addChildAfterNode
    // that -1 becomes 0, which gives the same result.
    this.addChild (newNode, this.getPositionOfChild (node));
  }

  final public void addChildAfterNode (IXQEQueryNode newNode, IXQEQueryNode node)
  {
    this.addChild (newNode, this.getPositionOfChild (node) + 1);
  }

  // todo: What is this used for? Doesn't this require that the array elements are in the correct order? Why not just use a list?
  final public void addChildren (IXQEQueryNode[] nodes, int position)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_ADD + "Nodes", -1); //$NON-NLS-1$
      traceObj.attribute (STRING_PARENT, mId);
      traceObj.attribute (STRING_POSITION, position);
    }
  
    // Nodes are inserted back to front at the same position, so the array keeps its order. For {a,
    // b, c} at position 1, c goes in first, then b in front of it, then a, giving a, b, c starting
    // at index 1.
    for (int idx = nodes.length - 1; idx >= 0; idx--)
    {
      this.addChild (nodes[idx], position);
    }
  
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }

  final public void setChild (IXQEQueryNode node)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_SET, -1);
      traceObj.attribute (STRING_PARENT, mId);
    }
    
    // The check runs before the existing children are detached, so a rejected node leaves the
    // children in place.
    ensureNodeHasNotBeenDeleted (STRING_SET, node);
    this.detachChildren ();
    this.addChild (node);
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }

  // todo: should this be allowed? Node can be orphaned. Also: check all node type classes.
  final public void setParent (IXQEQueryNode node)
  {
    // Ownership rule: every parent change goes through here. A deleted node may not become a
    // parent, and a null node orphans this one.
    ensureNodeHasNotBeenDeleted ("setParent", node); //$NON-NLS-1$
    if (node != null)
      ((XQEBaseQueryNode)node).removeFromListOfDetachedNodes();
    mParent = node;
    this.setTreeHasBeenModified();
  }

  /**
   * Removes the child without touching the index, lineage or trace. move relies on this and
   * re-indexes the node through addChild.
   */
  private void removeChild (final IXQEQueryNode child)
  {
    int currentPosition;

    currentPosition = mChildren.indexOf (child);
    if (currentPosition >= 0)
    {
      mChildren.remove (currentPosition);
      child.setParent (null);
      this.setNodeChanged (true);
    }
  }

  protected void setIsDeleted ()
  {
    mDeleted = true;
  }

  protected boolean getIsDeleted ()
  {
    return mDeleted;
  }

  final public IXQEQueryNode exchangeChildNode (IXQEQueryNode oldChild, IXQEQueryNode newChild)
  {
    IXQEQueryNode node = this.exchangeChildNode (oldChild, newChild, false);
    return node;
  }

  final public IXQEQueryNode exchange (IXQEQueryNode newNode, boolean transferDescendants)
  {
    // Throws NullPointerException when called on a root, because there is no parent to perform the
    // exchange.
    IXQEQueryNode node = this.getParent ().exchangeChildNode (this, newNode, transferDescendants);
    return node;  // returns the oldChild (i.e. this) 
  }

  final public IXQEQueryNode exchange (IXQEQueryNode newNode)
  {
    IXQEQueryNode node = this.getParent ().exchangeChildNode (this, newNode, false);
    return node;  // returns the oldChild (i.e. this)
  }

  final public IXQEQueryNode exchangeChildNode (IXQEQueryNode oldChild, IXQEQueryNode newChild, boolean transferDescendants)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_REPLACE, oldChild.getId());
      traceObj.attribute (STRING_NEW, newChild.getId());
      traceObj.attribute (STRING_PARENT, mId);
      traceObj.attribute (STRING_TRANSFER_DESCENDANTS, transferDescendants);
    }
    
    int position;

    // Only newChild is checked for deletion. If oldChild is not a child, nothing changes apart
    // from the trace and the modified flag, and null is returned.
    ensureNodeHasNotBeenDeleted (STRING_REPLACE, newChild);
    position = this.getPositionOfChild (oldChild);
    if (position >= 0)
    {
      ((XQEBaseQueryNode)oldChild).copyLineageToNode(newChild);
      if ( transferDescendants )
      {
        // move descendants to new node:
        ((XQEBaseQueryNode) oldChild).transferChildrenToNode(newChild, false);
      } else {
        ((XQEBaseQueryNode) oldChild).establishLineageTransferForExtractedNode(this);
      }
      // Lineage is not transferred on detach here because it was already copied to newChild above.
      // newChild is then added at the index oldChild left free.
      this.detachChild (oldChild, false);
      ((XQEBaseQueryNode)oldChild).addToListOfDetachedNodes();
      this.addChild (newChild, position);
    }
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
    if (position >= 0)
    {
      return oldChild;
    } else {
      return null;
    }
  }

  /**
   * Adds the children of this node as children of newNode
   * Does not transfer lineage
   * 
   * @param newNode
   * @param addToIndex
   */
  private void transferChildrenToNode (IXQEQueryNode newNode, boolean addToIndex)
  {
    // Children are appended to newNode in order, and the source list is then cleared. The source's
    // children are left with newNode as their parent.
    for (int i=0; i<mChildren.size(); i++)
    {
      ((XQEBaseQueryNode)newNode).addChildForInternalUseOnly (mChildren.get (i), addToIndex, -1);
    }
    this.mChildren.clear ();
  }
  
  /**
   * Adds the child to the index only if addToIndex is set.
   * @param child - the child node
   * @param addToIndex - whether to add the child to the index immediately
   * @param position - position in list, -1 to append
   */
  protected void addChildForInternalUseOnly (IXQEQueryNode child, boolean addToIndex, int position )
  {
    // A position of -1 appends. Any other value goes to List.add, which throws when it is outside
    // 0..size.
    if (position == -1)
    {
      mChildren.add ( child );
    } else {
      mChildren.add (position, child );
    }
    child.setParent (this);
    if (addToIndex)
    {
      child.addToIndex();
    }
    this.setNodeChanged (true);
  }
  
  /**
   * Used only by parsers set the child at a position (please note that left to right parsers require this method
   * to be called starting with the leftmost child so that we do not mess up the order in the internal child array. 
   * @param child - the child node
   * @param position - position in list
   */
  protected void addChildForParsersOnly (IXQEQueryNode child, int position)
  {
    // Fills the list left to right. A slot inside the current size is overwritten. A position
    // beyond the end is padded with null entries, so the child lands exactly at that index. For
    // example, size 1 and position 3 adds two nulls, then the child at index 3. Other traversals
    // in this class do not skip null children.
    if ( position < getNumberChildren() )
    {
      mChildren.set (position, child );
    } else { 
      // we are setting at end, but this is beyond our range
      // this can happen sometimes when left to right parsers get a mixed node set. They
      // tend to fill where the non-null structure must exactly match that of 
      // the source structure. XQE tends to not care about these nulls and even removes
      // them explicitly whenever possible. Since that's the case otherwise, we need to cope
      // with this and just fill in null
      int d = position - getNumberChildren(); //the different between the current end and the missing end
      for( int j = 0; j < d; j++)
      {
        mChildren.add( null );
      }
      mChildren.add( child );
    }
  }

  final public void move (IXQEQueryNode newParent)
  {
    this.move (newParent, -1);
  }

  final public void move (IXQEQueryNode newParent, int position)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_MOVE, mId);
      // The parent attribute records this node's own id, not the parent's id.
      traceObj.attribute (STRING_PARENT, mId);
      traceObj.attribute (STRING_NEW_PARENT, newParent.getId());
    }

    ((XQEBaseQueryNode)mParent).removeChild (this);

    if (position >= 0)
    {
      newParent.addChild (this, position);
    }
    else
    {
      newParent.addChild (this);
    }

    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }

  public void moveNodeOnly (IXQEQueryNode newParent)
  {
    this.moveNodeOnly (newParent, -1);
  }

  public void moveNodeOnly (IXQEQueryNode newParent, int position)
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement (STRING_MOVE, mId);
      traceObj.attribute (STRING_PARENT, mId);
      traceObj.attribute (STRING_NEW_PARENT, newParent.getId());
    }

    // The parent is captured before detaching because detachChild sets mParent to null. This
    // node's former children are handed to the old parent, so only this node moves and its subtree
    // stays where it was.
    IXQEQueryNode parent = mParent;// save for transfer
    if (mParent != null)
    {
      mParent.detachChild (this);
      this.transferChildrenToNode (parent, true);
    }
    
    if (position >= 0)
    {
      newParent.addChild (this, position);
    }
    else
    {
      newParent.addChild (this);
    }

    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }

  /**
   * Moves the new node in place of the existing child and puts the old one as its
   * child.
   */
  protected void insertChild (IXQEQueryNode child, IXQEQueryNode newNode)
  {
    // The new node goes in at the old child's index, which shifts the old child one place right.
    // mChildren.remove(child) then removes it by identity, so the list stays the same length.
    int position = getPositionOfChild(child);
    addChildForInternalUseOnly( newNode, true, position);
    mChildren.remove (child);
  }
  
  /**
   * Inserts newParent above this node:
   * If I have a parent pa: pa -> this becomes pa -> newParent -> this
   * If I don't have a parent: do nothing except connecting newParent with this;
   *                           this keeps to be the root node of its subtree.
   * NOTE: newParent must be "clean" (no other relationships)
   * @param newParent
   */
  final public void insertParent ( IXQEQueryNode newParent )
  {
    XQETrace traceObj = environment.getTrace();
    boolean trace = traceObj.isEnable( 256 );
    if (trace)
    {
      traceObj.beginElement ("insert", newParent.getId());
      if ( mParent != null )
      {
        traceObj.attribute (STRING_PARENT, mParent.getId());
        traceObj.attribute (STRING_POSITION, mParent.getPositionOfChild(this));
      }
    }

    // if I have parent - switch me in place of me
    // if no parent, then just need to set onto parent:
    if ( mParent != null )
    {
      ((XQEBaseQueryNode) mParent).insertChild( this, newParent );
    }
    // add to the index only when this node has no parent
    boolean addToIndex = (mParent == null);
    ((XQEBaseQueryNode)newParent).addChildForInternalUseOnly( this, addToIndex, -1 );
    
    // Only a parentless node is indexed here. With a parent, insertChild has already indexed
    // newParent together with this node as its subtree.
    if (trace)
    {
      traceObj.endElement();
    }
    this.setTreeHasBeenModified();
  }  
  
  
  
  /**
   * Check if the node to be added has already been deleted.
   * @param methodName
   * @param node
   */
  protected void ensureNodeHasNotBeenDeleted (String methodName, IXQEQueryNode node)
  {
    // Throws for a deleted node. A null node passes, and the message falls back to a placeholder
    // text when the node has no id.
    if (node != null && ((XQEBaseQueryNode) node).getIsDeleted ())
    {
      String id; 
      if ( node.getId() != null )
      {
        id = node.getId().toString();
      } else {
        id = "no identifier assigned";
      }
      throw new XQEQueryNodeException( CoreMessageKeys.AST_DeletedNodeReused, methodName, id);
    }
  }

  
  public boolean isSameExpression (IXQEQueryNode node)
  {
    boolean status = false;

    if (this == node)
    {
      return true;
    }

    // Structural equality: the same type, child count and syntax property values, with children
    // compared pairwise in order.
    if (this.getNodeType () == node.getNodeType () && 
        this.mChildren.size () == node.getNumberChildren() && 
        this.isSameSyntaxProperties (node) == true)
    {
      status = true;
      for (int idx = 0; status && idx < this.getNumberChildren (); idx++)
      {
        status = ((XQEBaseQueryNode)this.getChild (idx)).isSameExpression (node.getChild (idx));
      }
    }
    return status;
  }

  /*
   * This method is normally only capable of handling properties that have primitive objects such as
   * String, Integer etc. as values.
   */
  public boolean isSameSyntaxProperties (IXQEQueryNode node)
  {
    Object prop;
    Object compareProp;
    String[] syntaxProperties = this.getSyntaxProperties ();
    String[] compareSyntaxProperties = node.getSyntaxProperties ();

    // The property names come from this node. If the other node lists different names of the same
    // count, they are not caught here.
    if (syntaxProperties.length != compareSyntaxProperties.length)
    {
      return false;
    }

    for (String syntaxProperty : syntaxProperties)
    {
      prop = this.getPropertyValue (syntaxProperty);
      compareProp = node.getPropertyValue (syntaxProperty);

      if (prop == null && compareProp != null)
      {
        return false;
      }
      else
      {
        if (prop != null && compareProp == null)
        {
          return false;
        }
        else
        {
          if (prop != null && compareProp != null)
          {
            if ( !prop.equals(compareProp) )
            {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /*
   * This default implementation returns an empty String array. The user needs to
   * overwrite this under all instances where the SyntaxProperites would indeed provide any values.
   */
  public String[] getSyntaxProperties ()
  {
    return new String[0];
  }

  public boolean validateChildCategories ()
  {
    // The base class accepts no child configuration. Subclasses must override this, or validation
    // always fails.
    return false;
  }

  public int getMinimumNumberChildren ()
  {
    return 0;
  }

  // todo: see if we need these functions (only if lineage is in this class)
  public void setLineage (IXQEQueryNode lineage)
  {
  }

  public void setLineage (IXQEQueryNode [] lineage)
  {
  }

  public void setLineage (ArrayList< IXQEQueryNode > lineage)
  {
  }

  public void deleteLineage (boolean deleteChildLineage)
  {
  }

  public void initializeLineage (IXQEQueryNode target)
  {
  }
  
  public void dumpLineage ( XQETrace trace )
  {
  }
  
  public void throwInternalError ( String errMsg )
  {
    throw new XQERuntimeException( CoreMessageKeys.PLN_XQEQueryNodeInternalError, getNodeTypeName(), errMsg);
  }
  
  public void throwInternalError ( String errMsg, Throwable cause )
  {
    throw new XQERuntimeException( CoreMessageKeys.PLN_XQEQueryNodeInternalError, cause, getNodeTypeName(), errMsg );
  }
  
  public String [] getChecksumProperties()
  {
    return this.getSyntaxProperties();
  }

  public boolean isQueryNode ()
  {
    return true;
  }

  public void setAsRootOfSubtree (String name, String subTreeType)
  {
  }

  public void setAsRootOfSubtree (String name, String subTreeType, int leafNodeDelimiter)
  {
  }

  public void removeSubtreeDefinition ()
  {
  }

  public boolean getIsRootOfSubtree ()
  {
    return false;
  }

  public void addToIndex ()
  {
    // With no index in the environment, nothing is indexed but the tree is still flagged. Children
    // are indexed before this node.
    XQENodeIndex environmentIndex = environment.getNodeIndex ();
    if (environmentIndex != null)
    {
      for (int i = 0; i < mChildren.size (); i++)
      {
        IXQEQueryNode child = mChildren.get (i);
        child.addToIndex ();
      }
      environmentIndex.addNode (this);
    }
    this.setTreeHasBeenModified();
  }

  public void removeFromIndex ()
  {
    for (int i = 0; i < mChildren.size (); i++)
    {
      IXQEQueryNode child = mChildren.get (i);
      child.removeFromIndex ();
    }
    // With no index in the environment, there is nothing to remove.
    XQENodeIndex environmentIndex = this.environment.getNodeIndex ();
    if (environmentIndex != null)
      environmentIndex.removeNode (this);
  }
  
  protected void setTreeHasBeenModified()
  {
    // Nodes without an environment skip the flag, so building a detached tree does not mark a
    // planned tree as changed.
    if (environment != null) {
      this.environment.setTreeHasBeenModified();
    }
  }

  @Override
  public String toString ()
  {
    StringBuilder sb = new StringBuilder(getNodeTypeName());
    sb.append( "(" );
    sb.append( STRING_NODE_ID ).append( "=" ).append( getId() );
    sb.append( ")" );
    return sb.toString();
  }
  
  public void throwOnInvalidChildCategories()
  {
    if ( !this.validateChildCategories() )
    {     
      throw new XQERuntimeException( CoreMessageKeys.PLN_InvalidChildNode, getNodeTypeName());
    }
  }
  
  public void nodeVisited ()
  {  
    XQETrace traceObj = environment.getTrace();
    if (!traceObj.isEnable( 256 ))
    {
      return;
    }
    traceObj.beginElement (STRING_VISITED, -1);
    traceObj.attribute (STRING_NODE_ID, getId());
    traceObj.endElement();
  }
  
  /**
   * Copies lineage information to target node
   * @param target
   */
  protected void copyLineageToNode (IXQEQueryNode target)
  {
    // todo: remove (lineage in separate class)
  }
  
  /**
   * Moves lineage information to target node
   * Removes lineage from this node
   * @param target
   */
  protected void transferLineageToNode (IXQEQueryNode target)
  {
    // todo: remove (lineage in separate class)
  }

  /**
   * Moves lineage information to target node
   * @param target - the node which should become the new temporary owner of the lineage
   * @param includeSelf
   */
  protected void transferLineageToNode (IXQEQueryNode target, boolean includeSelf)
  {
    // todo: remove (lineage in separate class)
  }

  protected void addToListOfDetachedNodes ()
  {
    // todo: remove (lineage in separate class)
  }
  
  protected void removeFromListOfDetachedNodes ()
  {
    // todo: remove (lineage in separate class)
  }
  
  /**
   * Marks this node as deleted and detaches it from its parent.
   */
  public void cleanUpNode()
  {
    // The node is marked deleted first. setParent(null) then still passes because the check
    // applies only to the new parent, which is null.
    this.setIsDeleted();
    this.setParent( null );
  }
  
  /**
   * Adds a lineage target for this node.
   * @param target
   * @param includeChildren
   */
  protected void addLineageTarget (IXQEQueryNode target, boolean includeChildren)
  {
    // todo: remove (lineage in separate class)
  }

  /**
   * Return a list of nodes that point to this node (i.e. its lineage)
   * May be null.
   * @return
   */
  protected ArrayList< IXQEQueryNode > getLineageTargets()
  {
    // todo: remove (lineage in separate class)
    return null;
  }
  
  @Override
  public ArrayList<IXQEQueryNode> getLineage ()
  {
    // todo: remove (lineage in separate class)
    return null;
  }

  public PlanningEnvironment getPlanningEnvironment ()
  {
    return environment;
  }
  
  @Override
  public boolean hasDescendantOfType (int type, boolean includeSelf)
  {
    return getNodeIndex().hasDescendantOfType( this, type, includeSelf );
  }
  
  @Override
  public boolean hasChildOfType (int type)
  {
    return getFirstChildByType( type ) != null;
  }
  
  public boolean hasValidChildren() {
    return mHasValidChildren;
  }
  
  public void setHasValidChildren(boolean value) {
    mHasValidChildren = value;
  }
  
  public boolean isNodeChanged ()
  {
    return mNodeChanged;
  }
  
  public void setNodeChanged (boolean value)
  {
    mNodeChanged = value;
  }

  @Override
  public void saveNodeType (int type)
  {
    mNodeType = type;
  }

}
