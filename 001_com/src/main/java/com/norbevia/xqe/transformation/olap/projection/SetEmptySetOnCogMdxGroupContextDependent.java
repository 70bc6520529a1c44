package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

/**
 * <p>Name: SetEmptySetOnCogMdxGroupContextDependent </p>
 * <p>Description: <p>This transformation replaces the first operand of a nested
 * CogMDXGroup with an EmptySet when the group does not need to return any members.
 * <p><b>Preconditions:</b>
 * <ul>
 * <li>The transformation has not already been applied to the target.</li>
 * <li>The first operand of the target CogMDXGroup is not already an EmptySet.</li>
 * <li>The target CogMDXGroup node is a projected descendant of an empty CogMDXGroup node, or it
 * suppresses when there are no nested details and its second operand is empty.</li>
 * <li>The target CogMDXGroup does not nest a CogMDXNest node.</li>
 * <li>The target node does not have a descendant set alias definition.</li>
 * </ul></p>
 */
public final class SetEmptySetOnCogMdxGroupContextDependent extends Transformation
{
    private static final String PROP_APPLY      = "SetEmptySetOnCogMdxGroupContextDependent";
    private static final String PROP_APPLY_VALUE = "applied";

    public SetEmptySetOnCogMdxGroupContextDependent()
    {
        mName = "Set Emptyset for Nested CogMDXGroup.";
        // Runs in two passes, so a group that only becomes empty-eligible after other rewrites is
        // still caught; the property keeps it from being applied twice.
        mPassNumbers = new int[] { 33,39 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    /**
     * Replaces the first operand of the target group with an EmptySet and marks the target as processed.
     */
    @Override
    public void apply(IXQEQueryNode aTarget, PlanningEnvironment aQueryEnv)
    {
        CogMDXGroup thisGrp = (CogMDXGroup) aTarget;
        IXQENodeFactory factory = aQueryEnv.getNodeFactory();

        AbstractMDXSet groupSet = (AbstractMDXSet) thisGrp.getChild(0);
        // Build EmptySet MDXSetExpr
        AbstractMDXSet emptySet = MDXBuilder.buildEmptySet(factory, groupSet);
 
        // The empty set is built from groupSet before the exchange, so it can carry that operand's
        // information.
        thisGrp.exchangeChildNode(groupSet, emptySet,false);
        thisGrp.setPropertyValue(PROP_APPLY, PROP_APPLY_VALUE); // Mark as applied

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode aTarget, PlanningEnvironment aQueryEnv)
    {
        XQETrace trace = aQueryEnv.getTrace();
        
        if (aTarget.getPropertyValue(PROP_APPLY) != null)
        {
            traceNodeCondition(false, "The correlation already done or not required.", trace);
            return false;
        }
        CogMDXGroup thisGrp = (CogMDXGroup)aTarget;
        AbstractMDXSet groupSet = (AbstractMDXSet) aTarget.getChild(0);
        

        int type = groupSet.getType();

        // If this is EmptySet exit
        if (type == OLAPNodeTypeEnum.COGMDX_EMPTYSET)
        {
            traceQueryCondition(false, "The node is already defined as EmptySet.", trace);
            return false;
        }

        boolean passCheck = false;
        IXQEQueryNode[] parentGrp = aTarget.getAncestorsOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        int i = 0;
        for (i = 0; i < parentGrp.length; i++)
        {
            CogMDXGroup grp = (CogMDXGroup) parentGrp[i];
            
            // Only an empty ancestor that projects this group makes it empty; an empty ancestor
            // that does not project it has no effect.
            if (grp.isProjectedDescendant(thisGrp))
            {
                if (grp.isEmpty())
                {
                    passCheck = true;
                    break;
                }
            }
        }
        if (!passCheck)
        {
            // Without an empty ancestor, a group that suppresses when it has no nested details and
            // has an empty second operand also returns nothing.
            if (thisGrp.getSuppressWhenNoNestedDetails() && thisGrp.getNumberChildren() == 2)
            {
                passCheck = ((AbstractMDXSet) thisGrp.getChild(1)).isEmpty();
            }
        }

        if (!passCheck)
        {
            traceNodeCondition(false, "This CogMDXGroup does not need to be empty.", trace);
            return false;
        }
        
        // A nested CogMDXNest would be thrown away with the first operand, so the group is left
        // alone until it holds none.
        IXQEQueryNode descendantNests[] = thisGrp.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_NEST, false);
        if (descendantNests.length > 0)
        {
            traceNodeCondition(false, "This CogMDXGroup is still nesting at least one CogMDXNest node.", trace);
            return false;
        }
        
        // Replacing the operand would remove a set alias definition that other nodes may refer to.
        IXQEQueryNode singleSets[] = aTarget.getDescendantsOfType(OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION, false);
        if (singleSets.length > 0)
        {   
            traceNodeCondition(false, "The target node has a descendant which is a set alias definition.", trace);
            return false;
        }
        traceNodeCondition(true, "This CogMDXGroup needs to be empty.", trace);
        return true;
    }

}
