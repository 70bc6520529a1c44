/*
 * Rewrites a non-detail group body value group inside an MDX edge so that its measure is evaluated
 * against a complete tuple whenever the query or a slicer uses hierarchies this edge does not
 * project. It can also insert a current member or default member context group beside that group.
 * passesQueryCondition and passesNodeCondition select the group. apply then reads the query's
 * referenced hierarchies, the edge and the slicers, reuses or builds a calculated member holding a
 * Value over the complete tuple, and fills that tuple with current member expressions. When the
 * node carries the typeOfCurrentContextGroup property, buildCurrentContextGroup places the new
 * group and returns the group that apply switches to detail projection.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXCompleteTuple;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.CogMDXSlicer;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXTuple;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.edgemapping.BuildXOLAPEdgeMappingUtilities;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Adds the complete tuple to each non-detail group body value when the query
 * references hierarchies not present on the edge, and builds a current or
 * default member context group when one is requested.
 */
public class AddCompleteTupleToNonDetailGroupBodyValue extends AbstractV5ToCogMDXTransformation
{
    /**
     * Property key set on processed groups; passesNodeCondition rejects any group that carries it,
     * so a group is rewritten at most once.
     */
    private final static String APPLIED = "CompleteTupleToNonDetailGroupBodyValue";

    /**
     * Registers the transformation for pass 5 on CogMDX group nodes.
     */
    public AddCompleteTupleToNonDetailGroupBodyValue()
    {
        mName = "Transform groupbody measures - non-detail groupBody data item referencing a value.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Marked before any rewriting, so passesNodeCondition rejects this group on any later
        // visit.
        node.setPropertyValue(APPLIED, Boolean.TRUE);
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        MDXQuery mdxQuery = (MDXQuery) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        // Hierarchies the query references on its edges; if any of them is absent from this edge's
        // list (which includes the slicer additions), the measure needs a complete tuple.
        Set<IHierarchy> hierarchies = mdxQuery.getReferencedHierarchiesOnEdges();
        boolean needCompleteTuple = false;
        MDXEdge mdxEdge = (MDXEdge) node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        // Working list of hierarchies that may each get a current member in the tuple: the edge's
        // projected hierarchies, extended below with slicer hierarchies not already present.
        List<IHierarchy> edgeHierarchies = new ArrayList<IHierarchy>();
        edgeHierarchies.addAll(mdxEdge.getHierarchyInfo().getProjectedHierarchies());
        IXQEQueryNode[] cogMDXSlicers = mdxQuery.getChildrenOfType(OLAPNodeTypeEnum.COGMDX_SLICER);
        for (IXQEQueryNode aCogMDXSlicer : cogMDXSlicers) {
            CogMDXSlicer cogMDXSlicer = (CogMDXSlicer) aCogMDXSlicer;
            if (cogMDXSlicer != null) {
                MDXHierInfo slicerMDXHierInfo = cogMDXSlicer.getHierarchyInfo();
                List<IHierarchy> slicerHierarchies = slicerMDXHierInfo.getProjectedHierarchies();
                for (IHierarchy hierarchy : slicerHierarchies) {
                    // A slicer hierarchy not on the edge is recorded, and on its own it requires
                    // the complete tuple; the contains check keeps duplicates out when two slicers
                    // project the same hierarchy.
                    if (!edgeHierarchies.contains(hierarchy)) {
                        edgeHierarchies.add(hierarchy);
                        needCompleteTuple = true;
                    }
                }
            }
        }
        // Example: the edge projects Time and Product, and the query also references Region on
        // another edge, so Region is missing here and the complete tuple is needed; the scan stops
        // at the first miss.
        for (IHierarchy hierarchy : hierarchies) {
            if (!edgeHierarchies.contains(hierarchy)) {
                needCompleteTuple = true;
                break;
            }
        }
        // The measure is the first child of the group's first child. Its first projected hierarchy
        // is also passed to the context group step even when no tuple is built.
        AbstractMDXNode groupBodyMeasure = (AbstractMDXNode) node.getChild(0).getChild(0);
        MDXHierInfo hierInfo = groupBodyMeasure.getHierarchyInfo();
        IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
        if (needCompleteTuple) {
            CogMDXCompleteTuple groupBodyMeasureTuple = (CogMDXCompleteTuple) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_COMPLETE_TUPLE);
            groupBodyMeasureTuple.setAvoidDimensionLine();
            MDXCalculatedMemberReference groupBodyMeasureCalc = null;
            MDXHierInfo groupBodyMeasureCalcTupleHierInfo = null;
            
            // A calculated member reference on the same hierarchy whose definition is a Value(tuple(...)) is reused;
            // otherwise a new calculated member wrapping the complete tuple is built.
            
            boolean needNewCalc = true;
            boolean edgeHasContextForCalcHierarchy = false;
            // For a calculated member reference, the definition is flagged as a non-detail group
            // body, and the hierarchy info of its first operand decides which current members are
            // still needed.
            if (groupBodyMeasure.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) groupBodyMeasure;
                MDXCalculatedMemberDefinition calcDef = calcRef.getDefinition();
                calcDef.setNonDetailGroupBody(true);
                groupBodyMeasureCalcTupleHierInfo = ((AbstractMDXNode) calcDef.getChild(0)).getHierarchyInfo();
                // Reuse case: the definition is on the measure's own hierarchy and is a Value
                // call, so its inner tuple is replaced by the new complete tuple and the existing
                // reference stays in place. The reference's context then decides whether a current
                // member on that hierarchy may be added.
                if (calcDef.getHierarchy().equals(hierarchy) && calcDef.getChild(0).getType() == OLAPNodeTypeEnum.MDX_VALUE) {
                    groupBodyMeasureCalc = (MDXCalculatedMemberReference) groupBodyMeasure;
                    IXQEQueryNode valueFunction = calcDef.getChild(0);
                    IXQEQueryNode tupleFunction = valueFunction.getChild(0);
                    valueFunction.exchangeChildNode(tupleFunction, groupBodyMeasureTuple, true);
                    needNewCalc = false;
                    edgeHasContextForCalcHierarchy = calcRef.getContextHierarchyInfo().projectsHierarchy(hierarchy);
                }
            } else {
                // groupBodyMeasure is not a calculated member reference, so use its own hierarchy info.
                groupBodyMeasureCalcTupleHierInfo = groupBodyMeasure.getHierarchyInfo();
            }
            // Otherwise a copy of the measure becomes the tuple's first member, and the tuple is
            // wrapped in a new Value. A new calculated member on the same hierarchy, built with
            // the "_CM" argument and the maximum solve order, then replaces the original measure
            // in the tree.
            if (needNewCalc) {
                if (groupBodyMeasure.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE) {
                    // The definition reached through the copied reference is flagged as well,
                    // because the copy is what sits inside the new tuple.
                    MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) nodeFactory.deepCopyNode(groupBodyMeasure);
                    groupBodyMeasureTuple.addChild(calcRef);
                    calcRef.getDefinition().setNonDetailGroupBody(true);
                } else {
                    groupBodyMeasureTuple.addChild(nodeFactory.deepCopyNode(groupBodyMeasure));
                }
                MDXValue groupBodyMeasureCalcValue = (MDXValue) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
                groupBodyMeasureCalcValue.addChild(groupBodyMeasureTuple);
                groupBodyMeasureCalc = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, hierarchy, "_CM", groupBodyMeasureCalcValue,
                        SolveOrderUtil.getMaxMDXSolveOrder());
                groupBodyMeasure.exchange(groupBodyMeasureCalc, false);
            }
            
            // Adds a current member for each edge or slicer hierarchy that the measure expression
            // does not project. The measure's own hierarchy is skipped unless the reused
            // reference's context projects it. Example: the list is [Time, Product], the measure
            // is on Product, and the operand projects neither, so only Time's current member is
            // added; both are added when edgeHasContextForCalcHierarchy is true.
            for (IHierarchy edgeHierarchy : edgeHierarchies) {
                if (!groupBodyMeasureCalcTupleHierInfo.projectsHierarchy(edgeHierarchy) && (!edgeHierarchy.equals(hierarchy) || edgeHasContextForCalcHierarchy)) {
                    groupBodyMeasureTuple.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, edgeHierarchy));
                }
            }
        }
        // Nearest enclosing group-category ancestor. buildCurrentContextGroup may swap it for a
        // group higher up, and whichever group is kept is switched to detail projection.
        CogMDXGroup ancestorGroup = (CogMDXGroup) node.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
        String contextGroupType = (String) node.getPropertyValue("typeOfCurrentContextGroup");
        if (contextGroupType != null) {
            ancestorGroup = buildCurrentContextGroup(node, nodeFactory, mdxQuery, hierarchy, ancestorGroup, contextGroupType);
        }
        ancestorGroup.setProjectDetailsOnly(); // set property to detail projection for any group we process, already existing or new
    }

    private CogMDXGroup buildCurrentContextGroup(IXQEQueryNode node, IXQENodeFactory nodeFactory, MDXQuery mdxQuery, IHierarchy hierarchy,
            CogMDXGroup ancestorGroup, String contextGroupType)
    {
        // The type must match the "before" or "beforeAndAfter" literal by reference, or an
        // internal error is raised. "beforeAndAfter" also requests a second copy of the context
        // group after the last non-detail group body value group.
        if (!(contextGroupType == "before" || contextGroupType == "beforeAndAfter" )) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "contextGroupType invalid, value=" + contextGroupType);
        }
        boolean needsGroupAfter = contextGroupType=="beforeAndAfter";
        
        MDXHierInfo ancestorHierInfo = ancestorGroup.getHierarchyInfo();
        // The governing group's first projected hierarchy decides below whether the new group
        // holds a current member (same hierarchy as the measure) or a default member.
        IHierarchy ancestorHier = ancestorHierInfo.getProjectedHierarchy(0);
        MDXSet gbmSet = null;
        IXQEQueryNode insertAfterNode = null;
        CogMDXGroup hierarchyNormalizationGroup = null;
        // A group with more than one child is treated as a hierarchy normalization group, and a
        // copy of it will host the new context group.
        if (node.getNumberChildren() > 1) {
            hierarchyNormalizationGroup = (CogMDXGroup) node;
        }
        // Finds the set that receives the new group. Under a group or report summary, it is the
        // governing group's second child when that child is a set. Under a set, it is the parent
        // set itself, and the new group goes before this node.
        switch (node.getParent().getType()) {
            case OLAPNodeTypeEnum.COGMDX_GROUP:
            case OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY:
                // walk up past hierarchy normalization groups to the group that owns them
                IXQEQueryNode ancestorParent = ancestorGroup.getParent();
                // Climbs while the governing group is a current member or default member hierarchy
                // normalization group. Each step with a non-set parent makes that group the
                // normalization group to copy and makes its parent the governing group; set
                // parents are only passed through.
                while ((ancestorParent.getType() == OLAPNodeTypeEnum.COGMDX_GROUP || ancestorParent.getType() == OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY || ancestorParent
                        .getType() == OLAPNodeTypeEnum.MDX_SET)
                        && ancestorGroup.getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                        && (BuildXOLAPEdgeMappingUtilities.isCurrentMemberHierNormalizationGroup(ancestorGroup) || BuildXOLAPEdgeMappingUtilities
                                .isDefaultMemberHierNormalizationGroup(ancestorGroup))) {
                    if (ancestorParent.getType() != OLAPNodeTypeEnum.MDX_SET) {
                        hierarchyNormalizationGroup = ancestorGroup;
                        ancestorGroup = (CogMDXGroup) ancestorParent;
                    }
                    ancestorParent = ancestorParent.getParent();
                }
                // If the second child is not a set, gbmSet stays null and a set is created below.
                if (ancestorGroup.getChild(1).getType() == OLAPNodeTypeEnum.MDX_SET) {
                    gbmSet = (MDXSet) ancestorGroup.getChild(1);
                }
                break;
            case OLAPNodeTypeEnum.MDX_SET:
                gbmSet = (MDXSet) node.getParent();
                insertAfterNode = node;
                break;
            default:
                throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Parent of edge group expected to be MDXSet of CogMDXGroup, type found="
                        + node.getParent().getNodeTypeName());
        }
        boolean isDetailGroup = true;
        IHierarchy nestedHierarchy = null;
        // With no set, the governing group's second child is wrapped in a new set so the context
        // group can sit beside it; in that case the group still counts as a detail group.
        if (gbmSet == null) { // add set for non detail groups
            MDXSet nestedSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
            ancestorGroup.getChild(1).insertParent(nestedSet);
            gbmSet = nestedSet;
        } else {
            // Any child that is not a non-detail group body value group marks the governing group
            // as not detail, and then RSAPI data items and the edge rowset are not copied onto the
            // new group.
            for (IXQEQueryNode childNode : gbmSet.getChildren()) {
                if (childNode.getType() != OLAPNodeTypeEnum.COGMDX_GROUP || !((CogMDXGroup) childNode).isNonDetailGroupBodyValue()) {
                    isDetailGroup = false;
                    if (nestedHierarchy == null) {
                        nestedHierarchy = ((AbstractMDXSet) childNode).getHierarchyInfo().getProjectedHierarchy(0);
                    }
                }
            }
        }
        CogMDXGroup cmGroup = (CogMDXGroup) nodeFactory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
        MDXSet groupSet = (MDXSet) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);
        // On the same hierarchy as the governing group, the context group holds the measure
        // hierarchy's current member; otherwise it holds the default member. On the measures
        // dimension, that default is wrapped as Value(tuple(default)) in a new calculated member
        // with solve order 0.
        if (ancestorHier.equals(hierarchy)) { // same hierarchy build current member
            groupSet.addChild(MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));
            cmGroup.setRefDataItemProperty("currentMember_");
        } else { // different hierarchy build default member
            AbstractMDXNode groupExpr = MDXBuilder.buildMDXDefaultMemberExpr(nodeFactory, hierarchy);
            if (hierarchy.getDimension().isMeasuresDimension()) {
                MDXValue valueFunction = (MDXValue) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_VALUE);
                MDXTuple tupleFunction = (MDXTuple) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_TUPLE);
                valueFunction.addChild(tupleFunction);
                tupleFunction.addChild(groupExpr);
                groupExpr = MDXBuilder.buildMDXCalculatedMemberReference(nodeFactory, mdxQuery, hierarchy, "_CM", valueFunction, 0);
            }
            groupSet.addChild(groupExpr);
            cmGroup.setRefDataItemProperty("defaultMember_");
        }
        cmGroup.addChild(groupSet);
        // With a normalization group, a deep copy of it is inserted instead of the bare context
        // group. If the copy is itself a non-detail group body value group, only its second child
        // is kept, under the context group. Otherwise the copy's first such descendant group is
        // swapped for the context group, and cmGroup then names the whole copy, so the later steps
        // act on the copy.
        if (hierarchyNormalizationGroup != null) {
            CogMDXGroup groupCopy = (CogMDXGroup) nodeFactory.deepCopyNode(hierarchyNormalizationGroup); // deep copy of original edge group
            if (groupCopy.isNonDetailGroupBodyValue()) {
                cmGroup.addChild(groupCopy.detachChild(1)); // move the copied group's second child under the new group
                groupCopy = cmGroup;
            } else {
                IXQEQueryNode[] groupsList = groupCopy.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false);
                for (IXQEQueryNode groupNode : groupsList) {
                    if (((CogMDXGroup) groupNode).isNonDetailGroupBodyValue()) {
                        groupNode.getParent().exchangeChildNode(groupNode, cmGroup, false);
                        break;
                    }
                }
                cmGroup = groupCopy;
            }
            gbmSet.addChildBeforeNode(groupCopy, insertAfterNode);
        } else {
            gbmSet.addChildBeforeNode(cmGroup, insertAfterNode);
        }
        // Only a detail governing group passes its RSAPI data item list and edge rowset to the
        // inserted group.
        if (isDetailGroup) {
            cmGroup.setRSAPIDataItemList(ancestorGroup.getRSAPIDataItemList());
            cmGroup.setRSAPIEdgeRowset(ancestorGroup.getRSAPIEdgeRowset());
        }
        // The second group is copied before cmGroup is marked, so the copy does not pick up the
        // non-detail flag or APPLIED added next.
        if (needsGroupAfter) {
            IXQEQueryNode secondCmGroup = nodeFactory.deepCopyNode(cmGroup); // deep copy of original default member or current member group
            cmGroup.setNonDetailGroupBodyValue(true);
            cmGroup.setPropertyValue(APPLIED, Boolean.TRUE);
            // find the last non-detail group in the set
            for (int j = gbmSet.getChildren().length - 1; j > -1; j--) {
                // Scans from the end. The group just inserted is now marked, so the scan finds at
                // least that group, and the second copy lands after the last non-detail group body
                // value group in the set.
                insertAfterNode = gbmSet.getChildren()[j];
                if (insertAfterNode.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP) && ((CogMDXGroup)insertAfterNode).isNonDetailGroupBodyValue()) {
                    break;
                }
            }
            if (insertAfterNode == null) { // empty set so add sub group to the end
                gbmSet.addChild(secondCmGroup);
            } else {
                gbmSet.addChildAfterNode(secondCmGroup, insertAfterNode);
            }
        }
        // Returns the governing group, possibly a higher one found by the climb, for apply to
        // switch to detail projection.
        return ancestorGroup;
    }

    /**
     * The transformation applies only to non-detail groupbody data values.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // Selects a group only if it is a non-detail group body value group, has no APPLIED mark,
        // and has no group body measure tuple descendants; AddGroupBodyMeasureTuples targets those
        // tuple nodes.
        XQETrace trace = environment.getTrace();
        boolean status = false;
        CogMDXGroup group = (CogMDXGroup) node;
        if (group.isNonDetailGroupBodyValue()) {
            status = node.getPropertyValue(APPLIED) == null;
            if (status) {
                IXQEQueryNode[] descendants = group.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_GROUPBODY_MEASURE_TUPLE, false);
                status = descendants.length == 0;
                if (status) {
                    traceQueryCondition(status, " The CogMDXGroup is a non detail groupbody value group.", trace);
                } else {
                    traceQueryCondition(status, " The CogMDXGroup is a non detail groupbody value group and "
                            + "TNodeGroupBodyMeasureTuple descendant present.", trace);
                }
            } else {
                traceQueryCondition(status, " The transformation has already been applied.", trace);
            }
        } else {
            traceQueryCondition(status, " The CogMDXGroup node is not a non detail groupbody value group.", trace);
        }
        return status;
    }

    /**
     * The transformation applies only to groups within an MDX edge.
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        // Only an MDX edge ancestor is required; apply depends on it to read the edge's hierarchy
        // info.
        if (node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE) != null) {
            status = true;
            traceQueryCondition(status, "The CogMDX Group node is within a MDXEdge.", trace);
        } else {
            traceQueryCondition(status, "The CogMDX Group node is not within a MDXEdge.", trace);
        }
        return status;
    }

}
