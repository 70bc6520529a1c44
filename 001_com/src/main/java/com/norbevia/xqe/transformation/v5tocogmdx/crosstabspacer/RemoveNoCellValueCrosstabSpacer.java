package com.norbevia.xqe.transformation.v5tocogmdx.crosstabspacer;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.CrosstabSpacerDescriptor;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle valueSets flagged with attribute spacer=noCellValue.
 * 
 * <ul> Design's Notes<br/>
 *     <li>1. Spacer Descriptor Coordinates:
 *            <ul>
 *              <li>0. Only after NULL</li>
 *              <li>1. Only before NULL</li>
 *              <li>2. Neighbor before and after NULL</li>
 *              <li>3. Above NULL</li>
 *              <li>4. Top Spacer: Only appears on its own</li>
 *            </ul>
 *     </li>
 *     <li>2. All consecutive sibling spacers are considered <i>together</i> and are described
 *            with the same neighbors before and after them.</li>
 * </ul>
 *
 */
public final class RemoveNoCellValueCrosstabSpacer extends AbstractV5ToCogMDXTransformation {

    /** Property key to mark that a V5ValueSet has spacer before. */
    public static final String HAS_SPACERS_BEFORE = "hasSpacersBefore";
    
    /** Property key to mark that a V5ValueSet has spacer after. */
    public static final String HAS_SPACERS_AFTER = "hasSpacersAfter";
    
    /**
     * Constructor.
     */
    public RemoveNoCellValueCrosstabSpacer() {
        super();
        mName = "Handle valueSets flagged with attribute spacer=noCellValue.";
        mPassNumbers = new int[] { 4 };
        mTypes = new int[] { V5NodeTypeEnum.VALUESET };
    }

    /** @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation 
     *         #apply(com.norbevia.xqe.ast.IXQEQueryNode,
     *               com.norbevia.xqe.query.engine.PlanningEnvironment) */
    @Override
    public void apply(IXQEQueryNode pRootNode, PlanningEnvironment pPlanningEnvironment) {
        // The node condition has already confirmed this value set is a no-cell-value spacer, so
        // the casts to its edge group, edge and query hold for the tree shapes this pass is
        // registered on.
        V5ValueSet v5ValueSet = (V5ValueSet) pRootNode;
        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup)v5ValueSet.getParent();
        IXQEQueryNode grandParent = parentV5EdgeGroup.getParent();
        V5Edge v5Edge = (V5Edge)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        MDXQuery mdxQuery = (MDXQuery)v5Edge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        int edgeID = v5Edge.getEdgeID();
        // The edge is recorded as holding crosstab spacers before any early return, so it stays
        // recorded even when a member set reference cancels the rest of the handling.
        mdxQuery.addEdgeWithCrosstabSpacers(edgeID);
        
        // --- A V5 member set reference disables the crosstab spacer handling for the whole query
        IXQEQueryNode [] v5MemberSetReferences = mdxQuery.getDescendantsOfType(
            V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);
        if (v5MemberSetReferences.length > 0) {
            // Setting this flag makes passesNodeCondition reject every later spacer in the same
            // query, so this early return happens at most once per query.
            mdxQuery.setPropertyValue("hasMemberSetReference", Boolean.TRUE);
            return;
        }
        
