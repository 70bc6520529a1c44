package com.norbevia.xqe.transformation.olap.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqeqte.QTESharedPassNumbers;

/**
 * This transformation applies to a node whose first child is an AbstractMDXNode
 * and whose second child is an AbstractMDXMember.  It adds the member to the
 * context of the first child, then detaches the second child and extracts the node.
 *
 */
public final class AddMemberToContext extends Transformation
        {
    /**
     * Create a transformation to add a member to a node's context.
     */
    public AddMemberToContext( QTESharedPassNumbers aQTESharedPassNumbers )
    {
        super( aQTESharedPassNumbers );
        mName = "Add member to context.";
        mTypes = new int[]{OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT, OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET,
                           OLAPNodeTypeEnum.TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR};
    }


    /**
     * Transform the tree.
     *
     * @param aNode The node to be transformed.
     * @param aPlanningEnvironment The planning environment.
     */
    public void apply(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        IXQENodeFactory nodeFactory = aPlanningEnvironment.getNodeFactory();
        // Child 1 must be an AbstractMDXMember and child 0 an AbstractMDXNode; passesNodeCondition
        // checks the child categories first.
        AbstractMDXMember member = (AbstractMDXMember)aNode.getChild(1);

        // add member to the first child's context.
        ((AbstractMDXNode)aNode.getChild(0)).addMemberToContext(nodeFactory, member, true);
        
        // For these two member types, recorded replacement members are cleared once the member has
        // been added to the context.
        if (member.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE 
        		|| member.getType() == OLAPNodeTypeEnum.MDX_BASE_MEMBER )
        {
        	member.setRecordReplacementMembersForTransformation( null);
        }
        
        // detach context info child
        aNode.detachChild(1);
        // extract self.
        aNode.extract();
    }


    /**
     * Checks the node condition.
     * @param aNode The node that has not been transformed yet.
     * @param aPlanningEnvironment The planning environment.
     * @return true if the member can be added to the context.
     */
    public boolean passesNodeCondition(IXQEQueryNode aNode, PlanningEnvironment aPlanningEnvironment)
    {
        XQETrace trace = aPlanningEnvironment.getTrace();

        // Throws rather than returning false on invalid children, so apply can rely on the cast
        // child types.
        aNode.throwOnInvalidChildCategories();
         // A TNodeApplyHeadSuppression descendant anywhere below makes the node ineligible, which
         // leaves it for head suppression to be applied first.
         if (aNode.getFirstDescendantOfTypeOrdered
              (OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION, false) != null)
         {
               traceNodeCondition(false, 
            		   "This transformation cannot be applied to sets which have a head supression TNode",
                       trace);
               return false;
         }
             

        traceNodeCondition(true, "The node has valid child categories.", trace);


        return true;
    }
}
