package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

/**
 * When multiple hierarchey rule has ben successfully applied then, there is no need to carry the context related to that
 * multiple hierarchy compensation.
 */
public final class RemoveCalculationContextNode extends YukonTransformation
{

    /**
     * Constructor for RemoveCalculationContextNode.
     */
    public RemoveCalculationContextNode()
    {
        // Runs in pass 44 on nodes of type 1152 only.
        mName = "Remove Calculation Context tNode For Yukon Multiple Hierarchies After Applied.";
        int[] passIds = { 44};
        mPassNumbers = passIds;
        int[] types = { OLAPNodeTypeEnum.TNODE_YUKON_CALC_CONTEXT};
        mTypes = types;
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {
        XQETrace myTrace = env.getTrace();

        // Traced
        traceNodeCondition( true,    // gets the pass here
                      "All hierarchy relationship compensations have been applied from this node.",
                      myTrace);

        // No precondition applies; every matching node is rewritten.
        return true;
    }


    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment env)
    {
        IXQENodeFactory nodeFactory = env.getNodeFactory();

        // Child 0 holds the calculation context, child 1 holds the set it applies to.
        IXQEQueryNode calcContextNode = node.getChild( 0);

        // Get rid of extra root in the calc-Context node
        if( calcContextNode.getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN
            && calcContextNode.getChild( 0).getType() == OLAPNodeTypeEnum.MDX_SET
            && calcContextNode.getChild( 0).getNumberChildren() == 1
            && calcContextNode.getChild( 0).getChild( 0).getType() == OLAPNodeTypeEnum.MDX_CURRENTMEMBER
            )
        {
            AbstractMDXMember rootAbstractMDXMember = (AbstractMDXMember) calcContextNode.getChild( 0).getChild( 0);
            MDXHierInfo setHierInfo = ((AbstractMDXSet) node.getChild(1)).getHierarchyInfo();
            // A lone member of type 1076 on the set's first projected hierarchy adds nothing, so
            // the context continues with the second child of the 1030 node.
            if( rootAbstractMDXMember.getHierarchy() == setHierInfo.getProjectedHierarchy( 0))
            {
                calcContextNode = calcContextNode.getChild( 1);
            }
        }

        // nodes of these types already carry the context themselves
        int[] modifiersOK = new int[]{OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION,
                                      OLAPNodeTypeEnum.MDX_TOPBOTTOM_FUNCTION,
                                      OLAPNodeTypeEnum.MDX_FILTER,
                                      OLAPNodeTypeEnum.MDX_ORDER,
                                    };
        // Any other context is combined with the set under a new 1128 node, so that the set is
        // kept once the wrapper is removed.
        if( !calcContextNode.isOfTypes( modifiersOK))
        {
            // insert a new parent node on calcContextNode
            IXQEQueryNode crossJoinNode = nodeFactory.createNode( OLAPNodeTypeEnum.MDX_EXISTS);
            // After the move the new node holds the context first and the set second.
            calcContextNode.insertParent( crossJoinNode);
            // move over the set on the right
            node.getChild( 1).move( crossJoinNode);
        }


        // Removes the children other than the first child.
        node.detachChildrenExceptFirst();

        // Promotes the first child of this node into this node's place in the query tree
        node.extract();

    }

}
