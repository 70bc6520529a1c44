package com.norbevia.xqe.transformation.olap.decoration;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.OLAPHierarchyDecoration;
import com.norbevia.xqe.ast.olap.AbstractMDXMember;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.multihier.ReplaceRootMemberWithCalculatedMember;
import com.norbevia.xqe.transformation.olap.util.MiscellaneousUtilities;

import java.util.List;

/**
 * This transformation adds the single explicit member projected by the
 * target set to its OLAPHierarchyDecoration node. As well this
 * transformation will also update the following properties:
 * <code>edgeOrdinal, tupleOrdinal, levels, nonEmpty</code> of the target
 * OLAPHierarchyDecoration node.
 * 
 */
public class AddExplicitMemberToHierDeco extends Transformation
{
    /**
     * Constructor. Defines the passes and node types for which this
     * transformation should be applied.
     */
    public AddExplicitMemberToHierDeco()
    {
        mName = "Add explicit member name to "
                + "OLAPHierarchyDecoration node.";

        mPassNumbers = new int[] { 13 };
        mTypes = new int[] { 
                OLAPNodeTypeEnum.COGMDX_NEST,
                OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    /**
     * Apply the transformation to the target node.
     * 
     * @param node
     *            The node to apply the transformation to.
     * @param environment
     *            The planning environment.
     */
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Extract the explicit member name and set it to the decoration
        AbstractMDXSet targetSet = (AbstractMDXSet) node;

        // The node condition ran the same lookup with the same types and required a non-null
        // member, so baseMember is not null here.
        int[] nodeTypes = { OLAPNodeTypeEnum.MDX_BASE_MEMBER };

        AbstractMDXMember baseMember = 
            MiscellaneousUtilities.doesTargetSetProjASingleMemberOfTypes(
                    targetSet, nodeTypes);

        // Extract the level info for all hierarchies from the base member
        MDXLevelInfo setLevelInfo = baseMember.getLevelInfo();

        // Extract the hierarchy of the target base member node
        IHierarchy hierarchy = baseMember.getHierarchy();

        List<ILevel> levels = 
            setLevelInfo.getProjectedLevels(hierarchy);

        // Get the associated levels, the hierarchy index, the edge ordinal
        MDXQuery mdQuerySpec = 
            (MDXQuery) node.getAncestorOfType(
                    OLAPNodeTypeEnum.MDX_QUERY);
        MDXEdge mdEdge = 
            (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        int edgeOrdinal = mdQuerySpec.getEdgeOrdinal(mdEdge);
        MDXHierInfo edgeHierInfo = mdEdge.getHierarchyInfo();
        // The tuple ordinal is this hierarchy's position among the edge's projected hierarchies,
        // for example 1 when it is the second hierarchy on the edge.
        int tupleOrdinal = 
            edgeHierInfo.getProjectedHierarchyIndex(hierarchy);

        OLAPHierarchyDecoration decoNode = 
            targetSet.getOLAPHierarchyDecorationProperty();

        // Add explicit member name
        decoNode.addExplicitMember(baseMember);
        decoNode.setEdgeOrdinal(edgeOrdinal);
        decoNode.setTupleOrdinal(tupleOrdinal);
        decoNode.addLevelsProperty(levels);
        decoNode.setNonEmptyProperty(mdEdge.getMDXNonEmptyProperty());
    }

    /**
     * Check the node condition required for this transformation:
     * <ul>
     * <li>The target node is projected on an edge of the MDXQuery node.</li>
     * <li>The target node has a hierarchy decoration defined.</li>
     * <li>The target decoration is OLAPHierarchyDecoration.</li>
     * <li>The target decoration's explicit members are not set.</li>
     * <li>The first projected hierarchy is not in the 
     * measure dimension.</li>
     * <li>The target node projects a single explicit member.</li>
     * <li>The target BaseMember node does not need 'Yukon Root 
     * Member Replacement'.</li>
     * </ul>
     * 
     * @param node
     *            The node to check the conditions for.
     * @param environment
     *            The planning environment.
     * @return <code>true</code> if the node and global conditions are
     *         satisified; <code>false</code> otherwise.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Get the messages trace
        XQETrace trace = environment.getTrace();

        // Node Condition - The target node is projected on an edge of
        // the MDXQuery node.
        MDXEdge edge = 
            (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (edge == null || !edge.isProjectedDescendant((AbstractMDXNode) node))
        {
            traceNodeCondition(false, "The node is not projected on an edge.", 
                    trace);

            return false;
        }

        AbstractMDXSet targetSet = (AbstractMDXSet) node;

        // Node Condition - The target node has a hierarchy decoration
        // defined.
        OLAPHierarchyDecoration deco = 
            targetSet.getOLAPHierarchyDecorationProperty();
        if (deco == null)
        {
            traceNodeCondition(false, "The node does not"
                    + " have a hierarchy decoration defined.", trace);

            return false;
        }
        
        // Node Condition - The target decoration is OLAPHierarchyDecoration.
        if (deco.getType() != LocalProcessingNodeTypeEnum.OLAP_DECORATION_HIERARCHY)
        {
            traceNodeCondition(false, "The target decoration is not a "
                    + "OLAPHierarchyDecoration node.", trace);

            return false;
        }
        
        // Node Condition - The target decoration's explicit members are not set.
        if (!deco.getExplicitMembers().isEmpty())
        {
            traceNodeCondition(false, "The target decoration's"
                    + " explicit members are set yet.", trace);

            return false;            
        }
        
        // Node Condition - The first projected hierarchy is not in the 
        // measure dimension.
        IHierarchy hierarchy = 
            targetSet.getHierarchyInfo().getProjectedHierarchy(0);
        // Only the first projected hierarchy is checked, so a set whose measures hierarchy is not
        // first is not excluded here.
        if (hierarchy.getDimension().isMeasuresDimension())
        {
            traceNodeCondition(false, "This tranformation " 
                    + "is not applicable to the measure dimension.", trace);
            
            return false;
        }

        // Node Condition - The target node projects a single explicit member.
        int[] nodeTypes = { OLAPNodeTypeEnum.MDX_BASE_MEMBER };
        AbstractMDXMember baseMember = 
            MiscellaneousUtilities.doesTargetSetProjASingleMemberOfTypes(
                    targetSet, nodeTypes);
        boolean targetSetProjASingleMember = baseMember != null;

        if (!targetSetProjASingleMember)
        {
            traceNodeCondition(false, "The target node does not project "
                    + "a single explicit member.", trace);

            return false;
        }

        // Node Condition - The target BaseMember node does not 
        // need 'Yukon Root Member Replacement'.
        if (ReplaceRootMemberWithCalculatedMember
                .nodeCondition(baseMember, null))
        {
            traceNodeCondition(false, "The target BaseMember node needs "
                    + "'Yukon Root Member Replacement'.", trace);

            return false;
        }

        traceNodeCondition(true, "The node is a base or default member " 
                + "generated in report mode that requires decoration.", trace);

        return true;
    }
}
