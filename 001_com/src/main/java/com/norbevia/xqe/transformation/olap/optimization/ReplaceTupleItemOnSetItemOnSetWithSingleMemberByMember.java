/*
 * Collapses a tuple-item lookup that reads index 0 of index 0 of a one-member set into that
 * member. passesNodeCondition checks the whole shape first: valid child categories, a set-item as
 * the first operand, a constant 0 on both the tuple item and the set item, and a set child holding
 * exactly one member-category node. apply relies on those checks having passed and does no
 * checking of its own. The transformation runs in pass 41 on tuple-item nodes.
 */
package com.norbevia.xqe.transformation.olap.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * ReplaceTupleItemOnSetItemOnSetWithSingleMemberByMember
 * 
 * Replaces a tuple item 0 of a set item 0 of a set that contains only one
 * member or member expression by that member or member expression.
 * 
 * The first child must be a set item.
 * 
 */
public final class ReplaceTupleItemOnSetItemOnSetWithSingleMemberByMember extends Transformation
{

    /**
     * Constructor
     */
    public ReplaceTupleItemOnSetItemOnSetWithSingleMemberByMember( )
    {
        mName = "Replace MDXTupleItem on MDXSetItem on MDXSet containing only a member/member expression by the member/member expression";
        mPassNumbers = new int[]
        {
            41
        };
        mTypes = new int[]
        {
            OLAPNodeTypeEnum.MDX_TUPLEITEM
        };
    }

    /**
     * @param node
     *            The IXQEQueryNode to be transformed
     * @param environment
     *            The PlanningEnvironment (Query)
     */
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        // The set is looked up under the set-item operand, and the first one found supplies the
        // member.
        IXQEQueryNode[] mdxSet = node.getChild( 0 ).getDescendantsOfType( OLAPNodeTypeEnum.MDX_SET, false );

        // The member under the set takes the tuple item's place in its parent, so, for example,
        // {[M]}.Item(0).Item(0) becomes [M].
        node.getParent( ).exchangeChildNode( node, mdxSet[ 0 ].getChild( 0 ), false );
    }

    /**
     * @param node
     *            The IXQEQueryNode to be transformed
     * @param environment
     *            The PlanningEnvironment (Query)
     * 
     * @return boolean - Passes the node condition.
     */
    @Override
    public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment environment )
    {

        XQETrace trace = environment.getTrace( );

        if ( !node.validateChildCategories( ) )
        {
            String msgStr = "The operands of the MDXTupleItem node are invalid.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        if ( node.getChild( 0 ).getType( ) != OLAPNodeTypeEnum.MDX_SETITEM )
        {
            String msgStr = "The first operand of the MDXTupleItem node is not an MDXSetItem node.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        // After the category check, the second operand is cast as a numeric constant. Comparing
        // with equals against 0 requires the index to be zero.
        MDXNumericConstant value = (MDXNumericConstant) node.getChild( 1 );
        if ( !value.getConstantValue( ).equals( 0 ) )
        {
            String msgStr = "The second operand of the target MDXTupleItem node is not an MDXNumericConstant equal to 0.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        // Get the set children of the set item.
        IXQEQueryNode[] mdxSet = node.getChild( 0 ).getChildrenOfType( OLAPNodeTypeEnum.MDX_SET );

        // A set-item with no set child cannot be collapsed, so a null or empty result rejects the
        // node.
        if ( mdxSet == null || mdxSet.length == 0 )
        {
            String msgStr = "MDXSetItem does not contain an MDXSet.";
            traceNodeCondition( false, msgStr, trace );
            return false;
        }

        // Only a set with exactly one member child qualifies. A set holding two members, or a
        // single tuple, keeps its item lookup.
        if ( ( mdxSet[ 0 ].getNumberChildren( ) == 1 )
             && ( mdxSet[ 0 ].getChild( 0 ).isOfCategory( OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER ) ) )
        {
            // The set item's own index must also be 0, because a one-member set has no other
            // position to read.
            value = (MDXNumericConstant) node.getChild( 0 ).getChild( 1 );
            if ( !value.getConstantValue( ).equals( 0 ) )
            {
                String msgStr = "The second operand of the MDXSetItem node is not an MDXNumericConstant equal to 0.";
                traceNodeCondition( false, msgStr, trace );
                return false;
            }

            String msgStr = "The target MDXTupleItem node is on a MDXSetItem on a MDXSet containing only a member or member expression node.";
            traceNodeCondition( true, msgStr, trace );
            return true;
        }

        String msgStr = "MDXSetItem does not contain an MDXSet with single member.";
        traceNodeCondition( false, msgStr, trace );
        return false;
    }
}
