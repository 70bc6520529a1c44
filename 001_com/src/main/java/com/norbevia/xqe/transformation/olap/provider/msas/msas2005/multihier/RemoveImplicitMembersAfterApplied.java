package com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

/**
 * When multiple hierarchey rule has ben successfully applied then, there is no need to carry the context related to that
 * multiple hierarchy compensation.
 */
public final class RemoveImplicitMembersAfterApplied extends YukonTransformation
{

    /**
     * Constructor for RemoveImplicitMembersAfterApplied.
     */
    public RemoveImplicitMembersAfterApplied()
    {
        // Runs in pass 44 on nodes of type 1142, the same pass and type as the slicer MDF cleanup.
        mName = "Remove Implicit Members tNode For Yukon Multiple Hierarchies After Applied.";
        int[] passIds = { 44};
        mPassNumbers = passIds;
        int[] types = { OLAPNodeTypeEnum.TNODE_YUKON_IMPLICIT_MEMBERS};
        mTypes = types;
    }


    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       PlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();

        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY);

        // all the nodes have to be transformed previously.
        int[] typesToCheck = new int[]{ OLAPNodeTypeEnum.MDX_TUPLE,
                                        OLAPNodeTypeEnum.MDX_SUMMARY_FUNCTION,
                                        OLAPNodeTypeEnum.MDX_RANK,
                                        OLAPNodeTypeEnum.MDX_COUNT};

        // Every node of these types in the whole query must report its compensation as applied
        // before the implicit members can be dropped; an empty result passes.
        IXQEQueryNode[] nodes = mdxQuery.getDescendantsOfTypes( typesToCheck, false);
        for( int i = 0; i < nodes.length; i++)
        {
            if( !((AbstractMDXNode)nodes[ i]).getYukonHierarchyRelationshipsApplied())
            {
                traceNodeCondition( false,
                                    "Hierarchy relationship compensations have not been applied to at least one node.",
                                    trace);
                return false;
            }
        }

        // Traced
        traceNodeCondition( true,    // gets the pass here
                            "All hierarchy relationship compensations have been applied.",
                            trace);
        return true;
    }


    @Override
    public void apply(IXQEQueryNode node,
                      PlanningEnvironment env)
    {
        // compensation done. Won't ever have to do another.
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType( OLAPNodeTypeEnum.MDX_QUERY);
        // SIDE EFFECT: the flag is on and it should be for now on
        mdxQuery.setYukonHierarchyRelationshipCompensationApplied();
        // The query flag is set before detaching, while the node can still reach its query
        // ancestor.
        mdxQuery.detachChild( node);

    }

}
