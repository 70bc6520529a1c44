/*
 * Core contract for nodes of the query tree. Each node carries an int node type and categories, a
 * parent and children, a map of named properties, lineage links to other nodes, a checksum and XML
 * persistence through IXQEPersist. Searches run over children, descendants and ancestors by type
 * or by category, in array and List forms, some with stop types. Editing methods add, detach,
 * exchange, move and insert nodes, and index membership goes through setNodeIndex, addToIndex and
 * removeFromIndex. Formatting and dump methods write the tree as XML, as text or to a trace.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.ast.checksum.ICheckSum;
import com.norbevia.xqe.ast.checksum.ICheckSummable;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.norbevia.xqeqte.QTEQueryNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public interface IXQEQueryNode extends QTEQueryNode, ICheckSummable, IXQEPersist {
	
	/**
	 * Both sentinels equal -1 but carry different names and meanings. -1 lies below every array
	 * index, so it cannot be mistaken for a real position in getChildren().
	 */
	public final static int VALID_PLANNED_QUERY 			= -1;
	public final static int CHILD_POSITION_UNSPECIFIED 		= -1;

	/*
	 * Node types and categories that some node classes name (most write the number): the values
	 * of V5ExpNodeTypeEnum, RQPNodeTypeEnum and of the SQL and OLAP node classes.
	 */
	public final static int AST_OLAP_NODE = 1001;
	/**
	 * These values copy those of the enums and node classes named above, so a number must change
	 * together with its source; otherwise the two would no longer compare equal.
	 */
	public final static int AST_V5_LogicalExpression = 201003;
	public final static int AST_V5_LikeExpression = 201004;
	public final static int AST_V5_LiteralNull = 201023;
	public final static int AST_V5_LiteralSpecial = 201025;
	public final static int AST_V5_LiteralValue = 201026;
	public final static int EXP_V5_MEMBER_PARAMETER = 201027;
	public final static int EXP_V5_MEMBER_UNIQUE_NAME = 201028;
	public final static int EXP_V5_MULTIPARTIDENTIFIER = 201030;
	public final static int EXP_V5_MEMBER_SUMMARY_FUNCTION = 201032;
	public final static int EXP_V5_AGGREGATE_WITHIN_CLAUSE = 201039;
	public final static int TYPE_V5_COMPLETE_TUPLE_FUNCTION = 201056;
	public final static int AST_V5_LastPeriodsFunction = 201079;
	public final static int AST_V5_LastSiblingFunction = 201080;
	public final static int AST_V5_LeadFunction = 201081;
	public final static int AST_V5_LevelFunction = 201082;
	public final static int AST_V5_LevelsFunction = 201083;
	public final static int EXP_V5_MEMBER_FUNCTION = 201085;
	public final static int EXP_V5_MEMBERS_FUNCTION = 201086;
	public final static int EXP_V5_SIMPLE_NODE = 201120;
	public final static int EXP_V5_MTD_FUNCTION = 201131;
	public final static int AST_V5_LinkMemberFunction = 201132;
	public final static int IXQE_SQLRANGEVAR = 301007;
	public final static int IXQE_SQLRELATION = 301016;
	public final static int RQP_ITEM = 801033;
	public final static int RQP_ITEMLIST = 801034;
    
    /**
     * The Integer return can be null, unlike the int from getNodeType.
     */
    public Integer getTypeObject();

    public void setNodeId( Integer anId );
    
    public void setPlanningEnvironment( IPlanningEnvironment aPlanningEnvironment );
    
    /**
     * Properties are stored as Object under a String name and read back through the untyped and
     * typed getters below.
     */
    public void setPropertyValue( String aPropertyName, Object aPropertyValue );

    public void setParent( IXQEQueryNode aNode );
    
    /**
     * Types and categories are separate int parameters with their own method families
     * (…OfType/…OfTypes and …OfCategory/…OfCategories). Passing a type to a category method still
     * compiles but asks a different question.
     */
    public int getNumberChildrenOfType( int aMetaDataNodeType );

    public int getNumberChildrenOfTypes( int[] aMetaDataNodeTypes );
    
    public int getNumberNodes();
    
    public int getNumberChildrenOfCategory( int aMetaDataQueryNodeCategory );

    public IXQEQueryNode getParent();
    
    public IXQEQueryNode getGrandParent();
    
    public IXQEQueryNode getChild( int aChildNumber );

    public IXQEQueryNode[] getChildren();

    public Iterator<IXQEQueryNode> getChildrenIterator();
    
    public IXQEQueryNode[] getChildrenOfTypeOrdered( int anIXQENodeType );

    /**
     * getDescendantsOfType has two further overloads, which differ in a third argument: a single
     * int aStopType, or an int[] of stop types declared at the end of the interface.
     */
    public IXQEQueryNode[] getDescendantsOfType( int anIXQENodeType, boolean doc_storeFalse );
    
    /**
     * This method fills the caller's collection instead of returning one, so a List keeps
     * duplicates and a Set collapses them. The INodeCondition decides membership; NodeCondition,
     * for example, accepts a node when it is non-null and isOfTypes(nodeTypes) holds.
     */
    public void getDescendantsForCondition( Collection< IXQEQueryNode > aListToFill, 
    						   				INodeCondition aCondition,
    						   				boolean doc_storeFalse );
    
	public IXQEQueryNode[] getDescendantsOfTypes( int[] anIXQENodeTypes, boolean doc_storeFalse );

	public IXQEQueryNode[] getDescendantsOfType( int anIXQENodeType, 
								            	 boolean doc_storeFalse, 
								            	 int aStopType );

	public IXQEQueryNode[] getDescendantsOfTypes( int[] anIXQENodeTypes, 
		                                          boolean doc_storeFalse, 
		                                          int aStopType );

	/**
	 * getDescendantsOfTypeOrdered(t, false) and getDescendantsOfTypeOrdered(t, 0) bind to
	 * different overloads. A boolean second argument selects this one, an int selects the
	 * ixqeBoundary form, and an int[] selects the stop-types form.
	 */
	public List<IXQEQueryNode> getDescendantsOfTypeOrdered( int ixqeNode, boolean doc_storeFalse );

    public List<IXQEQueryNode> getDescendantsOfTypeOrdered( int ixqeNode, boolean doc_storeFalse, int pruneToAncestorType );

	public List<IXQEQueryNode> getDescendantsOfTypesOrdered( int[] anIXQENodeTypes, boolean doc_storeFalse );

	public List<IXQEQueryNode> getDescendantsOfTypeOrdered( int ixqeNode, int ixqeBoundary);
	
	public List<IXQEQueryNode> getDescendantsOfTypeOrdered( int ixqeNode, int[] aStopTypes );

	/**
	 * This name differs from the next method's only by the 's' in Descendants: this one returns a
	 * List, and the next returns a single node.
	 */
	public List<IXQEQueryNode> getFirstDescendantsOfTypeOrdered( int ixqeNodeType, boolean doc_storeFalse );

	public IXQEQueryNode getFirstDescendantOfTypeOrdered( int anIXQENodeType, boolean doc_storeFalse );

	public IXQEQueryNode getFirstDescendantOfCategory( int aMetaDataNodeCategory, boolean doc_storeFalse );
    
    public IXQEQueryNode getFirstChildByType( int anIXQENodeType );

    public IXQEQueryNode getFirstChildNotOfCategory( int aMetaDataNodeCategory );

    public int getNodeCostMetric();

    public int getCostMetric();    
    
    public IXQEQueryNode[] getChildrenOfType( int anIXQENodeType );

    public IXQEQueryNode[] getChildrenOfTypes( int[] anIXQENodeTypes );

	public IXQEQueryNode[] getChildrenOfTypesOrdered( int[] anIXQENodeTypes );

    public IXQEQueryNode[] getChildrenOfCategory( int aMetaDataNodeCategory );
    
    public List<IXQEQueryNode> getDescendantsOfCategory( int aMetaDataNodeCategory, 
    		                                             boolean includeThis );

    public List<IXQEQueryNode> getDescendantsOfCategory( int aMetaDataNodeCategory, 
                                                         boolean includeThis,
                                                         int aStopType );

	public List<IXQEQueryNode> getDescendantsOfCategoryOrdered( int aMetaDataNodeCategory, boolean includeThis );
	
	public IXQEQueryNode getAncestorOfTypeWithAnchor( int aChildType, int aParentType );

	public IXQEQueryNode[] getAncestorsOfTypeWithAnchor( int aChildType, int aParentType );
	
	public IXQEQueryNode getAncestorOfType( int anIXQENodeType );

	public IXQEQueryNode[] getAncestorsOfType( int anIXQENodeType );
	
	public boolean isWithinScope( int aRootType, int aQueryNodeType );

	public int[] getRequiredCategoriesForChildAtIndex( int aNodeType );

	/**
	 * A subtree index links this method, isDescendantOfNodeInSubtree and the three-argument
	 * setAsRootOfSubtree; the two-argument setAsRootOfSubtree takes no index.
	 */
	public int getSubtreeIndexForDescendant(IXQEQueryNode aNode);

	public Map<String, Object> getProperties();
    
    public Object getPropertyValue( String aPropertyName );    
    
    public void removeProperty( String aPropertyName );  
    
    /**
     * The Boolean, Integer, Float and Double results are boxed. If one is null, unboxing it into a
     * primitive, as in boolean b = getBooleanPropertyValue(n), throws NullPointerException.
     */
    public Boolean getBooleanPropertyValue( String aPropertyName );
    
    public Integer getIntegerPropertyValue( String aPropertyName );
    
    public Float getFloatPropertyValue( String aPropertyName );
    
    public Double getDoublePropertyValue( String aPropertyName );
    
	public String getPropertyValueAsXML( String aPropertyName );
    
	public int getMinimumNumberChildren();
	
    public boolean isOfCategory( int aMetaDataQueryNodeCategory );
	
	public boolean isOfCategories( int[] aMetaDataQueryNodeCategories );
	
	public boolean isOfTypes( int[] anIXQENodeTypes );
	
	public boolean isParentOf( IXQEQueryNode aChildNode );
	
	public boolean isParentOfTypes( int[] anIXQENodeTypes );
	
	public boolean isAncestor( IXQEQueryNode aDescendantNode );

	public boolean isDescendantOfChildAtIndexForNodeOfType( int aChildIndex, 
			                                                int aParentType, 
			                                                boolean doc_storeFalse );
	
    // check if this node is descendant of any subtrees of aNode
    public boolean isDescendantOfNodeInSubtree(IXQEQueryNode aNode, int aSubtreeIndex);

	public boolean isDescendantOfChildAtIndexForNodeOfCategory( int aChildIndex, 
						    											int aParentCategory, 
						    											boolean doc_storeFalse );
	
    public IXQEQueryNode getAncestorOfTypes( int[] aParentTypes );
    
    public IXQEQueryNode[] getAncestorsOfTypes( int[] aParentTypes );

    public IXQEQueryNode getAncestorOfCategory( int aParentCategory );
    
    public IXQEQueryNode getAncestorOfCategories( int[] anCategories );
    
    public IXQEQueryNode[] getAncestorsOfCategory( int aParentCategory );

    public IXQEQueryNode[] getAncestorsOfCategories( int[] aParentCategories );

    /**
     * Insertion overloads place a new child by number (addChild with aChildNumber, addChildren),
     * next to an existing child (addChildBeforeNode, addChildAfterNode), or with no position
     * argument (this method, addChild(newChild), setChild).
     */
    public void addChildNonIndexed( IXQEQueryNode newChild );
 
    public void addChild( IXQEQueryNode newChild );
    
    public void addChild( IXQEQueryNode newChild, int aChildNumber );
    
    public void addChildren( IXQEQueryNode[] newChildren, int aChildNumber );    
    
    public void addChildBeforeNode( IXQEQueryNode newChild, IXQEQueryNode oldChild );

    public void addChildAfterNode( IXQEQueryNode newChild, IXQEQueryNode oldChild );

    public void setChild( IXQEQueryNode newChild );
    
    /**
     * The detach forms that return IXQEQueryNode hand a node back to the caller; detachChildren
     * and the …Except… forms return nothing.
     */
    public IXQEQueryNode detach();

    public void detachChildren();
    
    public IXQEQueryNode detachChild( IXQEQueryNode childToDetach );
    
    public IXQEQueryNode detachChild( int aChildNumberToDetach );

    public IXQEQueryNode detachFirstChild();

    public IXQEQueryNode detachSecondChild();
    
    public void detachChildrenExceptAtPosition( int aChildIndex );
    
    public void detachChildrenExceptFirst();
    
    public IXQEQueryNode extract();   
    
    /**
     * With the aVerifyPositionInParent boolean, exchangeChildNode returns a node and exchange is
     * void. Without it the reverse holds, so check the overload before using a return value.
     */
    public IXQEQueryNode exchangeChildNode( IXQEQueryNode aNewChildNode, 
    		                                IXQEQueryNode aExistingChildNode,
    		                                boolean aVerifyPositionInParent );    

    public void exchangeChildNode( IXQEQueryNode aNewChildNode, IXQEQueryNode aexistingChildNode );    

    public void exchange( IXQEQueryNode aNewChildNode, boolean aVerifyPositionInParent );

    public IXQEQueryNode exchange( IXQEQueryNode aNewChildNode );
    
    public void move( IXQEQueryNode aNewParentNode );

    public void move( IXQEQueryNode aNewParentNode, int aNewParentChildIndex );
    
    public void insertParent( IXQEQueryNode aNewParentNode );

    public boolean isSameExpression( IXQEQueryNode aThat, boolean doc_storeFalse );

    /**
     * As isSameExpression(aThat, false): calculated member definitions are not compared.
     */
    public default boolean isSameExpression( IXQEQueryNode aThat ) {
        return isSameExpression( aThat, false );
    }
        
    public String[] getSyntaxProperties();
    
	public boolean validateChildCategories( );

    public void deleteLineage( boolean doc_storeFalse );
    
    /**
     * IXQEQueryNode extends QTEQueryNode, so a call whose argument has static type IXQEQueryNode
     * binds to the overload below. Only an argument typed as plain QTEQueryNode reaches this one.
     */
    public void initializeLineage( QTEQueryNode aNode );
    
    public void initializeLineage( IXQEQueryNode aNode );
    
    public void setNodeIndex( XQENodeIndex aNodeIndex );
    
    public void copyContentTo( IXQENodeFactory aNodeFactory, IXQEQueryNode aTargetQueryNode );
    
    public void dumpLineage( XQETrace anXQETrace );
    
    public void writeFormattedXML( XMLWriter anXMLWriter );    
    
    public void writeFormattedText( StringBuilder aStringBuilder );
 
    /**
     * Text output has two routes: a StringBuilder the caller owns, or a QueryFormatter guided by
     * IDataSourceCapabilities. The SQL visitor route, accept below, takes the same capabilities
     * type.
     */
    public void writeFormattedText( IDataSourceCapabilities aDataSourceCapabilities, QueryFormatter aQueryFormatter );

    /**
     * Lets a SQL formatter visit this node. Only SQL nodes (SQLQueryNode) can be visited; any
     * other node refuses.
     */
    public default void accept( SQLQueryNodeVisitor aVisitor, IDataSourceCapabilities aDataSourceCapabilities ) {
        // getNodeTypeName() is not declared here, so it comes from a super-interface. A non-SQL
        // node handed to a SQL visitor fails with its own type name as the message.
        throw new UnsupportedOperationException( getNodeTypeName() );
    }

    public void throwInternalError( String aMsg );

    /**
     * This returns an int, not a boolean; VALID_PLANNED_QUERY, the constant whose name matches
     * this method, is -1.
     */
    public int isValidPlannedQuery();
    
    public void dump( XQETrace anXQETrace );
    
    public void dump( XQETrace anXQETrace, boolean doc_storeFalse );
    
    public String dumpToString();
    
    public String dumpToString( boolean doc_storeFalse );

    public void dumpFormattedXMLQuery( XQETrace anXQETrace );
    
    public void dumpToXQELogger( String aMessage );
    
    public boolean isQueryNode();
    
    public boolean isSupported( IDataSource aDataSource );
    
    public void setAsRootOfSubtree( String aXQENodeCategoryName, String aDataSourceName );

    public void setAsRootOfSubtree( String aXQENodeCategoryName, 
    		                        String aDataSourceName, 
    		                        int anSubtreeIndex );

    public void removeSubtreeDefinition();
    
    public boolean getIsRootOfSubtree();
    
    public IXQEQueryNode getParentWhereDescendantOfChildAtIndexForNodeOfType( int aChildIndex, 
                                                                              int aParentType, 
                                                                              boolean doc_storeFalse );

	public IXQEQueryNode getInvalidMDXDescendantNodeBottomUpOrder();

	public void throwOnInvalidChildCategories();

    public void nodeVisited();

    /**
     * setNodeIndex takes an XQENodeIndex, the type IXQENodeFactory.getNodeIndex returns, and these
     * two calls put this node into that index or take it out.
     */
    public void addToIndex();

    public void removeFromIndex();

    /**
     * getLineage returns a Collection and addLineage takes one, while
     * resolveValueOfQueryNodeProperties works from a node-to-node map instead.
     */
    public Collection<IXQEQueryNode> getLineage();
    
    public void addLineage( Collection<IXQEQueryNode> aLineage );

    public void resolveValueOfQueryNodeProperties( Map< IXQEQueryNode, IXQEQueryNode > aMapOfAllNodeLineages );
    
    public Governors getGovernors();
    
	public boolean hasDescendantOfType( int anIXQENodeType, boolean doc_storeFalse );
	
	public boolean hasChildOfType( int anIXQENodeType );
	
	/**
	 * This is the setter paired with getNodeType; this interface declares no setNodeType.
	 */
	public void saveNodeType( int anIXQEQueryNodeType );
	
	public int getNodeType();
	
    public ICheckSum getCheckSum();
   
    public IXQEQueryNode getAncestorChildOfCategories( int[] aCheckCategories );
    
    public IXQEQueryNode getAncestorChildOfTypes( int[] aCheckTypes );
    
    /**
     * Passing null for the stop types compiles only against this overload, because the other
     * three-argument overload takes a primitive int.
     */
    public IXQEQueryNode[] getDescendantsOfType( int anIXQENodeType, 
							            	 	 boolean doc_storeFalse, 
							            	 	 int[] aStopTypes );
  
}