        // --- A top spacer with a group body is turned into a spacer with cell value
        if (isTopSpacerWithGroupBody(v5ValueSet, grandParent)) {
            // A top spacer with a group body keeps its place as a spacer with cell value, and the
            // no-cell-value flag is cleared so no later visit picks it up again.
            v5ValueSet.setSpacerCellValue(true);
            v5ValueSet.setSpacerNoCellValue(false);
            return;
        } else {
            v5ValueSet.getRSAPIEdgeRowset().setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE);
        }
        
        // --- Find the position of the parent edge group among its siblings
        int parentV5EdgeGroupPosition = -1;
        // The position stays -1 only if the edge group is not among its parent's children; the
        // neighbor and spacer scans then begin from index 0 or -2.
        for (int j = 0; j < grandParent.getNumberChildren(); j++) {
            if (grandParent.getChild(j) ==  parentV5EdgeGroup) {
                parentV5EdgeGroupPosition = j;
                break;
            }
        }
        
        List<V5EdgeGroup> consecutiveSpacerList = new ArrayList<V5EdgeGroup>();
        List<RSAPIEdgeRowset> neighborList1 = null; 
        List<RSAPIEdgeRowset> neighborList2 = null;
        int crosstabSpacerCoordinatesPosition = -1;
        
        // --- Look for normal siblings objects above item
        neighborList1 = findPreviousNeighbors(grandParent, parentV5EdgeGroupPosition);
        
        // --- Look for normal siblings objects below item
        neighborList2 = findFollowingNeighbors(grandParent, parentV5EdgeGroupPosition);
        
        // --- Find continuous spacer siblings object
        findConsecutiveSpacers(parentV5EdgeGroup, grandParent, parentV5EdgeGroupPosition, consecutiveSpacerList);
        
        // --- Encode spacer descriptors based on the presence of neighbors
        List<RSAPIEdgeRowset> rowsetList1 = null;
        List<RSAPIEdgeRowset> rowsetList2 = null;
        // When neither side has neighbors, rowsetList1 stays null and the position stays -1, and
        // the branch below handles the spacer with no neighbors.
        if (neighborList1 == null && neighborList2 != null) {
            crosstabSpacerCoordinatesPosition = 1; // only before something else
            rowsetList1 = neighborList2;
        } else if (neighborList1 != null && neighborList2 != null) {
            crosstabSpacerCoordinatesPosition = 2; // before-after
            rowsetList1 = neighborList1;
            rowsetList2 = neighborList2;
        } else if (neighborList1 != null && neighborList2 == null) {
            crosstabSpacerCoordinatesPosition = 0; // only after something else
            rowsetList1 = neighborList1;
        }
        
        // --- Generate from left to right and hence above to below spacers descriptors
        if (rowsetList1 == null) {
            // Outside a nested edge group, a lone spacer with no neighbors is turned into a spacer
            // with cell value, the same as a top spacer with a group body.
            if (parentV5EdgeGroup.getParent().getType() != V5NodeTypeEnum.EDGEGROUP
                && parentV5EdgeGroup.getNumberChildren() == 1) {
                v5ValueSet.setSpacerCellValue(true);
                v5ValueSet.setSpacerNoCellValue(false);
                return;
            } else if (parentV5EdgeGroup.getNumberChildren() == 1) {
                crosstabSpacerCoordinatesPosition = 4; // its own spacer (no neighbors)
                CrosstabSpacerDescriptor spacer = new CrosstabSpacerDescriptor();
                spacer.setRSAPIEdgeRowset(v5ValueSet.getRSAPIEdgeRowset());
                ((V5EdgeGroup)grandParent).setSpacer(spacer);
                spacer.setCoordinates(crosstabSpacerCoordinatesPosition, rowsetList1, rowsetList2);
            } else {
                if (RemoveNoCellValueCrosstabSpacerReplica.isSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
                    // Flagging the grandparent as not applicable makes
                    // isSingleSpacerNestingV5EdgeGroups return false for all its spacers, so the
                    // replica transformation no longer claims them.
                    grandParent.setPropertyValue(RemoveNoCellValueCrosstabSpacerReplica.IS_NOT_APPLICABLE, Boolean.TRUE);
                }
                // --- Only the parent edge group is extracted in this case
                consecutiveSpacerList.clear();
                consecutiveSpacerList.add(parentV5EdgeGroup);
                buildAboveSpacerDescriptors(v5ValueSet, parentV5EdgeGroup, grandParent);
            }
        } else {
            // --- Important invariant: each v5 spacer that relates to a crosstabspacer should have its own
            //     spacer descriptor
            if (parentV5EdgeGroup.getNumberChildren() == 1) {
                // The consecutive spacers share the same neighbor lists and coordinates, but each
                // one gets its own descriptor built from its own rowset.
                for (V5EdgeGroup consecutiveSpacer : consecutiveSpacerList) {
                    CrosstabSpacerDescriptor spacer = new CrosstabSpacerDescriptor();
                    // Each consecutive spacer's group holds a no-cell-value value set at index 0,
                    // as the scan that collected them shows.
                    V5ValueSet spacerV5ValueSet = (V5ValueSet)consecutiveSpacer.getChild(0);
                    spacer.setRSAPIEdgeRowset(spacerV5ValueSet.getRSAPIEdgeRowset());
                    spacer.setCoordinates(crosstabSpacerCoordinatesPosition, rowsetList1, rowsetList2);
                    if (parentV5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
                        ((V5EdgeGroup)grandParent).setSpacer(spacer);
                    } else {
                        ((V5Edge)grandParent).setSpacer(spacer);
                    }
                }
            } else {
                if (RemoveNoCellValueCrosstabSpacerReplica.isSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
                    grandParent.setPropertyValue(RemoveNoCellValueCrosstabSpacerReplica.IS_NOT_APPLICABLE, Boolean.TRUE);
                }
                // --- Only the parent edge group is extracted in this case
                consecutiveSpacerList.clear();
                consecutiveSpacerList.add(parentV5EdgeGroup);
                buildAboveSpacerDescriptors(v5ValueSet, parentV5EdgeGroup, grandParent);
            }
        }

        // --- Remove the spacer value sets, detaching the groups that hold nothing else
        for (V5EdgeGroup consecutiveSpacer : consecutiveSpacerList) {
            // A group whose only child is the spacer is removed entirely; otherwise the spacer is
            // detached and the group is extracted, keeping its other children.
            if (consecutiveSpacer.getNumberChildren() == 1) {
                consecutiveSpacer.detach();
            } else {
                consecutiveSpacer.detachChild(0);
                consecutiveSpacer.extract();
            }
        }
    }

    private void buildAboveSpacerDescriptors(V5ValueSet v5ValueSet, 
                                             V5EdgeGroup parentV5EdgeGroup, 
                                             IXQEQueryNode grandParent) {
        // Generate a spacer descriptor for each nested child edge group,
        // with the value set of that group as the only neighbor
        for (int i = 1; i < parentV5EdgeGroup.getNumberChildren(); i++) {
            CrosstabSpacerDescriptor spacerDescriptor = new CrosstabSpacerDescriptor();
            spacerDescriptor.setRSAPIEdgeRowset(v5ValueSet.getRSAPIEdgeRowset());
            V5ValueSet neighbor = (V5ValueSet)((V5EdgeGroup)parentV5EdgeGroup.getChild(i)).getChild(0);
            List<RSAPIEdgeRowset> neighborList = new ArrayList<RSAPIEdgeRowset>();
            neighborList.add(neighbor.getRSAPIEdgeRowset());
            // Coordinate 3 means above NULL: the spacer sits over the nested group, whose value
            // set is its only neighbor.
            spacerDescriptor.setCoordinates(3, neighborList, null);
            if (parentV5EdgeGroup.getParent().getType() == V5NodeTypeEnum.EDGEGROUP) {
                ((V5EdgeGroup)grandParent).setSpacer(spacerDescriptor);
            } else {
                // Under an edge the spacer's group is a top node, so its descriptor is flagged as
                // one before it is attached to the edge.
                spacerDescriptor.setTopNode(true);
                ((V5Edge)grandParent).setSpacer(spacerDescriptor);
            }
        }
    }

    private List<RSAPIEdgeRowset> findFollowingNeighbors(IXQEQueryNode grandParent,
                                                         int parentV5EdgeGroupPosition) {
        List<RSAPIEdgeRowset> neighborList = null;
        boolean foundNeighbors = false;
        // The scan skips spacers until it reaches the first value set with cell values, then
        // collects value sets until it meets the next spacer.
        for (int neighneighborIndex = parentV5EdgeGroupPosition + 1;
            neighneighborIndex < grandParent.getNumberChildren(); 
            neighneighborIndex++) {
            V5ValueSet neighbor = null;
            neighbor = (V5ValueSet)((V5EdgeGroup)grandParent.getChild(neighneighborIndex)).getChild(0);
            if (neighbor.isSpacerNoCellValue()) {
                if (foundNeighbors) {
                    break;
                }
            } else {
                // A value set already flagged was claimed by an earlier spacer group; stopping
                // here keeps any one neighbor from being described on the same side twice.
                if (neighbor.getPropertyValue(HAS_SPACERS_BEFORE) == Boolean.TRUE) {
                    break;
                }
                foundNeighbors = true;
                if (neighborList == null) {
                    neighborList = new ArrayList<RSAPIEdgeRowset>();
                }
                neighborList.add(neighbor.getRSAPIEdgeRowset());
                // --- Invariant: the element that has a value is flagged to not repeat this operation
                //     for other spacers
                neighbor.setPropertyValue(HAS_SPACERS_BEFORE, Boolean.TRUE);
            }
        }
        return neighborList;
    }

    private List<RSAPIEdgeRowset> findPreviousNeighbors(IXQEQueryNode grandParent,
                                                        int parentV5EdgeGroupPosition) {
        List<RSAPIEdgeRowset> neighborList = null; 
        boolean foundNeighbors = false;
        // The upper bound check also stops the loop when the position is -1, since the scan then
        // starts at -2.
        for (int neighneighborIndex = parentV5EdgeGroupPosition - 1;
            neighneighborIndex >= 0 && neighneighborIndex < grandParent.getNumberChildren(); 
            neighneighborIndex--) {
            V5ValueSet neighbor = null;
            // A value set directly under the grandparent ends the scan, because the cast below
            // requires an edge group.
            if (grandParent.getChild(neighneighborIndex).getType() == V5NodeTypeEnum.VALUESET) {
                break;
            }
            neighbor = (V5ValueSet)((V5EdgeGroup)grandParent.getChild(neighneighborIndex)).getChild(0);
            if (neighbor.isSpacerNoCellValue()) {
                if (foundNeighbors) {
                    break;
                }
            } else {
                if (neighbor.getPropertyValue(HAS_SPACERS_AFTER) == Boolean.TRUE) {
                    break;
                }
                foundNeighbors = true;
                if (neighborList == null) {
                    neighborList = new ArrayList<RSAPIEdgeRowset>();
                }
                neighborList.add(neighbor.getRSAPIEdgeRowset());
                // --- Invariant: the element that has a value is flagged to not repeat this operation
                //     for other spacers
                neighbor.setPropertyValue(HAS_SPACERS_AFTER, Boolean.TRUE);
            }
        }
        return neighborList;
    }

    private void findConsecutiveSpacers(V5EdgeGroup targetV5EdgeGroup,
                        IXQEQueryNode grandParent, 
                        int parentV5EdgeGroupPosition, 
                        List<V5EdgeGroup> consecutiveSpacerList) {
        // Look for spacer
        // - previous spacer
        // - next spacer
        // Whenever you have a spacer, consider all the nexts and all the previouses as one unit
        
        // --- Collect the preceding spacer siblings
        for (int neighneighborIndex = parentV5EdgeGroupPosition - 1;
            neighneighborIndex >= 0 && neighneighborIndex < grandParent.getNumberChildren(); 
            neighneighborIndex--) {
            V5ValueSet neighbor = null;
            if (grandParent.getChild(neighneighborIndex).getType() == V5NodeTypeEnum.VALUESET) {
                break;
            }
            neighbor = (V5ValueSet)((V5EdgeGroup)grandParent.getChild(neighneighborIndex)).getChild(0);
            if (neighbor.isSpacerNoCellValue()) {
                // Mark the rsapiedgerowset as spacer
                neighbor.getRSAPIEdgeRowset().setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE);
                neighbor = null;
                consecutiveSpacerList.add((V5EdgeGroup)grandParent.getChild(neighneighborIndex));
            } else {
                break;
            }
        }
     
        // --- Collect the item itself and the following spacer siblings
        consecutiveSpacerList.add(targetV5EdgeGroup);
        for (int neighneighborIndex = parentV5EdgeGroupPosition + 1;
            neighneighborIndex < grandParent.getNumberChildren(); 
            neighneighborIndex++) {
            V5ValueSet neighbor = null;
            neighbor = (V5ValueSet)((V5EdgeGroup)grandParent.getChild(neighneighborIndex)).getChild(0);
            if (neighbor.isSpacerNoCellValue()) {
                // Mark the rsapiedgerowset as spacer
                neighbor.getRSAPIEdgeRowset().setIsCrosstabSpace(RSAPIEdgeRowset.CrosstabSpaceType.NOCELLVALUE);
                neighbor = null;
                consecutiveSpacerList.add((V5EdgeGroup)grandParent.getChild(neighneighborIndex));
            } else {
                break;
            }
        }
    }
    
    /**
     * @see com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pRootNode, PlanningEnvironment pPlanningEnvironment) {
        XQETrace trace = pPlanningEnvironment.getTrace();
        V5ValueSet v5ValueSet = (V5ValueSet) pRootNode;
        if (v5ValueSet.isSpacerNoCellValue() == false) {
            traceNodeCondition(false, "The value set is not a crosstab spacer with no cell value.", trace);
            return false;
        }
        MDXQuery mdxQuery = (MDXQuery)v5ValueSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        if (mdxQuery.getPropertyValue("hasMemberSetReference") == Boolean.TRUE) {
            traceNodeCondition(false, "Found a V5 MemberSet reference.", trace);
            return false;
        }
        V5Edge v5Edge = (V5Edge)v5ValueSet.getAncestorOfType(V5NodeTypeEnum.EDGE);
        if (v5Edge.handleCrossTabSpaces() == false) {
            traceNodeCondition(false, "The transformation is not applicable.", trace);
            return false;
        }
        V5EdgeGroup parentV5EdgeGroup = (V5EdgeGroup)v5ValueSet.getParent();
        IXQEQueryNode ancestorV5EdgeGroup = parentV5EdgeGroup.getParent();
        if (RemoveNoCellValueCrosstabSpacerReplica.isSingleSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
            traceNodeCondition(false, "The spacer value set can be handled as a replica.", trace);
            return false;
        }
        if (!RemoveNoCellValueCrosstabSpacerReplica.isSpacerNestingV5EdgeGroups(parentV5EdgeGroup)) {
            // While a sibling spacer nests edge groups, this spacer is deferred: that sibling has
            // to be handled first so its not-applicable flag is set.
            for (IXQEQueryNode child : ancestorV5EdgeGroup.getChildren()) {
                if (child == parentV5EdgeGroup) {
                    continue;
                }
                if (child.getType() != V5NodeTypeEnum.VALUESET) {
                    V5ValueSet currValueSet = (V5ValueSet)((V5EdgeGroup)child).getChild(0);
                    if (currValueSet.isSpacerNoCellValue()) {
                        if (RemoveNoCellValueCrosstabSpacerReplica.isSpacerNestingV5EdgeGroups((V5EdgeGroup)child)) {
                            traceNodeCondition(true, "Spacers nesting edge groups need to be processed first.", trace);
                            return false;
                        }
                    }
                }
            }
        }
        // --- nested spacers wait until their ancestor spacers are processed
        while (ancestorV5EdgeGroup.getType() == V5NodeTypeEnum.EDGEGROUP) {
            V5ValueSet ancestorV5ValueSet = (V5ValueSet)ancestorV5EdgeGroup.getChild(0);
            if (ancestorV5ValueSet.isSpacerNoCellValue()) {
                traceNodeCondition(false, "Nested no cell value spacers, wait.", trace);
                return false;
            }
            ancestorV5EdgeGroup = ancestorV5EdgeGroup.getParent();
        }
        traceNodeCondition(true, "The value set is a crosstab spacer with no cell value.", trace);
        return true;
    }

    /**
     * Test whether the given value set is a top cross tab spacer that
     * has a group body.
     * 
     * @param v5ValueSet the V5ValueSet node
     * @param grandParent the grand parent of the valueSet
     * @return true if the valueset is a crosstab top spacer and has a group body
     */
    protected static boolean isTopSpacerWithGroupBody(V5ValueSet v5ValueSet,
                                             	      IXQEQueryNode grandParent) {
        // Type 101049 is the edge type, so only a value set whose edge group sits directly under
        // the edge can count as a top spacer.
        if (grandParent.getType() == V5NodeTypeEnum.EDGE) {
            return hasGroupBody(v5ValueSet);
        }
        return false;
    }

    /**
     * Find out if this value set has a group body.
     * 
     * @param v5ValueSet a given value set
     * @return true if has a group body.
     */
    private static boolean hasGroupBody(V5ValueSet v5ValueSet) {
        if (v5ValueSet.getChildrenOfType(V5NodeTypeEnum.GROUPBODY).length > 0) {
            return true;
        }
        return false;
    }
    
}
