package com.norbevia.xqe.ast.olap;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;
import java.util.Set;

/**
 * Represents functional ordinal operator on MDX level expressions.
 * <br>
 */
public final  class MDXOrdinal extends AbstractMDXNumericValueExpression
{
    /**
     * Creates a new MDXOrdinal object.
     */
    public MDXOrdinal()
    {
        super();
    }
    
    /**
     * @see com.norbevia.xqe.ast.AbstractExpression#getType()
     */
    public int getType()
    {
        return OLAPNodeTypeEnum.MDX_ORDINAL;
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
        if ( category == OLAPNodeTypeEnum.MDX_ORDINAL ) {
            rc = true;
        } else {
            rc = super.isOfCategory( category );
        }
        return rc;
    }   

    /**
     * Converts this <code>MDXOrdinal</code> to its string representation.
     *
     * @param buffer String buffer in which to build string.
     * @see com.norbevia.xqe.ast.AbstractExpression#writeFormattedText(StringBuilder)
     */
    public void writeFormattedText(StringBuilder buffer)
    {
        // Writes the level operand with the property suffix, e.g. a level text L gives
        // "L.ORDINAL"; child 0 must exist or this fails.
        getChild( 0 ).writeFormattedText( buffer );
        buffer.append( "." );
        buffer.append( "ORDINAL" );
    }
    
    /**
     * @see com.norbevia.xqe.ast.IXQEQueryNode#dumpFormattedXMLQuery(XQETrace)
     */
    public void dumpFormattedXMLQuery(XQETrace trace)
    {
        trace.beginElement("apply", -1);
        // The empty ordinal element names the operator before the single operand is dumped.
        trace.beginElement("ordinal", -1);
        trace.endElement();
        getChild(0).dumpFormattedXMLQuery(trace);

        trace.endElement();
    }
    
    /**
     * Determines if this expression is a valid "planned" query.
     * Planning is complete and the expression is in a form suitable
     * for code generation.
     * @return    -1 if the expression is good, ID of node if a problem
     *
     * @see com.norbevia.xqe.ast.olap.AbstractMDXNumericValueExpression#isValidPlannedQuery()
     */
    public int isValidPlannedQuery() 
    {
       // Starts as this node's id so an invalid child category reports this node; only valid
       // children go on to the inherited check, which returns -1 when good.
       int status=getId();
       if (validateChildCategories()) status=super.isValidPlannedQuery();
       return status;
    }

    /**
     * @param index    index of child (0-based)
     *
     * @return Array of int with the types of categories that the
     * argument in the given position has to be to be valid.
     * Returns empty array (not null) if the child can only be one node type.
     *
     * @see com.norbevia.xqe.ast.AbstractExpression#getRequiredCategoriesForChildAtIndex(int)
     */
    public int [] getRequiredCategoriesForChildAtIndex(int index)
    {
        // Only child 0 has a required category; any other index gets an empty array.
        int [] categories = new int[]{};
        if ( index == 0 ) {
            categories = new int[] { OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL };
        }
        return categories;
    }
    
    /**
     * Returns a deep copy of this node made with <code>nodeFactory</code>; the aggregate is not
     * distributed into an ordinal.
     * 
     * @param cogMDXAggregate
     * @param aggrSolveOrder
     * @param contextMembers
     * @param nodeFactory the node factory used to copy this node
     * 
     * @return a copy of this sub-tree
     * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#distributeCogMDXAggregate(com.norbevia.xqe.ast.olap.CogMDXAggregate,
     *      int,
     *      java.util.List,
     *      com.norbevia.xqe.ast.IXQENodeFactory)
     */
    public AbstractMDXNumericValueExpression distributeCogMDXAggregate( CogMDXAggregate cogMDXAggregate, 
                                                           int aggrSolveOrder, 
                                                           List<AbstractMDXMember> contextMembers,
                                                           IXQENodeFactory nodeFactory )
    {
        // An aggregate is not distributed into an ordinal: the returned copy is unchanged, and all
        // three aggregate arguments are ignored.
        return ( AbstractMDXNumericValueExpression )nodeFactory.deepCopyNode( this );
    }
    
    /**
     * 
     * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#isLiteral()
     */
    public boolean isLiteral()
    {
        // Never a literal, since the value depends on the level in child 0.
        return false;
    }    
 
    /**
     * @see com.norbevia.xqe.ast.olap.AbstractMDXValueExpression#getContextDependentValueExpressionHierarchyInfo(com.norbevia.xqe.ast.olap.AbstractMDXNode)
     */
    public Set<MDXHierInfo> getContextDependentValueExpressionHierarchyInfo(AbstractMDXNode contextBoundary)
    {
        // The hierarchy information used is that of the level in child 0.
        return getHierarchyInfoFromFirstChild(contextBoundary);
    }        
}
