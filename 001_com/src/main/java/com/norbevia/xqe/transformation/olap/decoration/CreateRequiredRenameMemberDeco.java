package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.RenameMember;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/*
 * Apply this transformation when a projected CMRef has the v5Caption or v5Name property defined
 * and was created from a V5 member function or for an alternate measure.
 * The created decoration renames the calculated member.
  */
public class CreateRequiredRenameMemberDeco extends Transformation
{
    public CreateRequiredRenameMemberDeco()
    {
        this.mName = "Create decoration to rename projected MDX CM by V5 Caption.";
        this.mPassNumbers = new int[] { 41 };
        // Runs in pass 41 on calculated member references.
        this.mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE };
    }

    /**
     * @param node
     *            the node for which the transformation will be applied(CMReference).
     * @param queryPlan
     *            the QTE worker / query planner
     */
    public void apply(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)node;
        MDXCalculatedMemberDefinition cmDef =cmRef.getDefinition();        
        String v5Caption = (String)cmDef.getPropertyValue("v5Caption"); //$NON-NLS-1$
        String v5Name = (String)cmDef.getPropertyValue("v5Name"); //$NON-NLS-1$
        
        // The v5 properties are removed from the definition after being read, so
        // passesNodeCondition rejects the same definition on any later visit and only one rename
        // decoration is created.
        cmDef.removeProperty("v5Caption"); //$NON-NLS-1$
        cmDef.removeProperty("v5Name");  //$NON-NLS-1$        
        
        IXQENodeFactory nodeFactory = queryPlan.getNodeFactory();
        RenameMember renameDeco = (RenameMember)nodeFactory.createNode(LocalProcessingNodeTypeEnum.V5_POSITION_ROW);
        
        // Prefers the hierarchy the member originally came from, so the tuple ordinal points at
        // the position of that hierarchy on the edge.
        IHierarchy hierarchy = (IHierarchy)cmRef.getPropertyValue("originalHierarchy"); //$NON-NLS-1$
        if (hierarchy == null)
        {
            hierarchy = cmDef.getHierarchy();
        }
        MDXQuery mdQuerySpec = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge mdEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        int edgeOrdinal = mdQuerySpec.getEdgeOrdinal(mdEdge);
        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo();
        int tupleOrdinal = edgeHierInfo.getProjectedHierarchyIndex(hierarchy);

        renameDeco.addExplicitMember(cmRef);                
        renameDeco.setV5NameProperty(v5Name);
        renameDeco.setV5CaptionProperty(v5Caption);
        renameDeco.setEdgeOrdinal(edgeOrdinal);
        renameDeco.setTupleOrdinal(tupleOrdinal);
     
        //need to insert renameDeco at the top if there are other decoration
        IXQEQueryNode lastFound = mdQuerySpec;
        // Climbs past every decoration already stacked above the query and inserts the rename
        // above the topmost one, so the rename applies last to the result.
        IXQEQueryNode currentNode = mdQuerySpec.getParent();
        while (currentNode != null && currentNode.isOfCategory(LocalProcessingNodeTypeEnum.OLAP_DECORATION_EDGE))
        {
            lastFound = currentNode;
            currentNode = currentNode.getParent();
        }
        lastFound.insertParent(renameDeco);
    }

    /**
     * @param node
     *            the node to test
     * @param queryPlan
     *            the QTE environment
     * @return true if this transformation can be applied(create RenameMember decoration)
     */
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment queryPlan)
    {
        XQETrace trace = queryPlan.getTrace();

        MDXEdge edge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (edge == null || !edge.isProjectedDescendant((MDXCalculatedMemberReference)node))
        {
            traceNodeCondition(false, "The node is not projected on an edge.", trace);
            return false;
        }

        MDXCalculatedMemberReference cmRef = (MDXCalculatedMemberReference)node;

        //if there is no v5Name or v5Caption, no renaming is necessary
        if (cmRef.getDefinition().getPropertyValue("v5Caption") == null &&  //$NON-NLS-1$
            cmRef.getDefinition().getPropertyValue("v5Name") == null )   //$NON-NLS-1$
        {
            traceNodeCondition(false, "The node does not have a v5 caption or v5 name to be renamed to.", trace);
            return false;
        }
        
        // only for V5 member and alternate measure
        if (!cmRef.isV5CalculatedMember() && !cmRef.isAlternateMeasureRef())
        {
            traceNodeCondition(false, "The node was not created from a V5 Member function or for an alternate measure, meaning no renaming is required.", trace);
            return false;
        }

        traceNodeCondition(true, "We need to rename the projected calculated members.", trace);
        return true;
    }
    
}
