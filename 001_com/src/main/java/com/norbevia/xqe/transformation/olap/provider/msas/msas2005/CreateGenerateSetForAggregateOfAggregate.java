/*
 * Registers a pass 46 transformation for edge and calculated member definition nodes whose
 * condition check rejects every node it is asked about, so its empty apply body has no path by
 * which it changes the tree.
 */
package com.norbevia.xqe.transformation.olap.provider.msas.msas2005;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;

/**
 * Disabled transformation: its node condition never passes and apply does
 * nothing.
 */
public final class CreateGenerateSetForAggregateOfAggregate extends YukonTransformation
{
    /**
     * Constructor.
     */
    public CreateGenerateSetForAggregateOfAggregate()
    {
        mName = "Add Multiple Hierarchy Implicit Member To Context.";
        // Pass 46 is shared with RemoveImplicitDefaultMemberFromDimensionLineSet and
        // RenameYukonProperties in this package.
        mPassNumbers = new int []
                {
                    46
                };
        // Both node types are listed, so the condition is consulted for edges and for calculated
        // member definitions.
        mTypes = new int []
                {
                    OLAPNodeTypeEnum.MDX_EDGE,
                    OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION
                };
    }

    /**
     * @see IXQETransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public void apply(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
    }

    /**
     * @see IXQETransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode targetNode,
        PlanningEnvironment environment)
    {
        // The unconditional false leaves nothing to trace.
        return false;
    }
}
