/*
 * Rejects or warns about a grouping on an edge when sibling edge paths order hierarchies
 * differently. The engine runs it in pass 35 on each CogMDX group. passesNodeCondition admits only
 * groups that carry the different-hierarchy-order flag and do not yet have the applied property,
 * which apply sets before anything else. apply throws a runtime error when the group's set depends
 * on the context of any hierarchy projected on its edge, unless the group is a current-member
 * group whose nested group holds just a nested-level calculated member reference. Otherwise it
 * posts one warning for the flagged path and switches the flag on that path's groups to the warned
 * value. collectedgePathNodes and buildDaitemList supply the flagged groups and the data item text
 * for both messages.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class DetectUnsupportedGroupsWithDiffHierOrderOnSiblingPaths extends Transformation
{
    /**
     * Property key that apply stores on the node. Its presence alone, not its value, makes
     * passesNodeCondition reject the node, so each group is processed at most once.
     */
    protected static final String TRANSFORMATION_APPLIED = "DetectUnsupportedGroupsWithDiffHierOrderOnSiblingPathsApplied";

    public DetectUnsupportedGroupsWithDiffHierOrderOnSiblingPaths()
    {
        mName = "Detect unsupported case of different hierarchy order on sibling edge paths with context dependent expression.";
        mPassNumbers = new int[] {35};        
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        // This is set first, so even when apply throws below, the node is already marked and is
        // not offered again.
        node.setPropertyValue(TRANSFORMATION_APPLIED, Boolean.TRUE);
        CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        MDXEdge mdxEdge = (MDXEdge) cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Child 0 is the group's set. Child 1, when present, is taken below as the nested group.
        AbstractMDXSet groupSet = (AbstractMDXSet) cogMDXGroup.getChild(0);
        // Stays true unless the nested-level shape below is found. True means the context check
        // and the warning both run.
        boolean isNotNestedLevelCalculation = true;
        
        if (BuildXOLAPEdgeMappingUtilities.isCurrentMemberSet(groupSet)
                && cogMDXGroup.getNumberChildren() > 1)
        {
            CogMDXGroup nestedMDXGroup = (CogMDXGroup) cogMDXGroup.getChild(1);
            AbstractMDXSet nestedSet = (AbstractMDXSet) nestedMDXGroup.getChild(0);
            // This is false only when the nested group's set is a plain MDX set with no more than
            // one child, that child is a calculated member reference, and the reference is flagged
            // as a nested-level calculation. Any other shape keeps the checks enabled.
            isNotNestedLevelCalculation = nestedSet.getType() != OLAPNodeTypeEnum.MDX_SET 
                                          || nestedSet.getNumberChildren() > 1 
                                          || nestedSet.getChild(0).getType() != OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE
                                          || !((MDXCalculatedMemberReference)nestedSet.getChild(0)).isNestedLevelCalcRef();
        }

        if( isNotNestedLevelCalculation )
        {
            MDXHierInfo edgeHierInfo = mdxEdge.getHierarchyInfo();
            // Only hierarchies projected on the enclosing edge are tested. The first one the set
            // depends on ends the method with the error.
            for( IHierarchy hierarchy : edgeHierInfo.getProjectedHierarchies() )
            {
                if (groupSet.isContextDependent(hierarchy))
                {
                    // Stays empty when the group has no first data item or that item's name is
                    // null or empty, so the message still gets a value for this argument.
                    String contextDependentDataItemName = ""; //$NON-NLS-1$
                    if ((cogMDXGroup.getFirstRSAPIDataItem() != null)
                        && (cogMDXGroup.getFirstRSAPIDataItem().getName() != null)
                        && (!cogMDXGroup.getFirstRSAPIDataItem().getName().isEmpty()))
                    {
                        contextDependentDataItemName = cogMDXGroup.getFirstRSAPIDataItem().getName();
                    }
                    List<IXQEQueryNode> edgePathNodes = collectedgePathNodes(cogMDXGroup);
                    StringBuffer daitemList = buildDaitemList(edgePathNodes);
                    
                    XQEMessage message = new XQEMessage(XQEMessageKeys.PLN_UnsupportedGroupsWithDiffHierOrderOnSiblingPaths, daitemList.toString(), contextDependentDataItemName, hierarchy.getName(), edgePathNodes);
                    // The exception carries the path text, the dependent item's name, the
                    // hierarchy name and the path nodes themselves.
                    throw new XQERuntimeException (message);                    
                }
            }
            
            //Generate warning
            if (!cogMDXGroup.warnedAboutDiffHierOrderOnSiblingPath())
            {
                // Only the first nested group in order is checked. Outer groups whose first nested
                // group is also flagged add no warning of their own, so the warning comes from the
                // group whose first nested group is absent or unflagged.
                CogMDXGroup firstNestedGroup = (CogMDXGroup)cogMDXGroup.getFirstDescendantOfTypeOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, false);
                if (firstNestedGroup == null || !firstNestedGroup.hasDiffHierOrderOnSiblingPath())
                {
                    List<IXQEQueryNode> edgePathNodes = collectedgePathNodes(cogMDXGroup);
                    StringBuffer daitemList = buildDaitemList(edgePathNodes);
                    // Severity 1 with the internal planning statistics type. The message is
                    // appended to the response folder and planning goes on without an exception.
                    int severity = 1;
                    XQEMessage message = new XQEMessage(XQEMessageKeys.WRN_GroupsWithDiffHierOrderOnSiblingPaths, daitemList.toString(), edgePathNodes);
                    planningEnv.getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage(severity, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, message));
                                   
                    for(IXQEQueryNode node2: edgePathNodes)
                    {
                        // Each path group that reports the flag is given the warned value of that
                        // flag.
                        if (((CogMDXGroup)node2).hasDiffHierOrderOnSiblingPath())
                        {
                            ((CogMDXGroup)node2).setHasDiffHierOrderOnSiblingPath(CogMDXGroup.HAS_DIFF_HIER_ORDER_ON_SIBLING_PATH_WRN);
                        }
                    }
                }
            }
        }
    }
       
    /**
     * Builds the bracketed, comma-separated data item names of the given groups; for example,
     * groups named Sales and Region, in that order, give [Sales],[Region]. Groups without a
     * non-empty first data item name add nothing. The comma is left off only after the list's last
     * node, compared by identity.
     */
    private StringBuffer buildDaitemList(List<IXQEQueryNode> edgePathNodes)
    {
        StringBuffer daitemList = new StringBuffer();
        CogMDXGroup currGroup;
        for(IXQEQueryNode groupNode : edgePathNodes)
        {
            currGroup = ((CogMDXGroup)groupNode);
            if ((currGroup.getFirstRSAPIDataItem() != null)
                && (currGroup.getFirstRSAPIDataItem().getName() != null)
                && (!currGroup.getFirstRSAPIDataItem().getName().isEmpty()))
            {
                daitemList.append("[");
                daitemList.append(currGroup.getFirstRSAPIDataItem().getName());
                daitemList.append("]");
                if (groupNode != edgePathNodes.get(edgePathNodes.size() - 1))
                {
                    daitemList.append(",");
                }
            }
        }
        return daitemList;
    }
    
    /**
     * Returns the flagged CogMDX groups on this group's edge path: flagged ancestors in the order
     * getAncestorsOfCategory gives them, then flagged descendants in the order of the ordered
     * lookup. Unflagged groups are left out, so the list may be empty.
     */
    private List<IXQEQueryNode> collectedgePathNodes(CogMDXGroup cogMDXGroup)
    {
        //add all ancestor edge path elements if they has diffentHierarchyOrder grouping
        IXQEQueryNode[] ancestors = cogMDXGroup.getAncestorsOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        List<IXQEQueryNode> edgePathNodes = new ArrayList<IXQEQueryNode>();
        for(IXQEQueryNode node:ancestors)
        {
            if (((CogMDXGroup)node).hasDiffHierOrderOnSiblingPath())
            {
                edgePathNodes.add(node);
            }
        }
        
        // add all descendant edge path elements if they has diffentHierarchyOrder grouping
        List<IXQEQueryNode> descendants = cogMDXGroup.getDescendantsOfCategoryOrdered(OLAPNodeTypeEnum.COGMDX_GROUP, true);
        for(IXQEQueryNode node: descendants)
        {
            if (((CogMDXGroup)node).hasDiffHierOrderOnSiblingPath())
            {
                edgePathNodes.add(node);
            }
        }
        return edgePathNodes;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment planningEnv)
    {
        XQETrace trace = planningEnv.getTrace();
        // Any value under the key counts as already applied.
        if (node.getPropertyValue(TRANSFORMATION_APPLIED) != null)
        {
            traceNodeCondition(false, "The transformation was applied already.", trace);
            return false;
        }
        
        CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        // Groups without the flag never reach apply, so apply only sees groups on a path with
        // differing hierarchy order.
        if (cogMDXGroup.hasDiffHierOrderOnSiblingPath())
        {
            traceNodeCondition(true, "The transformation was not applied yet.", trace);
            return true;
        }

        traceNodeCondition(false, "The transformation is not applicable.", trace);
        return false;
    }
}
