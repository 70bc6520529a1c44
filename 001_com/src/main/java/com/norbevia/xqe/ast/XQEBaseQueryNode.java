/*
 * Maintains a mutable tree of query nodes. Each node keeps an id, a node type, an ordered child
 * list, a parent link and a planning environment that supplies the trace, the node index and
 * change notification. The read methods walk children, descendants and ancestors, filtering by
 * type, category, anchor or condition. Some descendant lookups ask the environment's index when
 * this node is in it and otherwise recurse depth-first. The structural edits keep each parent
 * link, the child list and the index in step, write nested trace elements when trace level 256 is
 * on, and report each change to the environment. Property, lineage, validation, checksum and
 * persistence members are default hooks for subclasses; persist and restore write and read the
 * subtree as XML elements.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.StringBuilderWriter;
import com.norbevia.xqe.util.pool.XQEIntegerPoolForNodeType;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqeqte.QTEQueryNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

public abstract class XQEBaseQueryNode implements IXQEQueryNode
{
    /**
     * Attribute name under which setPlanningEnvironment records this node's type name in its
     * createNode trace element.
     */
    private static final String NODE_TYPE_NAME            = "nodeTypeName";
    /**
     * The STRING_ constants that follow name the trace elements and attributes written by the
     * structural edit methods; "id" is also the XML attribute that restoreAttributes turns back
     * into the node id.
     */
    protected static final String STRING_ID                = "id";
    protected static final String STRING_ADD               = "add";
    protected static final String STRING_POSITION          = "position";
    protected static final String STRING_PARENT            = "parent";
    private static final String STRING_DELETE              = "delete";
    private static final String STRING_INSERT              = "insert";
    private static final String STRING_REPLACE             = "replace";
    private static final String STRING_NEW                 = "new";
    protected static final String STRING_NAME              = "name";
    protected static final String STRING_NEW_PARENT        = "newParent";
    protected static final String STRING_MOVE              = "move";
    protected static final String STRING_DELETE_NODES      = "deleteNodes";
    protected static final String STRING_COLLAPSE          = "collapse";
    protected static final String STRING_SET               = "set";
    /**
     * Property key used by getGovernors and setGovernors; both go through the property accessors,
     * which throw UnsupportedOperationException in this class, so a subclass must override them
     * before governors can be stored.
     */
    public static final String PROP_GOVERNORS             = "governors";
    protected static final String ERR_MSG_INVALID_CHILD_NODE = "At least one invalid child was found.";
    protected static final String STRING_TRANSFER_DESCENDANTS = "transferDescendants";
    protected static final String ERR_PLAN_FAILED          = "Query could not be planned.";
    
    /**
     * Starting capacity of every child list; the list grows past it as children are added.
     */
    private static final int INITIAL_CHILD_CAPACITY = 2;
    
    /**
     * Null until setNodeId is called. It is the id written to the trace and to persisted XML, and
     * isInNodeIndex uses it as the key for its index lookup.
     */
    private Integer   mId;
    /**
     * Shared by the whole tree. Most edit methods call environment.getTrace() with no null check,
     * so this must be set before they run; setTreeHasBeenModified and saveNodeType are the members
     * that tolerate null.
     */
    protected IPlanningEnvironment environment;
    /**
     * Null for a root or a detached node. The add, detach and move methods set it together with
     * the parent's child list so that the two stay consistent.
     */
    private IXQEQueryNode mParent;
    /**
     * Children in order. Position in this list is the position used by getChild,
     * getPositionOfChild and the subtree-index methods. addChildForParsersOnly may leave null
     * placeholders in it.
     */
    private  List<IXQEQueryNode>  mChildren    = new ArrayList<IXQEQueryNode>(INITIAL_CHILD_CAPACITY);
    /**
     * Set only through setIsDeleted, which cleanUpNode calls; ensureNodeHasNotBeenDeleted then
     * refuses to attach or reuse this node.
     */
    private boolean mDeleted   = false; 
    /**
     * Starts true and is set true again whenever a child is added or detached. Nothing in this
     * class resets it to false.
     */
    private  boolean mNodeChanged = true;                                                 
    /**
     * Plain flag with a getter and setter; it starts false and this class never sets it by itself.
     */
    private  boolean mHasValidChildren = false;     
    /**
     * Value -1 until saveNodeType stores a type. Every type search here compares getNodeType(),
     * which returns this field; only getTypeObject and filterDescendantsByType call the abstract
     * getType().
     */
    protected int mNodeType = -1;
    /**
     * Names of the trace element and attribute written by nodeVisited; STRING_NODE_ID also labels
     * the id in toString.
     */
    private static final String STRING_VISITED = "visited";
    private static final String STRING_NODE_ID = "nodeId";

    /**
     * Leaves the id null, the type at -1 and the environment null; the code that creates the node
     * must set each of them before the node is used in a tree.
     */
    protected XQEBaseQueryNode()
    {
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeTypeName()
     */
    public String getNodeTypeName()
    {
        // Strips the package from the runtime class name: for a class com.x.FooNode,
        // lastIndexOf('.') finds the last dot and +1 gives "FooNode". When there is no dot,
        // lastIndexOf returns -1 and the whole name is kept. A nested class keeps its
        // "Outer$Inner" form.
        String name = getClass().getName();
        name = name.substring( name.lastIndexOf( '.') + 1);

        return name;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getId()
     */
    public final Integer getId()
    {
    	return mId;  	
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
     */
    public abstract int getType();   
    
    /**
     * Boxes getType() through a pool keyed by type. This uses the abstract getType, not the stored
     * mNodeType that getNodeType returns.
     */
    public Integer getTypeObject() {
    	return XQEIntegerPoolForNodeType.getInteger( getType());  	
    }
    
    public void setNodeId( Integer id)
    {
        // Does not check for duplicates; isInNodeIndex and the trace both rely on ids being
        // distinct within one environment.
        mId = id;      
    }
    
    public void setPlanningEnvironment(IPlanningEnvironment theEnvironment)
    {
        // A null environment is allowed when a node is being detached. In that case the method
        // returns before any trace work, because the trace comes from the environment.
        environment = theEnvironment;
        if (environment == null)
        { // when detaching from the tree, the planning environment can be set to null
            return;
        }
        
        XQETrace traceObj = environment.getTrace();
        // Logs creation only at trace level 256. The id written is the current mId, so setNodeId
        // must be called first if the id is to appear in the trace.
        if( traceObj.isEnable( 256)) {
        	traceObj.beginElement( "createNode", mId);
	        traceObj.attribute( NODE_TYPE_NAME, getNodeTypeName());
	        traceObj.endElement();	
        }
    }
    
    //
    //  Querying Descendants
    // 
        
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNumberChildren()
     */
    public final int getNumberChildren()
    {
        return mChildren.size();
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNumberChildrenOfType(int)
     */
    public final int getNumberChildrenOfType( int aType)
    {
        // Counts direct children only, matching on the stored node type.
        int nChildrenOfType = 0;
        
        for ( IXQEQueryNode child : mChildren) {
            if ( child.getNodeType() == aType) {
                nChildrenOfType++;
            }
        }

        return nChildrenOfType;
    }

    public final int getNumberChildrenOfTypes( int[] types)
    {
        int nChildrenOfType = 0;

        // The break makes each child count once even if types lists the same type twice; with
        // types {5,5} a single child of type 5 adds 1, not 2.
        for ( IXQEQueryNode child : mChildren) {           
            for (int type : types) {
                if ( child.getNodeType() == type) {
                    nChildrenOfType++;
                    break;
                }    
            }
        }

        return nChildrenOfType;
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNumberChildrenOfCategory(int)
     */
    public final int getNumberChildrenOfCategory( int category)
    {
        int nChildrenOfCategory = 0;
        
        for ( IXQEQueryNode child : mChildren) {
            // A child counts when its node type equals the category number or when isOfCategory
            // accepts it, so a type number passed as a category also matches children of that
            // type.
            if ( child.getNodeType() == category || child.isOfCategory( category)) {
                nChildrenOfCategory++;
            }
        }

        return nChildrenOfCategory;
    }

    public final int getNumberNodes() {
    	
    	// Counts this node plus all descendants recursively: a leaf gives 1, and a root with two
    	// leaf children gives 3.
    	int num = 1;
    	
    	for ( IXQEQueryNode child : getChildList()) {
    		num += child.getNumberNodes();
    	}

    	return num;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getParent()
     */
    public final IXQEQueryNode getParent()
    {
        return mParent;
    }
    
    // returns the parent's parent, or null when there is no parent
    public final IXQEQueryNode getGrandParent() 
    {
        if (mParent == null)
            return null;
       
        return mParent.getParent();
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeType()
     */
    public final int getNodeType()
    {
        return mNodeType;
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChild(int)
     */
    public final IXQEQueryNode getChild(int position)
    {
        // Delegates to List.get, so an index outside 0..size-1 throws IndexOutOfBoundsException.
        return mChildren.get( position);
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildren()
     */
    public final IXQEQueryNode[] getChildren()
    {
        // Returns a new array, so reordering or nulling its entries does not affect the tree.
        IXQEQueryNode[] nodes = new IXQEQueryNode [mChildren.size()];
        
        return mChildren.toArray( nodes);
    }
    
    private List <IXQEQueryNode> getChildList() {
    	return mChildren;
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildrenIterator()
     */
    public Iterator<IXQEQueryNode> getChildrenIterator() {
    	// Unlike getChildren, this iterates the live internal list; adding or removing children
    	// while iterating makes the ArrayList iterator fail with ConcurrentModificationException.
    	return mChildren.iterator();
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildrenOfTypeOrdered(int)
     */
    public final IXQEQueryNode[] getChildrenOfTypeOrdered( int type)
    {
    	// Children come back in child-list order; the helper below does the filtering.
    	List <IXQEQueryNode> childrenOfType = getChildrenOfTypeOrderedList( type);

        return childrenOfType.toArray( new IXQEQueryNode [childrenOfType.size()]);
    }
    
    private List <IXQEQueryNode> getChildrenOfTypeOrderedList( int type) {
        List <IXQEQueryNode> childrenOfType = new ArrayList<IXQEQueryNode>();

        for ( IXQEQueryNode child : mChildren) {
            if ( child.getNodeType() == type) {
                childrenOfType.add( child);
            }
        }
        
        return childrenOfType;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfType(int, boolean)
     */
    public final IXQEQueryNode[] getDescendantsOfType( int type, boolean includeSelf)
    {
    	List <IXQEQueryNode> descendantsOfType = getDescendantsOfTypeAsList( type, includeSelf);

        return descendantsOfType.toArray( new IXQEQueryNode [descendantsOfType.size()]);
    }
    
    /**
     * Picks the index when this node is registered in it; otherwise it falls back to a pre-order
     * walk. On the index path the node itself, if it matches, is appended after its descendants,
     * whereas the recursive path puts it first.
     */
    private List <IXQEQueryNode> getDescendantsOfTypeAsList( int type, boolean includeSelf) {

    	List <IXQEQueryNode> descendantsOfType = null;
    	
        if ( isInNodeIndex()) {
            descendantsOfType = environment.getNodeIndex().getDescendantsOfType( type, this);

            if ( includeSelf && getNodeType() == type) {
                // Adds to the list the index returned, so the caller owns and may further modify
                // that list.
                descendantsOfType.add( this);
            }
        }
        else {
       	 	descendantsOfType = getDescendantsOfTypeOrdered( type, includeSelf);
        }

        return descendantsOfType;
    }
    
    //checks to see if the nodes tree is in the index
    private boolean isInNodeIndex(){
    	 // Looks the node up by its id only. A node with no index in the environment, or whose id
    	 // the index does not resolve, falls back to recursive traversal.
    	 XQENodeIndex nodeIndex = environment.getNodeIndex(); 
    	 return (nodeIndex != null && nodeIndex.getNodeByID(getId()) != null);
    }

    public final void getDescendantsForCondition( Collection<IXQEQueryNode> nodeCollection, INodeCondition condition, boolean includeSelf){	
    	
        // On both paths the condition is tested on descendants only, and this node is appended
        // last when includeSelf holds, so the node itself is always the final entry if it matches.
        if ( isInNodeIndex()) {
            environment.getNodeIndex().getDescendantsForCondition(nodeCollection, condition, this);        
        }
        else {
            getDescendantsForConditionOrdered(nodeCollection, condition, false);
        }

        if ( includeSelf && condition.applies( this)) {
            nodeCollection.add( this);
        }
	}
    
    private void getDescendantsForConditionOrdered( Collection<IXQEQueryNode> nodeCollection, INodeCondition condition, boolean includeSelf){
    	// Pre-order: this node is tested before its children, and each child recurses with
    	// includeSelf true so every descendant is tested. The cast means every child must be an
    	// XQEBaseQueryNode.
    	if (includeSelf && condition.applies(this)) {
    		nodeCollection.add( this);
    	}
        
        for ( IXQEQueryNode child : mChildren) {
            ((XQEBaseQueryNode)child).getDescendantsForConditionOrdered( nodeCollection, condition, true);
        }     
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypes(int[], boolean)
     */
    public final IXQEQueryNode[] getDescendantsOfTypes( int[] types, boolean includeSelf)
    {
    	List <IXQEQueryNode> descendantsOfTypes = getDescendantsOfTypesAsList( types, includeSelf);

        return descendantsOfTypes.toArray( new IXQEQueryNode [descendantsOfTypes.size()]);
    }

	private List <IXQEQueryNode> getDescendantsOfTypesAsList( int[] types, boolean includeSelf) {

		// Builds one group per entry in types, in the order of types, not in tree order. For types
		// {A,B} all A matches come first, then all B matches. A type listed twice yields its nodes
		// twice.
		List <IXQEQueryNode> descendantsOfTypes = new ArrayList<IXQEQueryNode>();
        for (int type : types) {
        	List <IXQEQueryNode> descendantsOfType = getDescendantsOfTypeAsList( type, false);
    
            // The node itself is appended after its own type's group of descendants, since each
            // group is fetched with includeSelf false.
            if ( includeSelf && getNodeType() == type) {
                descendantsOfType.add( this);
            }
            descendantsOfTypes.addAll( descendantsOfType);
        }
        
		return descendantsOfTypes;
	}
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypes(int[], boolean, int)
     */
    public IXQEQueryNode[] getDescendantsOfTypes( int[] types, boolean includeSelf, int excludeDescendantsUnderType)
    {
    	// Collects matches first and then removes those lying under an excluded type.
    	List <IXQEQueryNode> descendants = getDescendantsOfTypesAsList( types, includeSelf);
    	filterDescendantsByType( descendants, excludeDescendantsUnderType);
    	
        return descendants.toArray( new IXQEQueryNode [descendants.size()]);
    }

	private void filterDescendantsByType( List <IXQEQueryNode> descendants, int nodeType) {
		// For each listed node, walks up from the node itself to, but not including, this node. It
		// drops the entry if any node on that path has getType() equal to nodeType. For
		// this→X(excluded)→Y, both X and Y are removed. This node is never tested, so it survives
		// when includeSelf added it. Every entry must lie under this node, since the upward walk
		// ends only when it reaches this.
		for ( Iterator<IXQEQueryNode> it = descendants.iterator(); it.hasNext();) {
            IXQEQueryNode descendant = it.next();
            IXQEQueryNode parent = descendant;
            while ( parent != this) {
                if ( parent.getType() == nodeType) {
                    it.remove();
                    break;
                }
                parent = parent.getParent();
            }            	
        }
	}
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfType(int, boolean, int)
     */
    public IXQEQueryNode[] getDescendantsOfType( int type, boolean includeSelf, int excludeDescendantsUnderType)
    {
        // Same as the two-argument form, including its index-or-recursion choice, followed by
        // exclusion filtering.
        List <IXQEQueryNode> descendants = getDescendantsOfTypeAsList( type, includeSelf);
        filterDescendantsByType( descendants, excludeDescendantsUnderType);
    	
        return descendants.toArray( new IXQEQueryNode [descendants.size()]);
    }

	/*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypeOrdered(int, boolean)
     */
    public final List<IXQEQueryNode> getDescendantsOfTypeOrdered( int type, boolean includeSelf) {
    	// Always recursive and in pre-order, never using the index, so the order is stable whether
    	// or not the tree is indexed.
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();

    	getDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, includeSelf);

    	return descendantsOfTypeOrdered;
    }

    /**
     * Pre-order matches, then removes those under excludeDescendantsUnderType. The node itself is
     * kept if it matched.
     */
    public final List<IXQEQueryNode> getDescendantsOfTypeOrdered( int type, boolean includeSelf, int excludeDescendantsUnderType) {
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();

    	getDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, includeSelf);
    	filterDescendantsByType( descendantsOfTypeOrdered, excludeDescendantsUnderType);

    	return descendantsOfTypeOrdered;
    }

    private void getDescendantsOfTypeOrdered( List <IXQEQueryNode> descendants, int type, boolean includeSelf) {

        // Each child recurses with includeSelf true, so only the starting node honours the
        // caller's includeSelf.
        if ( includeSelf && getNodeType() == type) {
            descendants.add( this);
        }

        for ( IXQEQueryNode child : mChildren) {
            ((XQEBaseQueryNode)child).getDescendantsOfTypeOrdered( descendants, type, true);
        }
    }        

     /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypesOrdered(int[], boolean)
     */
    public final List<IXQEQueryNode> getDescendantsOfTypesOrdered( int[] types, boolean includeSelf) {
    	// Recursive pre-order over a set of types; a node is added at most once even if types
    	// repeats its type.
    	List <IXQEQueryNode> descendantsOfTypesOrdered = new ArrayList<IXQEQueryNode>();
    	 
    	getDescendantsOfTypesOrdered( descendantsOfTypesOrdered, types, includeSelf);
    	
    	return descendantsOfTypesOrdered;
    }

    private void getDescendantsOfTypesOrdered( List <IXQEQueryNode> descendants, int[] types, boolean includeSelf) {
       
         // Membership is whatever ArrayUtil.contains reports for this node's type within types.
         if ( includeSelf && ArrayUtil.contains( types, getNodeType())) {
             descendants.add( this);
         }

         for ( IXQEQueryNode child : mChildren) {
             ((XQEBaseQueryNode)child).getDescendantsOfTypesOrdered( descendants, types, true);
         }
     }
     
     /*
      * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypeOrdered(int, int)
      */
    public final List<IXQEQueryNode> getDescendantsOfTypeOrdered( int type, int anchorType) {
    	// Pre-order search that does not descend into children of anchorType. There is no
    	// includeSelf flag: the starting node is added if it matches, even when it is of the
    	// anchor type itself.
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();
    	 
    	getDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, anchorType);
    	
    	return descendantsOfTypeOrdered;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfTypeOrdered(int, int[])
     */
    public final List<IXQEQueryNode> getDescendantsOfTypeOrdered( int type, int[] anchorTypes) {
    	// Like the single-anchor form, but with several anchor types and one difference described
    	// in the helper.
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();

    	getDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, anchorTypes);

    	return descendantsOfTypeOrdered;
    }
    
    private void getDescendantsOfTypeOrdered( List <IXQEQueryNode> descendants, int type, int anchorType) {
    	
    	// A child of anchorType is skipped along with its whole subtree, so for this→[A(anchor)→T,
    	// T], only the second T is found.
    	if ( getNodeType() == type) {
    		descendants.add( this);
    	}
    	
    	for ( IXQEQueryNode child : mChildren) {    		
    		if ( child.getNodeType() != anchorType) {
    			((XQEBaseQueryNode)child).getDescendantsOfTypeOrdered( descendants, type, anchorType);
    		}
    	}
    }
    
    private void getDescendantsOfTypeOrdered( List <IXQEQueryNode> descendants, int type, int[] anchorTypes) {
    	// Unlike the single-anchor helper, this returns at once when the node itself is an anchor,
    	// so calling the public method on an anchor-typed node yields an empty list.
    	if ( ArrayUtil.contains( anchorTypes, getNodeType())) {
    		return;
    	}
    	
    	if ( getNodeType() == type) {
    		descendants.add( this);
    	}
    	
    	for ( IXQEQueryNode child : mChildren) {    		
    		if ( !ArrayUtil.contains( anchorTypes, child.getNodeType())) {
    			((XQEBaseQueryNode)child).getDescendantsOfTypeOrdered( descendants, type, anchorTypes);
    		}
    	}
    }
    
    /**
     * Pre-order search that skips the subtree rooted at anchorNode, matched by identity; the
     * starting node is included if it has the type.
     */
    public final List<IXQEQueryNode> getDescendantsOfTypeOrdered( int type, IXQEQueryNode anchorNode) {
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();

    	getDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, anchorNode);
    
    	return descendantsOfTypeOrdered;
    }

    private void getDescendantsOfTypeOrdered( List <IXQEQueryNode> descendants, int type, IXQEQueryNode anchorNode) {
        
        if ( getNodeType() == type) {
            descendants.add( this);
        }
        
        for ( IXQEQueryNode child : mChildren) {    		
            // The comparison is by reference, so an equal-but-distinct node is still descended
            // into.
            if ( child != anchorNode) {
                ((XQEBaseQueryNode)child).getDescendantsOfTypeOrdered( descendants, type, anchorNode);
            }
        }
    
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getFirstDescendantsOfTypeOrdered(int, boolean)
     */
    public final List<IXQEQueryNode> getFirstDescendantsOfTypeOrdered( int type, boolean includeSelf) {
    	// Collects the topmost matches only: once a node matches, its subtree is not searched. For
    	// A(t)→B(t) with includeSelf true at A, the result is [A] without B.
    	List <IXQEQueryNode> descendantsOfTypeOrdered = new ArrayList<IXQEQueryNode>();

    	getFirstDescendantsOfTypeOrdered( descendantsOfTypeOrdered, type, includeSelf);
    
    	return descendantsOfTypeOrdered;
    }
    
    private void getFirstDescendantsOfTypeOrdered( List <IXQEQueryNode> descendants, int type, boolean includeSelf) {

        // With includeSelf false, a matching start node is not added and its children are still
        // searched.
        if ( includeSelf && getNodeType() == type) {
            descendants.add( this);
            return;
        }

    	for ( IXQEQueryNode child : mChildren) {            
    		((XQEBaseQueryNode)child).getFirstDescendantsOfTypeOrdered( descendants, type, true);
    	}
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getFirstDescendantOfTypeOrdered(int, boolean)
     */
    public final IXQEQueryNode getFirstDescendantOfTypeOrdered( int type, boolean includeSelf) {
        
        // Returns the first match in pre-order, or null when the subtree has none. Siblings are
        // tried left to right, and the first child's subtree is fully searched before the second.
        if( includeSelf && getNodeType() == type) {
            return this;
        }

        for ( IXQEQueryNode child : mChildren) {            
            IXQEQueryNode node = ((XQEBaseQueryNode)child).getFirstDescendantOfTypeOrdered( type, true);
            
            if( node != null) {
                return node;
            }
        }
        
        return null;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getFirstChildByType(int)
     */
    public final IXQEQueryNode getFirstChildByType( int type)
    {
        // Scans direct children left to right and returns the first whose stored node type
        // matches, or null.
        for ( IXQEQueryNode child : mChildren) {
            if ( child.getNodeType() == type) {
                return child;
            }
        }
        
        return null;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getFirstChildNotOfCategory(int)
     */
    public final IXQEQueryNode getFirstChildNotOfCategory( int category) {

        // Returns null both for a childless node and when every child is of the category.
        for ( IXQEQueryNode child : mChildren) {
            if ( !child.isOfCategory( category)) {
                return child;
            }
        }
        
        return null;
    }
    
    //
    //  Node Statistics
    //
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getNodeCostMetric()
     */
    public int getNodeCostMetric()
    {
        // Default cost for nodes that do not override it; getCostMetric below also returns 0 in
        // this class.
        return 0;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getCostMetric()
     */
    public int getCostMetric()
    {
        return 0;
    }
    
    //
    //  Other Queries
    //
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildrenOfType(int)
     */
    public final IXQEQueryNode[] getChildrenOfType( int aType)
    {
        // Same as getChildrenOfTypeOrdered: matching children in child-list order.
        return getChildrenOfTypeOrdered( aType);
    }

    public final IXQEQueryNode[] getChildrenOfTypes( int[] types)
    {
        // Groups children by the order of types rather than by their positions. The result array's
        // component type is XQEQueryNode, so every matched child has to be an instance of that
        // class for toArray to store it.
        List <IXQEQueryNode> childrenOfTypes = new ArrayList<IXQEQueryNode>();

        for (int type : types) {
        	List <IXQEQueryNode> childrenOfType = getChildrenOfTypeOrderedList( type);
            childrenOfTypes.addAll( childrenOfType);
        }
        
        return childrenOfTypes.toArray( new XQEQueryNode [childrenOfTypes.size()]);
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildrenOfTypesOrdered(int[])
     */
    public IXQEQueryNode[] getChildrenOfTypesOrdered( int[] types)
    {
        // Keeps child-list order, in contrast with getChildrenOfTypes, which groups by type; the
        // result array's component type is XQEBaseQueryNode.
        List <IXQEQueryNode> childrenOfTypes = new ArrayList<IXQEQueryNode>();

        for ( IXQEQueryNode child : mChildren) {
            if (ArrayUtil.contains( types, child.getNodeType())) {
                childrenOfTypes.add( child);
            }
        }
        
        return childrenOfTypes.toArray( new XQEBaseQueryNode[childrenOfTypes.size()]);
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getChildrenOfCategory(int)
     */
    public final  IXQEQueryNode[] getChildrenOfCategory( int category)
    {       
        List <IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();

        for ( IXQEQueryNode child : mChildren) {
            // Uses the same match rule as getNumberChildrenOfCategory, so it also accepts a child
            // whose node type equals the category number.
            if ( child.getNodeType() == category || child.isOfCategory( category)) {
                nodeList.add( child);
            }
        }

        XQEBaseQueryNode[] finalNodeArray = new XQEBaseQueryNode [nodeList.size()];
        finalNodeArray = nodeList.toArray( finalNodeArray);

        return finalNodeArray;    
    }
   
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfCategory(int, boolean)
     */
    public final List <IXQEQueryNode> getDescendantsOfCategory( int category, boolean includeSelf)
    {

        // Unlike the children-of-category methods, this matches only through isOfCategory, not by
        // node-type equality.
        return getDescendantsOfCategoryOrdered( category, includeSelf);
    }
  
    // same as above version, except not allow any descendant under an excluded node
    public final List <IXQEQueryNode> getDescendantsOfCategory( int category, boolean includeSelf, int excludeDescendantsUnderType)
    {
        // Pre-order category matches, then drops any that lie at or under a node whose getType()
        // is the excluded type.
        List <IXQEQueryNode> descendants = getDescendantsOfCategoryOrdered( category, includeSelf);
        filterDescendantsByType( descendants, excludeDescendantsUnderType);
        
        return descendants;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getFirstDescendantOfCategory(int, boolean)
     */
    public final IXQEQueryNode getFirstDescendantOfCategory( int category, boolean includeSelf)
    {

        // Pre-order search: this node is checked first when includeSelf is true, then each child's
        // subtree left to right; returns null when nothing matches.
        if( includeSelf && isOfCategory(category)) {
            return this;
        }

        for( IXQEQueryNode child : mChildren) {
            IXQEQueryNode aNode = ((XQEBaseQueryNode)child).getFirstDescendantOfCategory( category, true);
            if ( aNode != null) {
                return aNode;
            }
        }
        
        return null;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getDescendantsOfCategoryOrdered(int, boolean)
     */
    final public List <IXQEQueryNode> getDescendantsOfCategoryOrdered( int category, boolean includeSelf){
    	List <IXQEQueryNode> descendantsOfCategoryOrdered = new ArrayList<IXQEQueryNode>();

    	getDescendantsOfCategoryOrdered( descendantsOfCategoryOrdered, category, includeSelf);
    
    	return descendantsOfCategoryOrdered;
    }
    
    private void getDescendantsOfCategoryOrdered( List <IXQEQueryNode> descendants, int category, boolean includeSelf) {

        // Every descendant is tested with includeSelf true; only the starting call honours the
        // caller's flag.
        if ( includeSelf && isOfCategory( category)) {
            descendants.add( this);
        }

        for ( IXQEQueryNode child : mChildren) {
            ((XQEBaseQueryNode)child).getDescendantsOfCategoryOrdered( descendants, category, true);
        }
    }     
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorOfType(int)
     */
    public final IXQEQueryNode getAncestorOfType( int aType)
    {
        // Starts at the parent, so this node itself is never returned; null when no ancestor has
        // the type.
        IXQEQueryNode parent = mParent;

        while ( parent != null && parent.getNodeType() != aType) {
            parent = parent.getParent();
        }

        return parent;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorOfTypeWithAnchor(int, int)
     */
    public final IXQEQueryNode getAncestorOfTypeWithAnchor( int ancestorType, int anchorType)
    {
        IXQEQueryNode parent = mParent;
        
        // The anchor test comes first, so an anchor-typed ancestor stops the search and is never
        // returned even when ancestorType equals anchorType. For
        // this→P(ancestorType)→A(anchor)→Q(ancestorType), P is returned; if A sat between this and
        // P, the result would be null.
        while ( parent != null && parent.getNodeType() != anchorType) {
            if ( parent.getNodeType() == ancestorType) {
                return parent;
            }
            parent = parent.getParent();
        }

        return null;    	
    }

    public final IXQEQueryNode[] getAncestorsOfTypeWithAnchor( int ancestorType, int anchorType)
    {
    	// All matching ancestors below the first anchor, nearest first; the anchor itself is
    	// excluded.
    	List <IXQEQueryNode> ancestorsOfType = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode parent = getParent();
        
        while ( parent != null && parent.getNodeType() != anchorType) {
            if ( parent.getNodeType() == ancestorType) {
                ancestorsOfType.add( parent);
            }
            parent = parent.getParent();
        }

        return ancestorsOfType.toArray( new XQEBaseQueryNode [ancestorsOfType.size()]);    	
    }
    
    public final IXQEQueryNode getAncestorOfType( int[] types)
    {
        // Nearest ancestor whose type ArrayUtil.contains finds in types, or null.
        IXQEQueryNode parent = mParent;

        while ( parent != null && !ArrayUtil.contains( types, parent.getNodeType())) {
            parent = parent.getParent();
        }

        return parent;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorsOfType(int)
     */
    public final IXQEQueryNode[] getAncestorsOfType( int aType)
    {
    	// Walks to the root, so the result lists every matching ancestor, nearest first.
    	List <IXQEQueryNode> ancestorsOfType = new ArrayList<IXQEQueryNode>();

        IXQEQueryNode parent = getParent();

        while ( parent != null) {
            if ( parent.getNodeType() == aType) {
                ancestorsOfType.add( parent);
            }

            parent = parent.getParent();
        }

        return ancestorsOfType.toArray( new XQEBaseQueryNode [ancestorsOfType.size()]);
    }
   
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorsOfTypes(int[])
     */
    public final IXQEQueryNode[] getAncestorsOfTypes( int[] types)
    {
    	// Same walk as getAncestorsOfType, matching any type in the array.
    	List <IXQEQueryNode> ancestorsOfTypes = new ArrayList<IXQEQueryNode>();

        IXQEQueryNode parent = getParent();

        while ( parent != null) {
            if ( ArrayUtil.contains( types, parent.getNodeType())) {
                ancestorsOfTypes.add( parent);
            }

            parent = parent.getParent();
        }

        return ancestorsOfTypes.toArray( new XQEBaseQueryNode [ancestorsOfTypes.size()]);
    }
   
	public boolean isWithinScope( int ancestorType, int anchorType){
		
		// True when an ancestorType ancestor exists below the nearest anchorType ancestor; see
		// getAncestorOfTypeWithAnchor.
		if( getAncestorOfTypeWithAnchor( ancestorType, anchorType) != null){
			return true;
		} 
		return false;
	} 
	
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorsOfCategory(int)
     */
    public final IXQEQueryNode[] getAncestorsOfCategory( int category)
    {
    	List <IXQEQueryNode> ancestorsOfCategory = new ArrayList<IXQEQueryNode>();
        // All ancestors of the category up to the root, nearest first; this node is not tested.
        IXQEQueryNode parent = mParent;

        while ( parent != null)  {
            if ( parent.isOfCategory( category)) {
                ancestorsOfCategory.add( parent);
            }

            parent = parent.getParent();
        }

        return ancestorsOfCategory.toArray( new XQEBaseQueryNode [ancestorsOfCategory.size()]);
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getAncestorsOfCategories(int[])
     */
    public final IXQEQueryNode[] getAncestorsOfCategories( int[] categories)
    {
        List <IXQEQueryNode> ancestorsOfCategories = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode parent = mParent;

        while ( parent != null)  {
            // An ancestor matches when isOfCategories accepts any of the categories.
            if ( parent.isOfCategories( categories)) {
                ancestorsOfCategories.add( parent);
            }

            parent = parent.getParent();
        }

        return ancestorsOfCategories.toArray( new XQEBaseQueryNode [0]);
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getRequiredCategoriesForChildAtIndex(int)
     */
    public int[] getRequiredCategoriesForChildAtIndex( int index)
    {
        // Default is no categories. Because isOfCategories returns false for an empty array, every
        // child of a node that keeps this default fails the check in
        // getInvalidMDXDescendantNodeBottomUpOrder.
        return new int [0];
    }
   
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getPositionOfChild(QTEQueryNode)
     */
    public final int getPositionOfChild( QTEQueryNode child)
    {
        // Uses List.indexOf, which compares with equals; -1 means the node is not a direct child.
        return mChildren.indexOf( child);
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getSubtreeIndexForDescendant(IXQEQueryNode)
     */
    public final int getSubtreeIndexForDescendant( IXQEQueryNode descendant)
    {
        // Climbs from the descendant until the parent is this node and returns the position of the
        // child on that path. For this→[c0,c1] with c1→d, passing d returns 1. It returns -1 when
        // the descendant is not under this node, including when it is this node itself.
        IXQEQueryNode parent = descendant.getParent();
        IXQEQueryNode child  = descendant;

        while ( parent != null) {
            if ( parent == this) {
                return parent.getPositionOfChild(child);
            }

            child  = parent;
            parent = parent.getParent();
        }

        return -1;
    }

    public Map<String, Object> getProperties() 
    {
    	// Properties are unsupported here. Any path that reaches these accessors on a node that
    	// does not override them throws, such as getGovernors with no governed ancestor,
    	// setGovernors, or a syntax or checksum property lookup.
    	throw new UnsupportedOperationException();
    }

    public void setPropertyValue(String key, Object value) 
    {
    	throw new UnsupportedOperationException();
    }
    
    public Object getPropertyValue(String key)
    {
    	throw new UnsupportedOperationException();
    }
    
    public void removeProperty(String key) 
    {
    	throw new UnsupportedOperationException();
    }
  
    public Boolean getBooleanPropertyValue(String key) 
    {    	
    	throw new UnsupportedOperationException();
    }
    
    public Integer getIntegerPropertyValue(String key) 
    {
    	throw new UnsupportedOperationException();
    }
    
    public Float getFloatPropertyValue(String key) 
    {
    	throw new UnsupportedOperationException();
    }
    
    public Double getDoublePropertyValue(String key) 
    {
    	throw new UnsupportedOperationException();
    }

    public XQENodeIndex getNodeIndex() {
    	// The index belongs to the environment, so this throws NullPointerException when no
    	// environment is set, and may return null when the environment has no index.
    	return environment.getNodeIndex();
    }
    
    /**
     * The index is always read from the environment, so the argument has no effect here.
     */
    public void setNodeIndex( XQENodeIndex index) {
    	//not doing anything here
    }

    public String getPropertyValueAsXML(String propertyName) {
    	throw new UnsupportedOperationException();
    }
    
    //
    //  Plan Validation
    //
        
    public int isValidPlannedQuery(){
        
    	// Returns -1 for a valid subtree, otherwise the id of the first failing node. Children are
    	// checked in order and the loop stops at the first non -1 result, which is passed straight
    	// up.
    	int status = -1;
        XQEBaseQueryNode node = null;
        for ( int i = 0; i < getNumberChildren() && status == -1; i++){
        	node = (XQEBaseQueryNode) getChild( i);
        	status = node.isValidPlannedQuery();
        }
       
        if (status != -1) { 
        	return status;
        }

        // node stays null only when there are no children, so a leaf reports its own id as the
        // failure.
        if ( node == null) {
        	status = mId;        	
        }
        
        // With all children valid, the node's own child-category check decides; the default
        // validateChildCategories returns false, so a node that does not override it reports its
        // id.
        if ( status == -1 && !validateChildCategories()){ 
        	status = mId;
        }

        return status;
    }
    
    public void copyContentTo( IXQENodeFactory nodeFactory, IXQEQueryNode node) 
    {  
    	// The base copy transfers only lineage through the copyLineageToNode hook; subclasses add
    	// their own content.
    	copyLineageToNode( node);
    }
    
    public void resolveValueOfQueryNodeProperties(Map<IXQEQueryNode, IXQEQueryNode> map) {		
    	// Resolution is delegated to each child with the same map; this class has no node-valued
    	// properties of its own to resolve.
    	for( IXQEQueryNode child : mChildren) {  
    	    child.resolveValueOfQueryNodeProperties(map);
    	}   			
    }
    
    public void deserialize( String expression) 
    {
    }

    public String serialize() 
    {
        return null;
    }
    
    //
    //  Debugging Tools
    //
    public void dumpProperties( XQETrace trace)
    {
    }

    public final void dump( XQETrace trace) {
    	// Includes runtime specifics, so real node ids appear in the output.
    	dump( trace, true);
    }
    
    public void dump( XQETrace trace, boolean includeRuntimeSpecifics)
    {
    	// Without runtime specifics every element gets id -1, so two dumps of equal trees compare
    	// equal whatever their ids.
    	Integer nodeID = -1;
    	if (includeRuntimeSpecifics)
    	{
    		nodeID = mId;
    	}
        // Each node opens one element holding its properties and extra info, and its children's
        // elements nest inside it before it is closed.
        trace.beginElement( getNodeTypeName(), nodeID);
        dumpProperties( trace);
        dumpExtraInfo( trace, includeRuntimeSpecifics);
        
        for (IXQEQueryNode child : getChildList())
        {
            child.dump( trace, includeRuntimeSpecifics);
        }
    
        trace.endElement();
  }
    
    public void dumpToXQELogger( String comment)
    {
        // Logged at ERROR level with a newline before and after the tree dump, so the dump starts
        // on its own line.
        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", comment, LogLevel.ERROR) ; 
        StringBuilder buffer = new StringBuilder() ; 
        String newline = "\n" ; 

        buffer.append(newline) ; 
        buffer.append(dumpToString()) ; 
        buffer.append(newline) ; 

        logger.log(buffer.toString()) ;
    }
    
    public String dumpToString()
    {
    	return dumpToString( true);
    }
    
    public String dumpToString(boolean includeRuntimeSpecifics)
    {   
        // Uses a private trace with every level on and its own id generator, writing to an
        // in-memory buffer. The dump therefore does not depend on this node's environment or on
        // the environment's trace settings.
        XQETrace trace = new XQETrace();
        trace.setNodeIDGenerator( new XQEIDGenerator());
        trace.setTraceLevelAll();
        trace.setIndentString( " ");
        StringBuilderWriter stringBuilderWriter = new StringBuilderWriter(new StringBuilder());
        trace.addStream( stringBuilderWriter);
        
        dump( trace, includeRuntimeSpecifics);

        return stringBuilderWriter.toString();
    }
  
    public void dumpExtraInfo( XQETrace trace, boolean includeRuntimeSpecifics) {
    }

    //
    //  Formatting output as XML
    //
    public void writeFormattedXML( XMLWriter writer)
    {
        // The base node writes nothing itself; it only forwards the writer to each child in order,
        // and the same holds for the other formatting methods below.
        for (IXQEQueryNode child : mChildren)
        {
            child.writeFormattedXML( writer);
        }
    }
    
    public void dumpFormattedXMLQuery( XQETrace trace)
    {
        for (IXQEQueryNode child : mChildren)
        {
            child.dumpFormattedXMLQuery( trace);
        }
    }
        
    //
    //  Formatting output as text
    //
    public void writeFormattedText( StringBuilder buffer)
    {
        for( IXQEQueryNode child : mChildren)
        {
            child.writeFormattedText( buffer);
        }
    }

    public void writeFormattedText( IDataSourceCapabilities capabilities, QueryFormatter formatter)
    {
        for( IXQEQueryNode child : mChildren)
        {
            child.writeFormattedText( capabilities, formatter);
        }
    }
    
    //
    //  Node Categories
    // 

    public boolean isOfCategory( int category)
    {
        // Default: belongs to no category. Overriding this changes every category search, count
        // and check in the class.
        return false;
    }

    public boolean isOfCategories( int[] categories)
    {
        // An empty array yields false.
        for (int category : categories) {
            if ( isOfCategory( category)) {
                return true;
            }
        }

        return false;
    }
    
    public boolean isOfTypes( int[] types)
    {
        // True when the stored node type equals any entry; an empty array yields false.
        for (int type : types) {
            if ( getNodeType() == type) { 
                return true;
            }
        }

        return false;
    }
    
    public boolean isParentOf( IXQEQueryNode node)
    {
        // Compares references, so only this exact node counts as the parent.
        return node.getParent() == this;
    }

    public boolean isParentOfTypes( int[] types)
    {
        // Checks only the direct parent's type; a root returns false.
        IXQEQueryNode parent = getParent();

        if ( parent != null) {
            int parentType = parent.getNodeType();

            for (int type : types) {
                if ( parentType == type) {
                    return true;
                }
            }
        }

        return false;
    }
    
    public boolean isAncestor(IXQEQueryNode ancestor)
    {
    	// True only when ancestor appears strictly above this node; passing this node itself
    	// returns false. The walk reads mParent directly, so every ancestor must be an
    	// XQEBaseQueryNode.
    	if (ancestor == null) {
    		return false;
    	}
    	
    	boolean isDescendant = false;
    	IXQEQueryNode parent = mParent;

    	while ( parent != null) {
    		if ( parent == ancestor) {
    			isDescendant = true;
    			break;
    		}
    		// Reading the field instead of calling getParent is why the cast is required.
    		parent = ((XQEBaseQueryNode)parent).mParent;
    	}
        
        return isDescendant;
    }

    public boolean isAncestor( IXQEQueryNode ancestor, int anchorType)
    {
    	if (ancestor == null) {
    		return false;
    	}
    	
    	boolean    isDescendant = false;
        IXQEQueryNode parent = getParent();
        
        while ( parent != null) {
            // Equality is checked before the anchor test, so an anchor-typed ancestor can itself
            // be found; only ancestors above the first anchor are out of reach.
            if ( parent == ancestor) {
                isDescendant = true;
                break;
            }
            if ( parent.getNodeType() == anchorType) {
                break;
            }
           parent = parent.getParent();
        }
        
        return isDescendant;
    }
    
    // return true if this node is a descendant of the passed node object AND its subtree index in the ancestor is equal to the passed subTreeIndex
    public final boolean isDescendantOfNodeInSubtree( IXQEQueryNode ancestor, int subTreeIndex)
    {
        // Example: this→[c0,c1(this's ancestor)] under A; calling with A and 1 returns true when
        // the path from this reaches A through c1.
        IXQEQueryNode parent = getParent();
        IXQEQueryNode child  = this;

        while ( parent != null) {
            if ( parent == ancestor) {
                if ( parent.getPositionOfChild( child) == subTreeIndex) {
                    return true;
                }
                return false; // found our ancestor, but child's subtree index does not match that of subTreeIndex
            }
            child  = parent;
            parent = parent.getParent();
        }
     
        return false;
    }

    // if no parent matches inputs then false is returned
    public boolean isDescendantOfChildAtIndexForNodeOfType( int type, int childIndex, boolean checkAllAncestors) {
    	
    	// Null from the lookup means no ancestor met the type and index conditions.
    	IXQEQueryNode ancestor = getParentWhereDescendantOfChildAtIndexForNodeOfType( type, childIndex, checkAllAncestors);
    	
    	if ( ancestor == null) {
    		return false;
    	}

    	return true;
    }

    // returns true if this node is in the subtree at childIndex of a parent of 'category';
    //       any such parent counts if (checkAllAncestors == true),
    //       only the first such parent counts if (checkAllAncestors == false)
    public boolean isDescendantOfChildAtIndexForNodeOfCategory( int category, int childIndex, boolean checkAllAncestors) {
    	
        // Example: for P(category)→[x, y→this], index 1 returns true, and index 0 returns false.
        // With checkAllAncestors false the search stops at P; with true it keeps climbing to
        // higher P-category ancestors.
        IXQEQueryNode parent = getParent();
        IXQEQueryNode child  = this;

        while ( parent != null) {
        	if ( parent.isOfCategory( category)) { 
        		if ( parent.getPositionOfChild( child) == childIndex) {
        			return true;   // parent of matching type, this is child at matching index
        		}
        		if ( !checkAllAncestors) {
        			break;         // parent of matching type, but this is not child at matching index
        		}
        	}
        	child  = parent;
        	parent = parent.getParent();
        }

        return false;
     }

    /**
     * Returns the ancestor of the type where this node lies in its child at childIndex, or null.
     * With checkAllAncestors false, only the nearest ancestor of the type is considered.
     */
    public IXQEQueryNode getParentWhereDescendantOfChildAtIndexForNodeOfType( int type, int childIndex, boolean checkAllAncestors) {
    	
        IXQEQueryNode parent = getParent();
        IXQEQueryNode child  = this;

        while ( parent != null) {
        	if ( parent.getNodeType() == type) {
        		if ( parent.getPositionOfChild( child) == childIndex) {
        			return parent;   // parent of matching type
        		}
        		if ( !checkAllAncestors) {
        			break;         // parent of matching type, but this is not child at matching index
        		}
        	}
        	child  = parent;
        	parent = parent.getParent();
        }

        return null;
     }    
    
    public IXQEQueryNode getAncestorOfTypes(int[] ancestorType)
    {
        // Recursive through the parent's own implementation; it finds the nearest ancestor whose
        // type is in the array, or null.
        if (mParent!=null)
        {
            for(int type:ancestorType)
            {
                if(mParent.getNodeType() == type)
                {
                    return mParent;
                }
            }
            
            return mParent.getAncestorOfTypes(ancestorType);
        }
        
        return null;

    }

    
    public IXQEQueryNode getAncestorOfCategory(int category)
    {
        if (mParent!=null)
        {
            // Nearest ancestor of the category, found by recursing through each parent; this node
            // itself is not tested.
            if (mParent.isOfCategory(category ))
            {
                return mParent;
            }
            
            return mParent.getAncestorOfCategory(category);
        }
        
        return null;
    }

    public IXQEQueryNode getAncestorOfCategories(int[] categories)
    {
        if (mParent!=null)
        {
            // Nearest ancestor accepted by isOfCategories; recursion stops at the first match or
            // returns null at the root.
            if (mParent.isOfCategories(categories))
            {
                return mParent;
            }
            
            return mParent.getAncestorOfCategories(categories);
   
        }
        
        return null;
    }
        
    //
    //  Topology Manipulation
    //
    
    public final void addChildNonIndexed( IXQEQueryNode node)
    {
        // The deleted check runs before anything changes. It then appends without tracing, index
        // update, lineage or changed flag; only the child's setParent reports a tree change.
        ensureNodeHasNotBeenDeleted( STRING_ADD, node);

        mChildren.add( node);
        node.setParent( this);
    }
   
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachFirstChild()
     */
    public IXQEQueryNode detachFirstChild()
    {
        // getChild throws IndexOutOfBoundsException when there is no child at index 0;
        // detachSecondChild below does the same at index 1.
        return detachChild( 0);
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachSecondChild()
     */
    public IXQEQueryNode detachSecondChild()
    {
        return detachChild( 1);
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachChildrenExceptAtPosition(int)
     */
    public final void detachChildrenExceptAtPosition( int position)
    {
        // Keeps only the child at position. It is detached first and re-added through addChild so
        // that it goes back through the full attach path. For [a,b,c] and position 1 the result is
        // [b]; an out-of-range position detaches every child.
        if ( getNumberChildren() == 0) {
            return;
        }
            
        if ( position >= 0 && position < getNumberChildren()) {
            IXQEQueryNode node = detachChild( position);
            detachChildren();
            addChild( node);
        }
        else {
            detachChildren();
        }
    }
    
    /* 
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachChildrenExceptFirst()
     */
    public final void detachChildrenExceptFirst()
    {
        detachChildrenExceptAtPosition( 0);
    }
    

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachChildren()
     */
    public final void detachChildren()	
    {	
        // Needs a non-null environment because the trace is read before anything else.
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable(256);
        
        if( trace) {
        	// One deleteNodes element wraps a delete element per child, so the trace shows the
        	// removals as a single group.
        	traceObj.beginElement( STRING_DELETE_NODES, -1);
            traceObj.attribute( STRING_PARENT, mId);
        }
        
        for (IXQEQueryNode child : getChildList()) 
        {
        	if ( trace) {
        		traceObj.beginElement( STRING_DELETE, child.getId());
        		traceObj.attribute(    STRING_PARENT, mId);
        	}
        	
        	// Each child leaves the index with its subtree, is marked detached and changed, and
        	// loses its parent link. The parent's own changed flag is not touched here.
        	child.removeFromIndex();
            ((XQEBaseQueryNode)child).addToListOfDetachedNodes();  //Queries need to stay here!
            ((XQEBaseQueryNode)child).setNodeChanged( true);
        		child.setParent( null);
        	
            if (trace) {
            	traceObj.endElement();
            }
        }

       	// The list is cleared after the loop because removing entries inside the for-each would
       	// break the iteration.
       	mChildren.clear();
          
        if( trace) {
        	traceObj.endElement();
        }

        setTreeHasBeenModified();
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detach()
     */
    public IXQEQueryNode detach() {//need to remove the parent if parent != null
        // A node with a parent is detached through the parent, which also updates the index. A
        // root or already detached node only removes itself from the index and marks itself
        // detached. It returns this node either way.
        if (getParent() != null){
        	getParent().detachChild(this);
        }
        else {//root node or detached node
    	    removeFromIndex();
            addToListOfDetachedNodes(); //Only do if there is no parent
        } 
        return this;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachChild()
     */
    public final IXQEQueryNode detachChild( IXQEQueryNode node)
    {
        // Writes the delete trace element even when node is not a child.
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable(256);
        
        if( trace) {
            traceObj.beginElement( STRING_DELETE, node.getId());
            traceObj.attribute(    STRING_PARENT, mId);
        }

        int currentPosition = mChildren.indexOf( node);
        // A node that is not a child is left untouched, and the method returns null while still
        // reporting a tree change.
        if ( currentPosition >= 0) {
        	mChildren.remove( currentPosition);
        	// The node leaves the index before its parent link is cleared, and the parent is
        	// marked changed.
        	node.removeFromIndex();
        	((XQEBaseQueryNode)node).addToListOfDetachedNodes();  //Queries need to stay here!
        	node.setParent( null);
        	setNodeChanged( true);
        }
      
        if( trace) {
        	traceObj.endElement();
        }
        
        setTreeHasBeenModified();

        if ( currentPosition >= 0) {
			return node;
        }
                
        return null;            
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#detachChild()
     */
    public final IXQEQueryNode detachChild( int index)
    {
        // getChild throws IndexOutOfBoundsException for a bad index before any detaching happens.
        return detachChild( getChild( index));	
    }  
    
    /*
     * 
     * This method move all the children of this node to the new node, at
     * a specific position.
     * 
     * No trace has been added, since it can be easily reproduced just based 
     * on that name of the method (addChildForInternalUseOnly) and the parameters
     * 
     * @param target the node to move the children on
     * @param position the positon in the target where to place the children of this node
     */
    
   
    protected void moveChildrenToNode( IXQEQueryNode target, int position)  
    {  
    	// Each child is inserted at the same position, from last to first, so the original order
    	// is kept. Children [a,b,c] inserted at 2 go c, then b, then a, ending at indices 2..4 as
    	// a,b,c. The insert does not index the children and writes no trace.
    	int size = mChildren.size() - 1;
    	for (int i = size; i >=0; i--) {// reverse order because if attaching to same parent,
    		// have issues
    		
            ((XQEBaseQueryNode)target).addChildForInternalUseOnly(  mChildren.get(i), false, position);
            // Lineage is copied after each child is attached to the target.
            copyLineageToNode(  mChildren.get(i));
    	}
    	// The list is cleared only after the loop, which reads children by index.
    	mChildren.clear();
    }
    
    public final IXQEQueryNode extract()
    {
        // Replaces this node by its children inside the parent. With P[x, this[a,b], y], the
        // children are inserted at this node's position 1, giving [x,a,b,this,y]; detaching this
        // node then leaves [x,a,b,y].
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable( 256);
        
        if ( trace)
        { // begin collapse element.
            traceObj.beginElement( STRING_COLLAPSE, mId);
        }
        
        IXQEQueryNode parent = getParent(); 
        if( parent != null) {	
        	// The parent receives this node's lineage only when it has none of its own.
        	if(parent.getLineage() == null) {
        		parent.addLineage( getLineage());
        	}

        	moveChildrenToNode( parent, parent.getPositionOfChild( this));

        	((XQEBaseQueryNode)getParent()).detachChild( this);
        }
        
        // Runs even with no parent, so an extracted root is also recorded as detached.
        addToListOfDetachedNodes();   
        
        if ( trace)
        { // end collapse element.
            traceObj.endElement();
        }
        
        setTreeHasBeenModified();
 
        return this;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#addChild()
     */
    public final void addChild( IXQEQueryNode node)
    {
        // Appends by passing the current child count, which the position rules turn into an add at
        // the end.
        addChild( node, getNumberChildren());
    }
    
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#addChild()
     */
    public final void addChild( IXQEQueryNode node, int position)
    {
   
    	XQETrace traceObj = environment.getTrace();
    	// Unlike the other edit methods, this tolerates a null trace, although environment itself
    	// must still be set.
    	boolean trace = traceObj!=null && traceObj.isEnable( 256);
        
    	if ( trace) {
    		traceObj.beginElement( STRING_ADD, node.getId());
    		traceObj.attribute(    STRING_PARENT,   mId);
    		traceObj.attribute(    STRING_POSITION, position);
    	}

        // Positions are clamped rather than rejected. With three children, position 7 appends, and
        // -1 or 0 inserts at the front.
        if ( position <= 0) {
        	mChildren.add(0, node);
        }
        else if ( position >= mChildren.size()) {
        	mChildren.add( node);
        }
        else {
        	mChildren.add( position, node);
        }
        
        setNodeChanged( true);
        
        ((XQEBaseQueryNode)node).setSubTreeLineage(this.getLineage()); 
        ensureNodeHasNotBeenDeleted( STRING_ADD, node);
        ((XQEBaseQueryNode)node).removeFromListOfDetachedNodes();
        node.setParent( this);
        	
        // The new child is indexed only when this node is itself in the index, so subtrees built
        // outside an indexed tree stay out of it.
        if ( isInNodeIndex()) {
        	node.addToIndex();
        }
        
        setTreeHasBeenModified();
        
        if ( trace)
        { 
            traceObj.endElement();
        }
 
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#addChildBeforeNode()
     */
    public final void addChildBeforeNode( IXQEQueryNode newNode, IXQEQueryNode node)
    {
        // If node is not a child, getPositionOfChild returns -1 and the clamped insert puts
        // newNode at the front.
        addChild( newNode, getPositionOfChild( node));
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#addChildAfterNode()
     */
    public final void addChildAfterNode( IXQEQueryNode newNode, IXQEQueryNode node)
    {
        // If node is not a child, -1 + 1 gives 0, so newNode also goes to the front.
        addChild( newNode, getPositionOfChild( node) + 1);
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#addChildren()
     */
    public final void addChildren( IXQEQueryNode[] nodes, int position)
    {   
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable( 256);
        
        if( trace) {
        	traceObj.beginElement( "addNodes", -1);
            traceObj.attribute(    STRING_PARENT, mId);
            traceObj.attribute(    STRING_POSITION, position);
        }
        
        // Inserting from last to first at one position keeps array order: [a,b] at 1 into [x,y]
        // gives [x,a,b,y]. A position beyond the end appends each in turn, which reverses them:
        // [a,b] at 5 into [x,y] gives [x,y,b,a].
        for ( int idx = nodes.length - 1; idx >= 0; idx--) {
            addChild( nodes[idx], position);
        }
    
        if ( trace) {
        	traceObj.endElement();
        }
	 
        setTreeHasBeenModified();
    }
    
    public final void setChild( IXQEQueryNode node)
    {
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable( 256);
        if ( trace) {
        	traceObj.beginElement( STRING_SET, -1);
        	traceObj.attribute(    STRING_PARENT, mId);
        }
        // The check runs before detaching, so passing a deleted node throws with the existing
        // children still attached.
        ensureNodeHasNotBeenDeleted( STRING_SET, node);

        detachChildren();
        addChild( node);
        
        if ( trace) {
        	traceObj.endElement();
        }

        setTreeHasBeenModified();
        
    }
    
    public final void setParent( IXQEQueryNode node){
        // The deleted check is on the new parent; null always passes, which lets cleanUpNode and
        // the detach methods clear the link.
        ensureNodeHasNotBeenDeleted( "setParent", node);
        
        if (node != null)
        {
            ((XQEBaseQueryNode)node).removeFromListOfDetachedNodes(); // setting a non-null parent indicates attaching! 
        }
        mParent = node;
        setTreeHasBeenModified();
    }
    
    /**
     * Unlinks without touching the index, the detached list or the trace. move relies on this so
     * the node stays indexed until addChild re-attaches it.
     */
    private void removeChild( IXQEQueryNode child){
    	int currentPosition = mChildren.indexOf( child);
    	if ( currentPosition >= 0) {
    		mChildren.remove( currentPosition);
    		child.setParent( null);
    		setNodeChanged( true);
    	}
    }
    
    /*
     * sets the node as having been deleted
     */
    protected void setIsDeleted(){
        mDeleted = true;
    }
    
    /*
     * @return boolean value indicating if this node has been deleted
     */
    protected boolean getIsDeleted(){
        return mDeleted;
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#exchange()
     */
    public final IXQEQueryNode exchange( IXQEQueryNode newNode)
    {
        // Requires a parent. It returns this node when the swap happens, or null if the parent
        // does not list it.
        return getParent().exchangeChildNode( this, newNode, false);
    }
    
    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#exchange()
     */
    public final void exchange( IXQEQueryNode newNode, boolean transferDescendants)
    {
        getParent().exchangeChildNode( this, newNode, transferDescendants);
    }
    
    public final void exchangeChildNode( IXQEQueryNode oldChild, IXQEQueryNode newChild)
    {
        exchangeChildNode( oldChild, newChild, false);
    }

    /**
     * Swaps oldChild for newChild at the same position, optionally moving oldChild's children
     * under newChild. The deleted check on newChild comes first. If oldChild is not a child,
     * nothing changes and null is returned.
     */
    public final IXQEQueryNode exchangeChildNode( IXQEQueryNode oldChild, IXQEQueryNode newChild, boolean transferDescendants)
    {
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable( 256);
        
        if ( trace) {
        	traceObj.beginElement( STRING_REPLACE, oldChild.getId());
        	traceObj.attribute(    STRING_NEW, newChild.getId());
        	traceObj.attribute(    STRING_PARENT, mId);
        	traceObj.attribute(    STRING_TRANSFER_DESCENDANTS, transferDescendants);
        }



        ensureNodeHasNotBeenDeleted( STRING_REPLACE, newChild);

        int position = getPositionOfChild( oldChild);

        if ( position >= 0) {
        	((XQEBaseQueryNode)oldChild).copyLineageToNode(newChild);

            // Transferred children are appended to newChild after any children it already has, and
            // are not added to the index here.
            if ( transferDescendants) {
                ((XQEBaseQueryNode)oldChild).transferChildrenToNode( newChild, false);
            }    
            
            //copy the lineage again, after the transfer to newChild
            ((XQEBaseQueryNode)oldChild).copyLineageToNode(newChild);
            
            // oldChild is removed before newChild is added, so the saved position still points at
            // its slot: [a,old,c] becomes [a,c] and then [a,new,c].
            detachChild( oldChild);    
            ((XQEBaseQueryNode)oldChild).addToListOfDetachedNodes();	
            addChild( newChild, position);
        }

        if ( trace) {
        	traceObj.endElement();
        }
        
        setTreeHasBeenModified();
        
        if ( position >= 0) {
    		return oldChild;
        }
        
        return null;
            
    }
    
    /*
     * 
     * This method move all the children of this node to a new node, at the end
     * of the passed in node's current children.
     * This method along with addChild were specialized to internal callers of node
     * to provide cleaner separation of the node building process vs. 
     * complicating the public interface.   Internal callers of node should use 
     * these primarily to reduce tracing if calling a public interface.  The tracing 
     * is not hurtful, just that code needed to generate and pass in an XQEID 
     * within the context of a trace is not needed internally as any trace query is 
     * to track optimizations already located in the caller and not concerned with
     * nuances of internal node building.   
     * 
     * @param newNode the node to move the children on
     */
    
   
    private void transferChildrenToNode( IXQEQueryNode newNode, boolean addToIndex)
    {
    	// Appends every child to newNode in order, optionally indexing each. Only after the loop
    	// is this node's list cleared, since the for-each reads it.
    	for (IXQEQueryNode child : mChildren) {
    		((XQEBaseQueryNode)newNode).addChildForInternalUseOnly( child, addToIndex, -1);
    	}
    	
    	mChildren.clear();
    }
    
    protected void addChildForInternalUseOnly( IXQEQueryNode node, boolean addToIndex, int position)
    {
    	// Position -1 appends. Any other value goes straight to List.add with no clamping, so an
    	// index past the end throws IndexOutOfBoundsException. There is no trace, no deleted check
    	// and no tree-change report here.
    	if ( position == -1) {
            mChildren.add( node);
    	}
    	else {
    		mChildren.add( position, node);
    	}
        node.setParent( this);
        
        if ( addToIndex) {
            node.addToIndex();
        }
        setNodeChanged( true);
    }

    protected void addChildForParsersOnly( IXQEQueryNode child, int position)
    {
        // NULL place holders can appear as placeholders in mChildren
        // only Parsers in .xqeqt can use this within a transaction. 
        // otherwise use addChild(node,position)

        if ( position < getNumberChildren()) {
            // Overwrites the entry already at position without re-parenting the old entry or
            // setting the new one's parent.
            mChildren.set( position, child);
        }
        else {
            // Pads with null up to the position: with one child and position 3, two nulls are
            // added and the child lands at index 3. Most traversals in this class call methods on
            // each child, so the gaps must be filled before they run.
            int d = position - getNumberChildren();
            for (int j = 0; j < d; j++) {
                mChildren.add( null);
            }
            mChildren.add( child);
        }
    }

    /*
     * @see com.norbevia.xqe.ast.IXQEQueryNode#move()
     */
    public final void move( IXQEQueryNode newParent){
        // -1 tells move to append to the new parent's children.
        move( newParent, -1);
    }  
    
    public final void move( IXQEQueryNode newParent, int position)
    {
        // Requires a current parent, since removeChild is called on it without a null check.
        XQETrace traceObj = environment.getTrace();
        boolean  trace    = traceObj.isEnable( 256);

        if ( trace) {
        	traceObj.beginElement( STRING_MOVE, mId);
        	traceObj.attribute(    STRING_PARENT, mId);
        	traceObj.attribute(    STRING_NEW_PARENT, newParent.getId());
        }
        
        ((XQEBaseQueryNode)mParent).removeChild( this);
        
        // A negative position appends; otherwise addChild clamps the position and indexes the node
        // when the new parent is in the index.
        if ( position >= 0) {
        	newParent.addChild( this, position);
        }
        else {
        	newParent.addChild( this);
        }
        
        if ( trace) {
        	traceObj.endElement();
        }
        
        setTreeHasBeenModified();
    }
    
    protected void insertChild( IXQEQueryNode child, IXQEQueryNode newNode)
    {
        // For [a,child,b], newNode goes in at 1, giving [a,newNode,child,b], and removing child
        // leaves [a,newNode,b]. newNode is indexed. child keeps its parent link until the caller
        // re-parents it.
        int position = getPositionOfChild(child);
        addChildForInternalUseOnly( newNode, true, position);
        mChildren.remove( child);
    }

    public final void insertParent( IXQEQueryNode newParent)
    {
        // Places newParent where this node was and makes this node its last child.
        XQETrace traceObj = environment.getTrace();
        boolean trace = traceObj.isEnable(256);
        if ( trace) {
        	traceObj.beginElement( STRING_INSERT, newParent.getId());
        	if ( mParent != null) {
                traceObj.attribute( STRING_PARENT, mParent.getId());
                traceObj.attribute( STRING_POSITION, mParent.getPositionOfChild( this));        		
        	}
        }
 
        if( mParent != null ) {  
        	((XQEBaseQueryNode)mParent).insertChild( this, newParent);            
        }

        copyLineageToNode(newParent);
        
        // With an old parent, insertChild already indexed newParent and this node is assumed to be
        // indexed. A root has no such step, so this node is indexed with its subtree as it is
        // attached.
        boolean addToIndex = (mParent == null);

       	((XQEBaseQueryNode)newParent).addChildForInternalUseOnly( this, addToIndex, -1);  
       	
        if ( trace) {
        	traceObj.endElement();
        }
        
        setTreeHasBeenModified();
        
    }
    
    protected static void ensureNodeHasNotBeenDeleted( String methodName, IXQEQueryNode node){
        // Null passes. The cast means any non-null node must be an XQEBaseQueryNode. The error
        // names the calling operation and the node id, or a fixed text when the id is null.
        if( node != null && ((XQEBaseQueryNode)node).getIsDeleted() ){
            String id;
            if( node.getId() != null){
                id = node.getId().toString();
            }
            else {
                id = "no identifier assigned";
            }
            throw new XQEQueryNodeException( XQEMessageKeys.AST_DeletedNodeReused, methodName, id);
        }
    }

    public boolean isSameExpression( IXQEQueryNode node, boolean compareCalcDefiniton)
    {
        // Structural equality: same node type, same child count, equal syntax properties, and each
        // child equal in order. compareCalcDefiniton is only passed down here.
        boolean status = false;
            
        if ( this == node) {
            return true;
        }

        if ( getNodeType()           == node.getNodeType() && 
        	 mChildren.size()  == node.getNumberChildren() &&
             isSameSyntaxProperties( node)) {
    
            status = true;
            int idx = 0;
            
            // Stops at the first unequal child pair, so a difference at index 0 skips the rest.
            while ( status && idx < getNumberChildren()) {
                status = ((XQEBaseQueryNode)getChild( idx)).isSameExpression( node.getChild( idx), compareCalcDefiniton);
                idx++;
            }
        }

        return status;
    }

    //
    //  Syntax Properties
    //
    
    public boolean isSameSyntaxProperties( IXQEQueryNode node)
    {
        // Only this node's property names are looked up on both sides; the other node's list is
        // used just for the length check.
        String[] syntaxProperties = getSyntaxProperties();
        String[] compareSyntaxProperties = node.getSyntaxProperties();
        
        if (syntaxProperties.length != compareSyntaxProperties.length) {
            return false;
        }

        for (String syntaxProperty : syntaxProperties) {        
            Object prop = getPropertyValue(syntaxProperty);
            Object compareProp = node.getPropertyValue(syntaxProperty);
            // Two nulls count as equal; a null on one side only, or unequal non-null values, fails
            // at once.
            if (prop == null && compareProp != null) {
                return false;
            }
            if (prop != null && compareProp == null) {
                return false;
            }
            if (prop != null && !prop.equals(compareProp)) {
                return false;
            }
        }    
        return true;
    }
    
    public String[] getSyntaxProperties() 
    {
        // Default empty, so two nodes of the same type with equal children compare equal under
        // isSameExpression.
        return new String[0]; 
    }
    
    //
    //  Node Validation
    //
    public boolean validateChildCategories()
    {
        // Defaults to invalid. isValidPlannedQuery and throwOnInvalidChildCategories therefore
        // fail for any node type that does not override this.
        return false;
    }

    public int getMinimumNumberChildren()
    {
        return 0;
    }

    //
    //  Lineage
    //
    
    public void addLineage( Collection<IXQEQueryNode> lineage)
    {
    }
   
    /**
     * The lineage members through dumpLineage are empty hooks, and getLineage returns null. The
     * calls to them in extract, addChild, exchangeChildNode and insertParent therefore only have
     * effect in subclasses.
     */
    public void setLineage( ArrayList<IXQEQueryNode> lineage) {
    	
    }

    public void deleteLineage( boolean deleteChildLineage)
    {
    }
    
    public void initializeLineage( QTEQueryNode target)
    {
    }
    
    public void initializeLineage( IXQEQueryNode target)
    {
    }
    
    public void dumpLineage( XQETrace trace)
    {
    }
    
    //
    //  Throwing Errors
    //
    public void throwInternalError ( String errMsg) {
    	// Always throws; the node's type name and the message fill the internal-error message key.
    	throw new XQERuntimeException( XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL, getNodeTypeName(), errMsg);
    }
    
    public void throwInternalError ( String errMsg, Throwable cause) {
    	throw new XQERuntimeException(XQEMessageKeys.PLN_XQEQueryNodeInternalError_INTERNAL, cause, getNodeTypeName(), errMsg);
    }
    
//  
//  Checksum
//  

    public void computeCheckSum(ICheckSum checkSum) {    
        // Feeds each child to the checksum in order; the cast requires an XQEQueryNodeCheckSum.
        XQEQueryNodeCheckSum queryNodeCheckSum = (XQEQueryNodeCheckSum) checkSum;	
        for (IXQEQueryNode child : mChildren) {
            queryNodeCheckSum.compute(child);   
        }   			
        
    }

    public ICheckSum getCheckSum() {
    	// Builds a new checksum and computes it from this node, so each call gives an independent
    	// result.
    	XQEQueryNodeCheckSum nodeCheckSum = new XQEQueryNodeCheckSum();
    	nodeCheckSum.compute(this);    
    	return nodeCheckSum;

    }            
   
    public String[] getChecksumProperties(){
    	return getSyntaxProperties();
    }
    
    public SortedMap<String, String> getCheckSumPropertiesMap(){
    	// A TreeMap keeps keys sorted, so equal property sets always produce the same order. Null
    	// values are skipped, metadata values are stored by unique name, and other values by
    	// toString.
    	SortedMap<String, String> propertiesMap = new TreeMap<String, String>();
    	
    	String[] propertiesNames = getChecksumProperties();
    	for (String key : propertiesNames){
    		if( getPropertyValue(key) != null){
    			Object value = getPropertyValue(key);
    			if (value instanceof IMetadata){
    				IMetadata metadata = (IMetadata)value;
    				propertiesMap.put(key, metadata.getUniqueName());	
    			}
    			else{
    			 propertiesMap.put(key, value.toString());
    			}
    		} 
    	}
    	return propertiesMap;
    }

    
    public boolean isQueryNode() {
    	return true;
    }
    
//  
//  Data Source Offload Manipulation
//    
    public boolean isSupported( IDataSource dataSource)
    {
        // Default: no data source supports this node.
        return false;
    }

    public void setAsRootOfSubtree( String name, String subTreeType) {	
    } 
    
    public void setAsRootOfSubtree( String name, String subTreeType, int leafNodeDelimiter) {	
    } 
    
    public void removeSubtreeDefinition()
    {
    }
    
//  
//  QTE and XQE Methods
//  

    public boolean getIsRootOfSubtree() 
    {
        return false;
    }

    public void addToIndex()
    {
        // Children are indexed before this node, recursively. With no index in the environment,
        // nothing is indexed but the tree change is still reported.
        XQENodeIndex index = environment.getNodeIndex();	
        if ( index != null){
        	for (IXQEQueryNode child : mChildren) {
        		child.addToIndex();
            }
            index.addNode( this);
        }
        setTreeHasBeenModified();
    }
    
    public void removeFromIndex()
    {
    	// Children are removed before this node. With no index in the environment, there is
    	// nothing to remove.
    	for (IXQEQueryNode child : mChildren) {
            child.removeFromIndex();
        }
        XQENodeIndex index = environment.getNodeIndex();
        if ( index != null){
            index.removeNode( this);
        }
    }
    
    // notifies dirty indexes that the tree has been changed
    protected void setTreeHasBeenModified() {
    	// Skipped when there is no environment, so setParent and the other edit steps can run on
    	// nodes not yet attached to one.
    	if ( environment != null) {
    		environment.setTreeHasBeenModified();
    	}
    }
  
    public String toString(){
    	// Example output: "FooNode(nodeId=7)"; a node with no id prints "nodeId=null".
    	StringBuilder sb = new StringBuilder( getNodeTypeName());
    	sb.append("(");
    	sb.append(STRING_NODE_ID);
    	sb.append("=");
    	sb.append(getId());
    	sb.append(")");
    	return sb.toString();
    }

    //
    // Returns the first node, bottom-up, that fails the MDX syntax check, or null.
    //    
	public IXQEQueryNode getInvalidMDXDescendantNodeBottomUpOrder()
	{	
		// first check all descendants
		for ( IXQEQueryNode child : mChildren) {
			// Post-order: any failing descendant is returned before this node is checked.
			IXQEQueryNode invalidChild = child.getInvalidMDXDescendantNodeBottomUpOrder();
			if( invalidChild != null) {
				return invalidChild;
			}
        }
		
		//Examine myself.
		if( isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_NODE) && 
			getNumberChildren() >= getMinimumNumberChildren()) {
			//	check that children match required categories; if not, return offending child
	        int size = mChildren.size();
	   		// Each child must satisfy isOfCategories for its index. With the default empty
	   		// requirement, the first child fails, so a non-overriding MDX node with children
	   		// returns its first child.
	   		for( int i = 0; i < size ; i++) {
	   			IXQEQueryNode child = mChildren.get(i);
	   			if( !child.isOfCategories( this.getRequiredCategoriesForChildAtIndex(i))){
	   				return child;
	   			}
	   		}							
		}		
		else {
			// A node outside the MDX category, or with fewer than its minimum children, reports
			// itself.
			return this;  // fail, shouldn't even be looking in this subtree anyway
		}		
		
		return null;   // pass, caller should keep looking elsewhere
	}	

	public void throwOnInvalidChildCategories(){
		// Throws with the node type name whenever validateChildCategories is false, which is
		// always the case for a node that does not override it.
		if( !validateChildCategories()){
			throw new XQERuntimeException( XQEMessageKeys.PLN_InvalidChildNode, getNodeTypeName());
    	}		
	}

	//Testing instrumentation: we got here!
	public void nodeVisited(){
        // Writes a visited element carrying this node's id, only when trace level 256 is on.
        XQETrace traceObj = environment.getTrace();
        if( traceObj.isEnable( 256)) {
	        traceObj.beginElement( STRING_VISITED, -1);
	        traceObj.attribute(STRING_NODE_ID, getId());
	        traceObj.endElement();
        }
	}

	//This is for special cases where the lineage of the parent, plus optionally the transferDescendants lineage
	//should be transferred to the target. The lineage of the node itself is NOT copied (needed for code 
	//generation), it is the lineage of the parent
	protected void copyLineageToNode( IXQEQueryNode target) {	
	}

	protected void setSubTreeLineage(Collection<IXQEQueryNode> lineage)
	{  		
	}
	
	protected void transferLineageToNode( IXQEQueryNode target) {		
	}
	
	//Transfers the sources/lineage to the target, including the sources that are the direct lineage of the node 
	protected void transferLineageToNode( IXQEQueryNode target, boolean includeSelf) {		
	}

	// keeps track of whether detach was used to properly remove metadata reference from model
	protected void addToListOfDetachedNodes() {

		// Do nothing here: need to override for Query node
    }
    
    // removed from list of detached nodes since it is being reattached to the tree
    protected void removeFromListOfDetachedNodes() {
		// Do nothing here: need to override for Query node
    }
    
    // marks the node as deleted and detaches it from its parent
    public void cleanUpNode() {

    	// Marks this node deleted, after which ensureNodeHasNotBeenDeleted rejects it as an
    	// argument. The parent link is cleared, but the former parent's child list is not changed
    	// here.
    	setIsDeleted();
    	setParent(null);
    }
    
    //used in gateway node to propogate lineage to descendents, but for a specific descendent 
     protected void addLineageTarget( IXQEQueryNode node, boolean includeChildren) {
	}
     
	public Collection<IXQEQueryNode> getLineage() {
			return null;
	}
	
	public IPlanningEnvironment getPlanningEnvironment() 
	{
		return environment;
	}

	public Governors getGovernors()
	{
        // The parent's answer wins over this node's own property, and it recurses, so the
        // outermost ancestor that has governors decides. With root G1 and child G2, the child gets
        // G1.
        Governors myGovernor = null;
        IXQEQueryNode parent = getParent();
        if ( parent != null) {
            myGovernor = parent.getGovernors();
        }

        if ( myGovernor != null) {
            return myGovernor;
        }

    	// Reached only when no ancestor has governors; it throws unless a subclass supports
    	// properties.
    	return (Governors)getPropertyValue( PROP_GOVERNORS);
	}
	
	public void setGovernors( Governors governors) {
		// Stored through setPropertyValue, which throws unless a subclass overrides it.
		setPropertyValue( PROP_GOVERNORS, governors);
	}

	public boolean hasDescendantOfType( int type, boolean includeSelf)
	{
		// Always asks the index; unlike the descendant lookups, there is no recursive fallback
		// when the index is missing.
		return getNodeIndex().hasDescendantOfType( this, type, includeSelf);
	}

	public boolean hasChildOfType(int type)
	{
		// Checks direct children only, by stored node type.
		return getFirstChildByType( type) != null;
	}

	public boolean hasValidChildren() 
	{
		return mHasValidChildren;
	}
	
	public void setHasValidChildren( boolean value) 
	{
		mHasValidChildren = value;
	}
	
	public boolean isNodeChanged() 
	{
		return mNodeChanged;
	}
	
	public void setNodeChanged( boolean value) 
	{
		mNodeChanged = value;
	}

	public void saveNodeType( int type)
	{
		// The environment is told about the new type only when one is set; a node typed before
		// setPlanningEnvironment is not recorded.
		mNodeType = type;
		if ( environment != null) {
			environment.recordNodeType( this);
		}
	}
	
	public void clearPlanningEnvironment(){
		// Only recurses into the children; the environment field of this node is left as it is.
		if (mChildren != null && !mChildren.isEmpty()){
			for (IXQEQueryNode child : mChildren) {
				((XQEBaseQueryNode)child).clearPlanningEnvironment();
			}
		}
	}

	public void recursiveSetPlanningEnvironment(IPlanningEnvironment planningEnvironment){
		// Only recurses into the children; this class does not store the passed environment on
		// this node.
		if (mChildren != null && !mChildren.isEmpty()){
			for (IXQEQueryNode child : mChildren) {
				((XQEBaseQueryNode)child).recursiveSetPlanningEnvironment(planningEnvironment);
			}
		}
	}
	
	public void persist(XQEPersistContext ctx, String optionalName)
	{
		// A node with no id is written with -1.
		int id = -1;
		if (mId != null)
			id = mId;
		
		// When beginElement returns false, properties, children and the closing element are all
		// skipped.
		if (ctx.beginElement(this, optionalName, id))
		{
			persistProperties(ctx);
	    	persistChildren(ctx);
			ctx.endElement();
		}
	}
	
	protected void persistProperties(XQEPersistContext ctx)
	{
		// Attribute properties are written before element properties, which come before the
		// children.
		persistAttributeProperties(ctx);
		persistElementProperties(ctx);
	}

	protected void persistAttributeProperties(XQEPersistContext ctx)
	{
	}
	
	protected void persistElementProperties(XQEPersistContext ctx)
	{
	}

	protected void persistAttributeProperty(XQEPersistContext ctx, String key, Object value)
	{
		ctx.property(key, value);
	}

	protected void persistElementProperty(XQEPersistContext ctx, String key, Object value)
	{
		ctx.elementProperty(key, value);
	}
	
	
    protected void persistChildren(XQEPersistContext ctx)
    {
		persistChildrenImpl(ctx);
    }
	
    protected void persistChildrenImpl(XQEPersistContext ctx)
    {
		// Children are written in order with no element name, each through its own persist.
		for ( IXQEQueryNode child : getChildList()) {
            child.persist(ctx,null);
    	}
    }

	public void restore(XQERestoreContext ctx, Element node)
	{
		// Attributes are read before children, so the id is set before any child is added.
		restoreAttributes(ctx,node);
		restoreChildren(ctx,node);
	}
	
	public void restoreAttributes(XQERestoreContext ctx, Element node)
	{
	    // "id" is parsed as an integer, and a non-numeric value throws NumberFormatException.
	    // "pid" is ignored, and every other attribute goes to restoreAttributeProperty, which does
	    // nothing in this class.
	    int size = node.attributeCount();
	    for(int i=0;i<size;i++)
	    {
	    	Attribute att = node.attribute(i);
	    	String attname = att.getName();
	    	if (attname.equals(STRING_ID)){
	    		setNodeId(Integer.valueOf(att.getValue()));
	    	}
	    	else if (!attname.equals("pid")){
	    	  restoreAttributeProperty(ctx,att,node);
	    	}
		}
	}

	protected void restoreChildren(XQERestoreContext ctx, Element node)
	{
		restoreChildrenImpl(ctx, node);
	}
	
	protected void restoreChildrenImpl(XQERestoreContext ctx, Element node)
	{
		List<Element> childList = node.elements();
		int nChildren = childList.size();
		for (int i = 0; i < nChildren; i++)
		{
			Element child = childList.get(i);
			// A child element in a namespace is a property of this node; one with no namespace is
			// a child node.
			if (!child.getNamespace().getURI().isEmpty())
			{
				restoreElementProperty(ctx, child, node);
			}
			else
			{
				IXQEQueryNode xChild = (IXQEQueryNode) ctx.createNode(child);
				if (xChild != null)
				{
					// The created node is attached through addChild, so this node's environment
					// must be set. It is restored after being attached, and not at all when the
					// context marks the element as a reference.
					addChild(xChild);
					if (!ctx.isReference(child))
					{
						xChild.restore(ctx, child);
					}
				}
			}
		}
	}
	
	protected void restoreAttributeProperty(XQERestoreContext ctx, Attribute att, Element inputNode)
	{
	}
	
	protected void restoreElementProperty(XQERestoreContext ctx, Element node, Element inputNode)
	{
	}

	public IXQEQueryNode getAncestorChildOfCategories(int[] categories) {
        // Finds the nearest ancestor of the categories, then climbs from this node to the node
        // directly beneath it. For A→B→C→this it returns B, and it returns this node when A is the
        // parent.
        IXQEQueryNode    ancestor = getAncestorOfCategories(categories);

		if (ancestor != null) {
            IXQEQueryNode    expr = this;
        	while (expr.getParent() != ancestor) {
        	    expr = expr.getParent();
        	}
        	
        	return expr;
		}
		
		return null;
	}

	public IXQEQueryNode getAncestorChildOfTypes(int[] types) {
        // Same climb as getAncestorChildOfCategories, using the nearest ancestor whose type is in
        // types.
        IXQEQueryNode    ancestor = getAncestorOfTypes(types);

		if (ancestor != null) {
            IXQEQueryNode    expr = this;
        	while (expr.getParent() != ancestor) {
        	    expr = expr.getParent();
        	}
        	
        	return expr;
		}
		
		return null;
	}
	
	// same as getDescendantsOfType(int, boolean, int), except not allow any descendant under an excluded node whose type is in excludeDescendantsUnderTypes
	public IXQEQueryNode[] getDescendantsOfType( int type, boolean includeSelf, int[] excludeDescendantsUnderTypes)
	{
		// Applies one exclusion pass per type, so a node under any of the listed types is removed.
		List <IXQEQueryNode> descendants = getDescendantsOfTypeAsList( type, includeSelf);

		for (int excludeDescendantsUnderType : excludeDescendantsUnderTypes) {
			filterDescendantsByType( descendants, excludeDescendantsUnderType);
		}

		return descendants.toArray( new IXQEQueryNode [descendants.size()]);
	}
}
