/*
 * For the provider types listed, wraps members, children, siblings, descendants and range-set
 * nodes in an AddCalculatedMembers node during pass 46. passesQueryCondition allows the rewrite
 * only when the enclosing MDX query asks to include calculated members. passesNodeCondition then
 * requires the base check, no earlier marker on the node, and exactly one projected hierarchy.
 * apply inserts the new parent and sets the marker.
 */
package com.norbevia.xqe.transformation.olap.provider.msas;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.ProviderTransformation;

/**
 * This class wraps a set expression which involves a single hierarchy in a MDXAddCalculatedMembers
 * function when the query asks to include calculated members.
 */
public final class ApplyIncludeCalculatedMembersQueryHint extends ProviderTransformation
{
    /**
     * apply stores this key on the node, and passesNodeCondition only tests it for non-null, so
     * the stored string value is never read here.
     */
    private static final String ADDCALCULATEDMEMBERS_APPLIED = "AddCalculatedMembersApplied";

    /**
     * Provider type codes handed to the ProviderTransformation constructor.
     */
    private static final String[] PROVIDER_TYPES = new String[] {
        "YK", 
        "M8", 
        "M12",
        "M14",
        "M16",
        "M17",
        "M19", 
        "XO", 
        "MAZ", 
        "X8",
        "XI", 
        "RO", 
        "X5" };

    public ApplyIncludeCalculatedMembersQueryHint()
    {
        super(PROVIDER_TYPES);
        mName = "Replace IncludeCalculatedMembers query hint by MDX AddCalculatedMembers function.";
        mPassNumbers  = new int [] { 46 };
        mTypes        = new int [] { OLAPNodeTypeEnum.MDX_MEMBERS,
                                     OLAPNodeTypeEnum.MDX_CHILDREN,
                                     OLAPNodeTypeEnum.MDX_SIBLINGS,
                                     OLAPNodeTypeEnum.MDX_DESCENDANTS,
                                     OLAPNodeTypeEnum.MDX_RANGE_SET};
    }

    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        IXQEQueryNode mdxAddCM = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ADDCALCULATEDMEMBERS);
        // The set keeps its place in the tree under the new parent. It still matches mTypes
        // afterwards, which is why the marker set next is needed to stop repeated wrapping.
        node.insertParent(mdxAddCM);
        // mark this node as processed by this transformation
        node.setPropertyValue(ADDCALCULATEDMEMBERS_APPLIED, "true");
    }

    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        // A node with no MDX query ancestor gives null here and fails the condition instead of
        // throwing.
        MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if(mdxQuery != null && mdxQuery.getIncludeCalculatedMembers())
        {
            traceQueryCondition(true, "The node needs to be wrapped.", trace);
            return true;
        }
        traceQueryCondition(false, "The node does not need to be wrapped.", trace);
        return false;
    }

    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnvironment)
    {
        XQETrace trace = planningEnvironment.getTrace();

        if (!super.passesNodeCondition(node, planningEnvironment))
        {
            return false;
        }

        // Apply this transformation once per node
        if (node.getPropertyValue(ADDCALCULATEDMEMBERS_APPLIED) != null)
        {
            traceNodeCondition(false, "The transformation has already been applied to this node.", trace);
            return false;
        }

        // only wrap sets that project a single hierarchy
        MDXHierInfo hierInfo = ((AbstractMDXSet)node).getHierarchyInfo();
        // Any count other than 1, including 0, rejects the node. For example, a set projecting two
        // hierarchies returns 2 and is left unwrapped.
        if(hierInfo.getNumProjectedHierarchies() != 1)
        {
            traceNodeCondition(false, "The set expression involves more than one hierarchy.", trace);
            return false;
        }

        traceNodeCondition(true, "The transformation needs to be applied to this node.", trace);
        return true;
    }
}
