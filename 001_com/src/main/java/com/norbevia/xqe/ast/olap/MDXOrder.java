package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.olap.util.MDXOOMContext;
import com.norbevia.xqe.ast.olap.util.MDXOOMInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.MultiHierUtil;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.Iterator;
import java.util.List;

/**
 * An MDX functional order operator expression.
 * <br>
 *
 */
public final  class MDXOrder
    extends AbstractMDXSetOperator
{
    // Property that indicates the kind of ordering to use.
    //
    protected static final String PROPERTY_ORDERING = "ordering";
    
    /**
     * Ascending order flag.
     */
    public static final int ORDERING_ASC = 0;

    /**
     * Break ascending order flag.
     */
    public static final int ORDERING_BASC = 1;

    /**
     * Descending order flag.
     */
    public static final int ORDERING_DESC = 2;

    /**
     * Break descending order flag.
     */
    public static final int ORDERING_BDESC = 3;
    
    /**
     * The configuration property key for indicating where to place the nulls (whether to ignore nulls or treat them as lower than all other values.)
     * The value is a String element.
     */
    public static final String NULLS_PLACEMET = "nullsPlacement";
    
   
    /**
     * Creates a new MDXOrder node and sets its ordering property to break 
     * ascending.  This is the default ordering for MDX.
     */
    public MDXOrder( )
    {
        super();
        // The constructor stores the ordering before anything reads it, so getOrderingProperty
        // never unboxes a missing property; BASC is the MDX default.
        setOrderingProperty( ORDERING_BASC );
    }
    
    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getType()
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_ORDER;
    }
    
    /**
     *  Indicates whether the receiver is of the type or of the derived type 
     *  of <code>category</code>.
     *
     * @param category E_* type label
     * @return <code>true</code> if the expression is either of <code>category</code> or of a derived type, 
     *         <code>false</code> otherwise
     * @see com.norbevia.xqe.ast.AbstractExpression#isOfCategory(int)
     */
    public boolean isOfCategory( int category )
    {
        boolean rc;
        if ( category == OLAPNodeTypeEnum.MDX_ORDER ) {
            rc = true;
        } else {
            rc = super.isOfCategory( category );
        }
        return rc;
    }
    
    
    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#dumpExtraInfo(XQETrace, boolean)
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        // The trace carries the MD name, so ASC and BASC both show as "ascending" here; the
        // hierarchical flag that tells them apart is written only by dumpFormattedXMLQuery.
        trace.attribute("orderingFlagName", this.getMDOrderingName());
    }
            
    /**
     * Converts this <code>AbstractMDXNode</code> to its string representation.
     * @param buffer String buffer in which to build string.
     *
     * @see com.norbevia.xqe.ast.AbstractExpression#writeFormattedText(StringBuilder)
     */
    public void writeFormattedText(StringBuilder buffer)
    {
        buffer.append( "ORDER" );
        buffer.append("(");
        boolean isFirst = true;
        
        Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
        while (childIterator.hasNext())
        {
            if ( isFirst ) {
                isFirst = false;
            } else {
                buffer.append( ", " );
            }
            childIterator.next().writeFormattedText( buffer );
        }    
        // The separator and flag are appended even with no children, giving "ORDER(, BASC)"; the
        // minimum child count of 1 keeps a valid tree from reaching that.
        buffer.append( ", ");
        // With a nulls placement set, the flag is quoted, e.g. ordering DESC with placement "LAST"
        // writes 'DESC NULLS LAST'.
        buffer.append(getMDXOrderingName() );
        buffer.append(")");
    }

    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);

        if (this.getCachingId() != 0)
        {
            trace.attribute("id", this.getCachingId());
        }
        
        // The empty orderSet element names the operator and has to come before the operands, as in
        // the other apply dumps.
        trace.beginElement("orderSet", -1);
        trace.endElement();
            
        Iterator<IXQEQueryNode> childIterator = this.getChildrenIterator();
        while (childIterator.hasNext())
        {
            childIterator.next().dumpFormattedXMLQuery(trace);
        }    
        trace.beginElement("cn", -1);
        trace.attribute("type", "xsd:string");
        trace.data(getMDOrderingName());
        trace.endElement();
                
        trace.beginElement("cn", -1);
        trace.attribute("type", "xsd:boolean");

        // ASC and DESC dump as hierarchical true and BASC and BDESC as false; together with the MD
        // name this keeps all four orderings distinct.
        if (this.getMDOrderingHierarchical())
            trace.data("true");
        else
            trace.data("false");
        trace.endElement();

        trace.endElement();
    }
    
    /**
     * @param index   Index of child (0-based).
     *
     * @return Array of int with the types of categories that the
     * argument in the given position has to be to be valid.
     * Returns an empty array (not null) if the child can only be 
     * one type.
     *
     * @see com.norbevia.xqe.ast.AbstractExpression#getRequiredCategoriesForChildAtIndex(int)
     */
    public int [] getRequiredCategoriesForChildAtIndex(int index)
    {
        int [] categories;
        // Child 0 is the set to order and child 1 the sort expression; any further child has no
        // required category.
        if (index == 0) 
        {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_SET};
        }
        else if (index == 1)
        {
            categories = new int[]{OLAPNodeTypeEnum.ABSTRACT_MDX_VALUE_EXPRESSION};
        }
        else
        {
            categories = new int[]{};
        }
        
        return categories;
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getHierarchyInfo()
     */
    public MDXHierInfo getHierarchyInfo( )
    {
        // Ordering permutes tuples and keeps the set's hierarchies, so the hierarchy information
        // comes from the ordered set in child 0.
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).getHierarchyInfo();
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#getLevelInfo(com.norbevia.xqe.metadata.IHierarchy)
     */
    protected MDXLevelInfo getLevelInfo( IHierarchy hier )
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).getLevelInfo( hier );
    }
        
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#appendContextHierarchyInfoForChild(com.norbevia.xqe.ast.olap.AbstractMDXNode,
     *   com.norbevia.xqe.ast.olap.util.MDXHierInfo)
     */
    protected void appendContextHierarchyInfoForChild( AbstractMDXNode child, MDXHierInfo parentContextInfo )
    {
        // Only the sort expression, child 1, is evaluated per tuple of child 0, so only it sees
        // child 0's projected hierarchies in its context; a hierarchy already in the parent
        // context is not added twice.
        if (getPositionOfChild( child ) == 1) 
        {
            MDXHierInfo op1HierInfo = ((AbstractMDXSet) getChild( 0 )).getHierarchyInfo();
            for (int i = 0; i < op1HierInfo.getNumProjectedHierarchies(); i++) 
            {
                IHierarchy hierarchy = op1HierInfo.getProjectedHierarchy( i );
                if ( !parentContextInfo.projectsHierarchy( hierarchy )) 
                {
                    parentContextInfo.appendProjectedHierarchy( hierarchy );
                }
            }
        }
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#getContextLevelInfoForChild(com.norbevia.xqe.ast.olap.AbstractMDXNode, com.norbevia.xqe.ast.olap.AbstractMDXNode, com.norbevia.xqe.metadata.IHierarchy)
     */
    protected MDXLevelInfo getContextLevelInfoForChild( AbstractMDXNode child, 
                                                                AbstractMDXNode contextBoundary, 
                                                                IHierarchy hierarchy )
    {
        MDXLevelInfo parentContextInfo = null;
        
        if (validateChildCategories() && isParentOf( child ) ) 
        {
            // Only a select may be the parent of an order node.
            if ( getParent() != null && !getParent().isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_NODE )) 
            {
                throw new XQERuntimeException( XQEMessageKeys.PLN_PlanFailed);
            }
            
            if ( getParent() == null && contextBoundary != null && this != contextBoundary ) 
            {
                throw new XQERuntimeException( XQEMessageKeys.PLN_PlanFailed);
            }
            
            if (getPositionOfChild( child ) == 1) {
                
                MDXLevelInfo op1ExprInfo = ((AbstractMDXSet) getChild( 0 )).getLevelInfo( hierarchy );
                
                // For a hierarchy projected by child 0, the sort expression takes its level
                // context only from child 0 and the outer context is not consulted.
                if ( hierarchy != null && op1ExprInfo.getHierarchyInfo().projectsHierarchy( hierarchy )) 
                {
                    return op1ExprInfo;
                }
                
                // At the root or at the context boundary the walk up stops and starts from an
                // empty level context.
                if ( getParent() == null || this == contextBoundary )
                {
                    parentContextInfo = new MDXLevelInfo();
                } 
                else 
                {
                    parentContextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild( this, contextBoundary, hierarchy );
                }  
                
                if (hierarchy == null) 
                {
                    // With no specific hierarchy, child 0's projected hierarchies replace those
                    // from the outer context wholesale.
                    parentContextInfo.replaceProjectedHierarchies( op1ExprInfo );
                }
                else
                {
                   // Here the hierarchy is never projected by child 0 because that case returned
                   // above, so this replacement does not run.
                   if (op1ExprInfo.getHierarchyInfo().projectsHierarchy( hierarchy ))
                        parentContextInfo.replaceProjectedHierarchy( op1ExprInfo, hierarchy ); 
                }
            }
            else
            {
                // Child 0 and any other child get the context of the parent unchanged, since the
                // set being ordered is not evaluated per tuple.
                if ( getParent() == null || this == contextBoundary )
                {
                    parentContextInfo = new MDXLevelInfo();
                } 
                else 
                {
                    parentContextInfo = ((AbstractMDXNode) getParent()).getContextLevelInfoForChild( this, contextBoundary, hierarchy );
                }
            }
            
            return parentContextInfo;
        } 
        else 
        {
            // A child that is not this node's, or invalid child categories, fail planning.
            throw new XQERuntimeException(XQEMessageKeys.PLN_PlanFailed);
        }
    }

    
    /**
     * Gets the minimum number of children that this node must have.
     * @return Minimum number of children that this node must have.
     *
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getMinimumNumberChildren()
     */
    public int getMinimumNumberChildren()
    {
        return 1;
    }

    /**
     * Returns this node's ordering property.
     * @return the ordering property this current node has. 
     */
    public int getOrderingProperty( )
    {
        // The property is always set by the constructor; a value outside 0..3 stored through
        // setOrderingProperty fails planning later, in the name and flag lookups.
        return ((Integer)getPropertyValue( PROPERTY_ORDERING)).intValue();
    }
    
    /**
     * Sets the ordering property of this node.
     * @param type ordering integer specifying the behaviour required.
     */
    public void setOrderingProperty( int type )
    {    
        // Values are boxed through the shared integer pool rather than with new Integer.
        setPropertyValue( PROPERTY_ORDERING, XQEIntegerPool.getInteger(type));
    }
    
    /**
     *  Returns the MDX name of the function corresponding the ordering property of this node.
     *    
     * @return The MDX name either 'ASC', 'BASC', 'DESC', 'BDESC'
     */
    private String getMDXOrderingName( )
    {
        String mdxFunctionName = null;

        int operatorType = getOrderingProperty();

        switch ( operatorType ) {
            case ORDERING_ASC: {
                mdxFunctionName = "ASC";
                break;
            }
            case ORDERING_BASC: {
                mdxFunctionName = "BASC";
                break;
            }
            case ORDERING_DESC: {
                mdxFunctionName = "DESC";
                break;
            }
            case ORDERING_BDESC: {
                mdxFunctionName = "BDESC";
                break;
            }
            default:
                // Any ordering value other than the four flags fails planning.
                throw new XQERuntimeException( XQEMessageKeys.PLN_PlanFailed );
        }
        
        // The nulls placement is read as a String and the value is written into the MDX text
        // unchecked.
        String nullPlacement = (String)getPropertyValue( NULLS_PLACEMET);
        if (nullPlacement != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("'");
            sb.append(mdxFunctionName);
            sb.append(" NULLS ");
            sb.append(nullPlacement);
            sb.append("'");
            mdxFunctionName = sb.toString();
        }

        return mdxFunctionName;
    }

    /**
     *  @return The MDName (for Multi-D orderby XML syntax) corresponding to the desired ordering.
     */
    private String getMDOrderingName( )
    {
        // these are the values defined in the MD orderBy XML syntax.
        String mdFunctionName = null;

        int operatorType = getOrderingProperty();

        switch ( operatorType ) {
            // ASC falls through to BASC, and DESC below to BDESC; the hierarchical flag holds what
            // the fall-through drops.
            case ORDERING_ASC: {
            } 
            case ORDERING_BASC: {
                mdFunctionName = "ascending";
                break;
            }
            case ORDERING_DESC: {
            } case ORDERING_BDESC: {
                mdFunctionName = "descending";
                break;
            }
            default:
                throw new XQERuntimeException( XQEMessageKeys.PLN_PlanFailed );
        }
        
        return mdFunctionName;
    }
    
    /**
     *  @return <code>true</code> if the desired ordering is hierarchical (not breaking the hierarchy), <code>false</code> otherwise.
     */
    private boolean getMDOrderingHierarchical( )
    {
        boolean isHierarchized = false;
        
        int operatorType = getOrderingProperty();

        switch ( operatorType ) {
            // ASC and DESC keep the hierarchy, BASC and BDESC break it.
            case ORDERING_ASC: {
            } 
            case ORDERING_DESC: {
                isHierarchized = true;
                break;
            }
            case ORDERING_BASC: {
            } case ORDERING_BDESC: {
                isHierarchized = false;
                break;
            }
            default:
                throw new XQERuntimeException( XQEMessageKeys.PLN_PlanFailed);
        }
        return isHierarchized;
    }
        
    
    /**
     * Indicates whether this set projects any non calculated member.
     * If the answer is unknown at compile time, it should be re-evaluated at runtime.
     *
     * @return indication of whether this node projects non calculated members
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsNonCalculatedMember()
     */
    public boolean projectsNonCalculatedMember()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).projectsNonCalculatedMember();
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsDuplicates()
     */
    public boolean projectsDuplicates()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).projectsDuplicates();
    }

    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isHierarchized()
     */
    public boolean isHierarchized()
    {
        // Ordering can break the hierarchy, so the result is never reported as hierarchized,
        // whatever child 0 is.
        return false;
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsAtMostOneTuple()
     */
    public boolean projectsAtMostOneTuple()
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).projectsAtMostOneTuple();
    }
    
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#getSyntaxProperties()
     */
    public String [] getSyntaxProperties()
    {
        return new String [] {PROPERTY_ORDERING };
    }

    /*
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#couldResolveToEmptySet(boolean, boolean, boolean)
     */
    public boolean couldResolveToEmptySet(boolean compensateEmptyTagged, boolean 
                                            compensateRaggedUnbalanced, boolean compensateNonEmpty)
    {
        throwOnInvalidChildCategories();
        return ((AbstractMDXSet) getChild( 0 )).couldResolveToEmptySet(compensateEmptyTagged,
                compensateRaggedUnbalanced, compensateNonEmpty); 
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean)
     */
    public boolean projectsOnlyAscendantsOrDescendantsOfCurrentMember(boolean safeToIgnoreCalculatedMembers)
    {
        throwOnInvalidChildCategories();
        // The caller's flag is ignored and true is always passed to child 0.
        return ((AbstractMDXSet) getChild( 0 )).projectsOnlyAscendantsOrDescendantsOfCurrentMember(true);
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXSet#isRaggedUnbalancedCompensationApplicable()
     */
    public boolean isRaggedUnbalancedCompensationApplicable()
    {
        // Unlike the other delegates this one does not check child categories first, so a missing
        // or non-set child 0 fails on the cast or lookup.
        return ((AbstractMDXSet) getChild( 0 )).isRaggedUnbalancedCompensationApplicable();
    }

    /**
     * Override to indicate that an MDXOrder should not be treated as an MDXHierarchize.
     * 
     * @return <code>true</code>
     * @see com.norbevia.xqe.ast.IXQEQueryNode#isNotReplaceableWithHierarchize()
     */
    public boolean isNotReplaceableWithHierarchize()
    {
        // Ordering is not a hierarchize, so it must never be swapped for one.
        return true;
    }
    
    /**
     * Delegates to the first child.
     */
    public boolean areIntersectingProjDescendants( AbstractMDXNode mdxNode1, AbstractMDXNode mdxNode2)
    {
        return areIntersectingProjDescendantsOfFirstChild( mdxNode1, mdxNode2);
    }

    /** 
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#addMemberToContext(com.norbevia.xqe.ast.IXQENodeFactory,
     *      IHierarchy,
     *      AbstractMDXMember,
     *      boolean,
     *      AbstractMDXNode)
     */
    protected void addMemberToContext( IXQENodeFactory nodeFactory,
                                       IHierarchy hier,
                                       AbstractMDXMember mem, 
                                       boolean allowCurrentMemberRefs,
                                       AbstractMDXNode axisPred )
    {
        throwOnInvalidChildCategories();
        
        // The multi-hierarchy helper runs before the inherited handling; keep that order when
        // changing either.
        MultiHierUtil.addMemberToContext( this, nodeFactory, hier, mem, allowCurrentMemberRefs, axisPred );
        super.addMemberToContext( nodeFactory, hier, mem, allowCurrentMemberRefs, axisPred );
    }
    
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNode#appendProjectedCalculatedMembers(java.util.List)
     */
    protected void appendProjectedCalculatedMembers( List<MDXCalculatedMemberReference> list )
    {
        ((AbstractMDXSet) getChild(0)).appendProjectedCalculatedMembers( list );
    }
    
    /**
     *
     * Used for OOM estimation.
     */
    public MDXOOMInfo computeOOM(MDXOOMContext context)
    {
        IXQEQueryNode[] children = getChildren();
        // Without a set child 0 the estimate is unknown rather than an exception; otherwise
        // ordering leaves the count of child 0 unchanged.
        if ((children.length >= 1 )
        && (children[0] instanceof AbstractMDXNode))
            return ((AbstractMDXNode)children[0]).computeOOM(context);
        else
            return MDXOOMInfo.unkownOOM();
        
    }

}
