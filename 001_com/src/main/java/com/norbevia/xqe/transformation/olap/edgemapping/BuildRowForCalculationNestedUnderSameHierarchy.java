/*
 * For a calc CogMDXGroup nested under an ancestor group of the same hierarchy on a Non Empty edge,
 * this code places a copy of the row holding each of the group's columns higher in the row tree.
 * passesNodeCondition checks the query shape and walks each column's chain of OLAPRowCycles to
 * confirm the walk can finish. apply repeats that walk and attaches each row copy to the cycle the
 * walk stops at. Both methods share the APPLIED node property: apply sets it last and
 * passesNodeCondition tests it first, so a group is handled at most once.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

public class BuildRowForCalculationNestedUnderSameHierarchy extends Transformation {
    
    /**
     * Property key stored on the CogMDXGroup as Boolean.TRUE once apply has run; its presence
     * alone makes passesNodeCondition reject the node.
     */
    private static final String APPLIED = "BuildRowForCalculationNestedUnderSameHierarchyApplied.";

    /**
     * This class constructor sets the initial transformation's attributes.
     */
    public BuildRowForCalculationNestedUnderSameHierarchy() {
        mName = "When required this transformation builds an OLAPRow node for " 
            + "an innermost calc CogMDXGroup withing a hirarchy.";       
        // Runs in pass 35 and only targets CogMDXGroup nodes.
        mPassNumbers = new int[] {35};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP};
    }

    /**
     * This method is given a calc CogMDXGroup which has the same hierarchy as its ancestor group.
     * A copy of the parent row of each of its columns is added under the nearest ancestor row cycle
     * whose first column projects a different hierarchy, or under the root row cycle.
     * 
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

        final CogMDXGroup cogMDXGroup = (CogMDXGroup)node;
        final MDXEdge mdxEdge = (MDXEdge)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        final XOLAPEdgeMapping xolapEdgeMapping = mdxEdge.getXOLAPEdgeMapping();
        final EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
                
        // Hierarchy that each row cycle's first column is compared against; the walk climbs past
        // cycles of this same hierarchy.
        final IHierarchy hierarchy = cogMDXGroup.getFirstSetHierarchy();
                    
        // The loop works on a separate list, so changes made to the group's own column list while
        // rows are added do not change which columns are visited.
        final List<AbstractOLAPColumn> columnList = new ArrayList<AbstractOLAPColumn>();
        columnList.addAll(cogMDXGroup.getAbstractOLAPColumnList());
        
        for (final AbstractOLAPColumn column : columnList) {
            final AbstractOLAPRow row = column.getParentRow();

            // The original row stays where it is; only its copy is attached to the cycle found
            // below.
            final AbstractOLAPRow rowCopy = (AbstractOLAPRow)row.copy(edgeElementFactory, true);
            OLAPRowCycle newParentRow = null;
        
            // The cast relies on passesNodeCondition having confirmed that the row has a parent
            // and that this parent is not the root row cycle.
            OLAPRowCycle parentRow = (OLAPRowCycle)row.getParentRow();
                        
            // walk up to the first row cycle of a different hierarchy, or to the root row cycle
            while (newParentRow == null) {
                // Example: row under C2 (hierarchy H), C2 under C1 (hierarchy K), C1 under the
                // root cycle, group hierarchy H; C2 matches H, so the walk moves to C1, which
                // differs and becomes the target. If C2 sat directly under the root, the root
                // becomes the target without its first column being read.
                final IHierarchy parentRowHier = parentRow.getFirstColumn().getHierarchy();
                if (!parentRowHier.equals(hierarchy)) {
                    newParentRow = parentRow;
                    break;
                } 
                
                parentRow = (OLAPRowCycle)parentRow.getParentRow();
                if (parentRow == xolapEdgeMapping.getRootRowCycle()) {
                    newParentRow = parentRow;
                }
            }

            // The second argument to addRow is true here, as in the other row-building
            // transformations.
            newParentRow.addRow(rowCopy, true);
        }

        // Set only after every column is processed, so a failure inside the loop leaves the group
        // unmarked.
        cogMDXGroup.setPropertyValue(APPLIED, Boolean.TRUE);
    }
    
    /**
     * This method ensures that the local transformation's condition is met.<BR>
     * 
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     * @return true if the required rule condition is met, false otherwise.
     * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        final XQETrace trace = environment.getTrace();
        
        final CogMDXGroup cogMDXGroup = (CogMDXGroup) node;
        if (cogMDXGroup.getPropertyValue(APPLIED) != null) {
            traceNodeCondition(false, "Trasnformation was applied already.", trace);
            return false;
        }
        
        final MDXEdge mdxEdge = (MDXEdge)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (mdxEdge == null) {
            traceNodeCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
            return false;
        }
        
        
        // The transformation applies only when Non Empty is set on the ancestor edge.
        if (!mdxEdge.getMDXNonEmptyProperty()) {
            traceNodeCondition(false, "Non Empty is not applied to the ancestor MDXEdge.", trace);
            return false;
        }
        
        if (mdxEdge.getXOLAPEdgeMapping() == null) {
            traceNodeCondition(false, "The target's ancestor MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
            return false;
        }
        
        final String reason = "The target CogMDXGroup is not ready.";
        // A null column list means the group's columns have not been built yet, so the group is
        // treated as not ready and can be tried again later.
        if (cogMDXGroup.getAbstractOLAPColumnList() == null) {
            traceNodeCondition(false, reason, trace);
            return false;
        }
        
        final IHierarchy hierarchy = cogMDXGroup.getFirstSetHierarchy();
        if ((mdxEdge != null) && !mdxEdge.isProjectedDescendant(cogMDXGroup)) {
            traceNodeCondition(false, "The target CogMDXGroup is not projected by its ancestor MDXEdge node.", trace);
            return false;
        }
        
        final AbstractMDXSet groupFirstChild = (AbstractMDXSet)cogMDXGroup.getChild(0);
        // Only groups whose first set projects calculated members qualify.
        if (!groupFirstChild.projectsCalculatedMember()) {
            traceNodeCondition(false, "The target CogMDXGroup does not projects calculated members.", trace);
            return false;
        }
        
        final CogMDXGroup ancestorGroup = (CogMDXGroup)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        if (ancestorGroup == null) {
            traceNodeCondition(false, "The target CogMDXGroup has no ancestor CogMDXGroup.", trace);
            return false;
        }
        
        // The ancestor group must project the same hierarchy as the target, matching the equality
        // test used in the walk.
        if (!ancestorGroup.getFirstSetHierarchy().equals(hierarchy)) {
            traceNodeCondition(false, 
                    "Target CogMDXGroup projects a hierarchy different than that projected by its ancestor CogMDXGroup.", trace);
            return false;
        }
        
        // If a second child projects this hierarchy at position 0, a deeper group of the same
        // hierarchy exists, so the target is not the innermost one and is skipped.
        if (cogMDXGroup.getNumberChildren() > 1) {
            final AbstractMDXSet projectedChild = (AbstractMDXSet)cogMDXGroup.getChild(1);
            if (projectedChild.getHierarchyInfo().getProjectedHierarchy(0).equals(hierarchy)) {
                traceNodeCondition(false, "Target CogMDXGroup is not the innermost of its hierarchy.", trace);
                return false;
            }
        }
                
        final AbstractMDXSet ancestorSet = (AbstractMDXSet)ancestorGroup.getChild(0);
        // Continues only when the ancestor's set could resolve to an empty set.
        if (!ancestorSet.couldResolveToEmptySet(true, true, true)) {
            traceNodeCondition(false, "Ancestor CogMDXGroup could not resolve to empty set.", trace);
            return false;
        }
        
        final XOLAPEdgeMapping xolapEdgeMapping = mdxEdge.getXOLAPEdgeMapping();
        final List<AbstractOLAPColumn> columnList = cogMDXGroup.getAbstractOLAPColumnList();
        for (final AbstractOLAPColumn column : columnList) {
            final AbstractOLAPRow row = column.getParentRow();
            // apply reads the row and its parent for every column, so both must exist for every
            // column, not just the first.
            if (row == null || row.getParentRow() == null) {
                traceNodeCondition(false, reason, trace);
                return false;
            }
    
            OLAPRowCycle newParentRow = null;
            OLAPRowCycle parentRow = (OLAPRowCycle)row.getParentRow();
            // A row whose parent is already the root row cycle has nowhere higher to go, so the
            // node is rejected.
            if (parentRow == xolapEdgeMapping.getRootRowCycle()) {
                traceNodeCondition(false, "This transformation is not applicable.", trace);
                return false;
            }
            
            // Repeats apply's walk step by step, so that apply never reaches a null parent cycle
            // or a null first column.
            while (newParentRow == null) {
                final IHierarchy parentRowHier = parentRow.getFirstColumn().getHierarchy();
                if (!parentRowHier.equals(hierarchy)) {
                    newParentRow = parentRow;
                    break;
                } 
                
                // A cycle with no parent that is not the root would end apply's walk on a null
                // parent, so the group counts as not ready.
                if (parentRow.getParentRow() == null && parentRow != xolapEdgeMapping.getRootRowCycle()) {
                    traceNodeCondition(false, reason, trace);
                    return false;
                }
                
                parentRow = (OLAPRowCycle)parentRow.getParentRow();
                if (parentRow == xolapEdgeMapping.getRootRowCycle()) {
                    newParentRow = parentRow;
                    break;
                }
                
                // The next iteration reads this cycle's first column to get its hierarchy, so a
                // missing column rejects the node here instead.
                if (parentRow.getFirstColumn() == null) {
                    traceNodeCondition(false, reason, trace);
                    return false;
                }
            }               
        }
        
        traceNodeCondition(true, "This transformation is applicable.", trace);
        return true;
    }
}
