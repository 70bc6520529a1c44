/*
 * Runs in pass 21 on CogMDXGroup nodes that carry an adjustSet property. passesNodeCondition
 * accepts a node only while that property is non-null. apply takes the list of sets stored there
 * and clears the property, so a later visit of the same node fails the condition. It then makes
 * sure the group's set expression is an MDXSet and appends to it one zero-length Head of each
 * stored set.
 */
package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;

/**
 * {@code MakeNestedGroupsAncestorContextDependent}
 * works on a grouped MDX node that carries an "adjustSet" property
 * holding the sets it has to be correlated with.
 *
 * The group's set expression is wrapped in an {@code MDXSet} (if it is not
 * one already) and a head(set, 0) expression is appended to it for each
 * of the correlation sets.
 */
public final class MakeNestedGroupsAncestorContextDependent
    extends Transformation
{

    public MakeNestedGroupsAncestorContextDependent()
    {
        mName = "Make Nested Groups Context Dependent from Ancestor" +
                " Nested Groups.";
        mPassNumbers = new int[] {21};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    @Override
    public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv)
    {
        IXQENodeFactory factory = inEnv.getNodeFactory();

        // The property must hold an ArrayList of AbstractMDXSet; any other non-null value passes
        // the condition but fails this cast.
        ArrayList<AbstractMDXSet> leafesOfCorrelation = (ArrayList<AbstractMDXSet>)inNode.getPropertyValue("adjustSet");
        // Clearing the property before the rewrite ensures the node does not pass the condition
        // again in this pass.
        inNode.setPropertyValue("adjustSet", null);

        MDXSet cogMDXNestSet;
        AbstractMDXSet setExpression = (AbstractMDXSet) inNode.getChild(0);
        if(setExpression.getType() == OLAPNodeTypeEnum.MDX_SET)
        {
            cogMDXNestSet = (MDXSet) setExpression;
            // An MDXSet that directly under the group holds only a calculated member reference is
            // swapped in the group for an empty set built by MDXBuilder.
            if(cogMDXNestSet.getNumberChildren() == 1 &&
               cogMDXNestSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE &&
               cogMDXNestSet.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP)
            {
                CogMDXGroup parent = (CogMDXGroup) cogMDXNestSet.getParent();
                AbstractMDXSet emptySet = MDXBuilder.buildEmptySet(factory, parent);
                parent.exchangeChildNode(cogMDXNestSet, emptySet, false);
            }
        }
        else
        {
            cogMDXNestSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
            // The exchange comes first so that setExpression leaves the group before it is added
            // as the only child of the new set.
            setExpression.getParent().exchangeChildNode(
                setExpression, cogMDXNestSet, false);
            cogMDXNestSet.addChild(setExpression);
        }

        // An empty list adds nothing; otherwise one Head is appended per set, in list order.
        for(int i = 0; i < leafesOfCorrelation.size(); i++)
        {
            // In MDX, Head with a count of 0 returns an empty set, so each appended item
            // references its correlation set without adding members.
            MDXHeadTailFunction head = MDXBuilder.buildMDXHeadExpr(
                factory,
                leafesOfCorrelation.get(i),
                MDXBuilder.buildMDXNumericConstant(factory, 0));
            cogMDXNestSet.addChild(head);
        }
    }

    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode inNode,
            PlanningEnvironment inEnv)
    {
        XQETrace trace = inEnv.getTrace();

        Object correlationRequired = inNode.getPropertyValue("adjustSet");
        // Any non-null value counts, including an empty list.
        if(correlationRequired != null)
        {
            traceNodeCondition(
                true,
                "Correlation is required.",
                trace);
            return true;
        }
        traceNodeCondition(
            false,
            "Correlation is not required.",
            trace);
        return false;
    }
}
