package com.norbevia.xqe.transformation.olap.optimization.calculations;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * Reduces a calculated member definition  
 *  that is of the following form: 
 * 
 * MDXValueExpression 
 *    |
 *   Tuple
 *     |
 *     CMref
 *     |
 *     CMdefinition
 *the CMdefinition is replace by the CMref definition.  
 * 
 */
final public class RemoveCMReferencingCM extends Transformation
{
    /**
     * Creates instance and registers for calculated member definition nodes.
     * 
     * @param sharedPassNumbers The set of shared passes the transformation participates in.
     */
    public RemoveCMReferencingCM(final QTESharedPassNumbers sharedPassNumbers)
    {
        super(sharedPassNumbers);

        mName = "Remove a calculated member having another calculated member has the expression.";
        // Type 1005 nodes are calculated member definitions; passesQueryCondition casts on this
        // basis.
        mTypes = new int [] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The path child 0, child 0, child 0 is the one passesQueryCondition verified: value 1059,
        // single-child tuple 1069, then reference 1013.
        final MDXCalculatedMemberReference thisRef = (MDXCalculatedMemberReference) node.getChild(0).getChild(0).getChild(0); // the other calc member reference
        final MDXCalculatedMemberDefinition thisRefDef = thisRef.getDefinition(); // the other calc member definition

        // The format is copied before the swap, while both definitions are still attached.
        if(node.getPropertyValue("FORMAT_STRING")==null&&thisRefDef.getPropertyValue("FORMAT_STRING")!= null) // keep the referenced member's format if this member has none.
           node.setPropertyValue("FORMAT_STRING", thisRefDef.getPropertyValue("FORMAT_STRING"));
        
        // The order matters: the old expression is removed, then the referenced expression is
        // moved under this node, and only then is the emptied referenced definition detached.
        node.detachFirstChild();
        thisRefDef.getChild(0).move(node);
        thisRefDef.detach();
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        boolean status = false;

        // first we check if the expression is a simple reference to another calculated member.
        IXQEQueryNode childNode = node.getChild(0);    // the extracted value operand
        // The only expression accepted is a value over a one-member tuple that holds only a
        // calculated member reference.
        if (childNode.getType() == OLAPNodeTypeEnum.MDX_VALUE)
        { 
            childNode = childNode.getChild(0);
            if (childNode.getType() == OLAPNodeTypeEnum.MDX_TUPLE && childNode.getNumberChildren() == 1)
            {
                childNode = childNode.getChild(0);
                if (childNode.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE)
                {
                    // we check the solveorder of the CM.  If it is not the same that the CMref, the CM is kept.
                    final int cmSolveOrder = ((MDXCalculatedMemberDefinition) node).getSolveOrder();
                    final int cmRefSolveOrder = ((MDXCalculatedMemberReference) childNode).getDefinition().getSolveOrder();
                    // Different solve orders could evaluate in a different order, so in that case
                    // the definitions are not merged.
                    if (cmSolveOrder == cmRefSolveOrder)
                    {
                        status = true;
                        traceQueryCondition(status, "The calculated member simply reference another calculated member.", trace);
                    }
                }
            }
        }

        // Both branches return status; this block only adds the negative trace.
        if (status == false)
        {
            traceQueryCondition(status, "The calculated member expression is not simple reference to another calculated member.", trace);

            return status;
        }
        return status;    
    }

    /*
     * (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {

        final XQETrace trace = environment.getTrace();

        boolean status = true;

        // check to make sure that the CM referenced by the source is not referenced anywhere else.
        final MDXQuery mdQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        final IXQEQueryNode [] calcMemberRefs = mdQuery.getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, false);
        final MDXCalculatedMemberReference thisRef = (MDXCalculatedMemberReference) node.getChild(0).getChild(0).getChild(0); // the other calc member reference

        // The loop stops at the first other reference to the same definition, because apply
        // detaches that definition and a second user would lose it.
        for (int idx = 0; status && idx < calcMemberRefs.length; ++idx)
        {
            final MDXCalculatedMemberReference compareRef = (MDXCalculatedMemberReference)calcMemberRefs[idx];

            // if not the CMreference and the underlying definitons are there same
            if (thisRef != compareRef && thisRef.getDefinition() == compareRef.getDefinition())
            {
                status = false;
                traceQueryCondition(status, "The calculated member referenced somewhere else in the query.", trace);
            }

        }
        if (status == false)
        {
            return status;
        }
        traceQueryCondition(status, "The referenced calculated is not referenced anywahre else within the query.", trace);
        return status;
    }
}
