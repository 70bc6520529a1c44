/*
 * Rewrites the rules of a CogMDXGroup's first AbstractOLAPColumn from MUN to LUN form during
 * planning pass 37. passesNodeCondition runs a chain of checks, and each failure traces its reason
 * and returns false. The checks cover the enclosing MDXEdge and its XOLAPEdgeMapping, the
 * projected hierarchy, the column's rule type and calculations, its member descriptors, the parent
 * rows and row cycles, and sibling levels of every enclosing group under an MDX_SET. apply does no
 * checking of its own: it relies on the condition having passed, changes only that first column,
 * and marks the tree modified.
 */
package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.provider.msas.msas2005.YukonTransformation;

import java.util.List;

/**
 * This transformation replaces the MUN rules of the target CogMDXGroup's
 * column with LUN rules whenever that is possible.
 */
public class ReplaceMUNRulesWithLUNRules extends Transformation
{
    /**
     * Limiting mTypes to COGMDX_GROUP is what makes the CogMDXGroup casts in apply and
     * passesNodeCondition hold.
     */
    public ReplaceMUNRulesWithLUNRules()
    {
        mName = "Replace MUN rules with LUN rules whenever is possible.";
        mPassNumbers = new int[] { 37 };
        mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_GROUP };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment context)
    {
        final CogMDXGroup target = (CogMDXGroup) node;
        List<AbstractOLAPColumn> columns = target.getAbstractOLAPColumnList();
        // This is the same first column that passesNodeCondition examined; the other columns in
        // the list are left unchanged.
        AbstractOLAPColumn column = columns.get(0);
        column.getRules()
        .replaceMUNRulesWithLUNRules();
        
        // Tells the planning environment that this pass changed the tree.
        context.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
    PlanningEnvironment context)
    {
        final XQETrace trace = context.getTrace();
    
        final CogMDXGroup target = (CogMDXGroup) node;
    
        // The column rules only exist once the enclosing MDXEdge has its XOLAPEdgeMapping, so both
        // must be present before anything else is examined.
        MDXEdge mdxEdge = (MDXEdge) target
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (mdxEdge == null)
        {
            traceQueryCondition(false,
                    "The target CogMDXGroup is not under a MDXEdge node.",
                    trace);
            return false;
        }
        if (mdxEdge.getXOLAPEdgeMapping() == null)
        {
            traceQueryCondition(false,
                    "The target MDXEdge has not yet an associated XOLAPEdgeMapping.",
                    trace);
            return false;
        }

        // Only the first projected hierarchy is inspected; a measures hierarchy there rejects the
        // group.
        if (target.getHierarchyInfo().getProjectedHierarchy(0).getDimension()
                .isMeasuresDimension())
        {
            traceQueryCondition(false,
                    "The target CogMDXGroup projects measures.", trace);
            return false;
        }

        final List<AbstractOLAPColumn> columns = target
                .getAbstractOLAPColumnList();
        if (columns == null)
        {
            traceQueryCondition(false,
                    "The target CogMDXGroup is not asscoiated to an AbstractOLAPColumn.",
                    trace);
            return false;
        }
        // Only the first column is examined, matching the column that apply rewrites.
        AbstractOLAPColumn column = columns.get(0);
        // only the MUN rule types (2, 5 and 6) can be replaced
        if (column.getRulesType() != EdgeMappingRules.MUN_TYPE
                && column.getRulesType() != EdgeMappingRules.MUN_AND_LUN_TYPE
                && column.getRulesType() != EdgeMappingRules.MUN_AND_HUN_TYPE)
        {
            traceQueryCondition(false,
                    "The target CogMDXGroup is not asscoiated to MUN type rule.",
                    trace);
            return false;
        }

        // Any calculation on the column, even one, blocks the replacement.
        if (column.getNumOfCalculations() > 0)
        {
            traceQueryCondition(false,
                    "The target CogMDXGroup projects calculations.", trace);
            return false;
        }

        // The query's data source type is read only when a root member is found among the
        // descriptors.
        final MDXQuery mdxQuery = (MDXQuery) mdxEdge
                .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        List<EdgeMappingRules.MemberDescriptor> memberDescriptors = column
                .getRules().getMemberDescriptorList();
        // A NOMEMBERS descriptor always rejects. A root member rejects only when the query's data
        // source type equals one of YukonTransformation.YK_DATASOURCE_TYPES, so root members under
        // other data sources pass.
        for (EdgeMappingRules.MemberDescriptor memberDescriptor : memberDescriptors)
        {
            if (memberDescriptor.isNoMember())
            {
                traceQueryCondition(false,
                        "The target CogMDXGroup projects NOMEMBERS.", trace);
                return false;
            }
            if (memberDescriptor.isRootMember())
            {
                String queryDataSource = mdxQuery.getDataSourceType();
                for (String ykDataSourceType : YukonTransformation.YK_DATASOURCE_TYPES)
                {
                    if (queryDataSource.equals(ykDataSourceType))
                    {
                        traceQueryCondition(false,
                                "The target CogMDXGroup projects a YK root member.",
                                trace);
                        return false;
                    }
                }
            }
        }

        // The nearest enclosing CogMDXGroup is used below to detect an MDX_SET parent one level up
        // and to raise the internal error during the context-member climb.
        final CogMDXGroup ancestorGroup = (CogMDXGroup) target
                .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);

        // For a context column, the parent row is treated as an OLAPRowCycle, and the only test is
        // whether it nests the same hierarchy.
        if (column.isContext())
        {
            final OLAPRowCycle parentRowCycle = (OLAPRowCycle) column
                    .getParentRow();
            if (parentRowCycle.isNestingSameHierarchy())
            {
                traceQueryCondition(false,
                        "The associated OLAPRowCycle is nesting the same hierarchy.",
                        trace);
                return false;
            }
        }
        else
        {
            final AbstractOLAPRow parent = column
                    .getParentRow();
            // A non-context column needs both a parent row and a grandparent row before the
            // row-structure checks can run.
            if (parent == null || parent.getParentRow() == null)
            {
                traceQueryCondition(false,
                        "The transformation is not applicable yet.", trace);
                return false;
            }

            // When the grandparent is a cycle with no first column, a single row accepts at once
            // and skips the MDX_SET and sibling-overlap checks below. Several rows on an edge with
            // one projected hierarchy reject. Otherwise the checks fall through.
            if (parent.getParentRow().isCycle()
                    && parent.getParentRow().getFirstColumn() == null)
            {
                final OLAPRowCycle parentRowCycle = (OLAPRowCycle) parent
                        .getParentRow();
                if (parentRowCycle.getNumberOfRows() == 1)
                {
                    traceQueryCondition(true,
                            "The edge projects a single row.", trace);
                    return true;
                }

                if (mdxEdge.getHierarchyInfo().getNumProjectedHierarchies() == 1)
                {
                    // edge projects multiple rows for this hierarchy
                    traceQueryCondition(false,
                            "The edge projects a multiple rows of a single hierarchy.",
                            trace);
                    return false;
                }
            }

            // When the grandparent cycle has a first column, the row is rejected if it nests the
            // same hierarchy. It is also rejected if the cycle has more than one row and its first
            // column's group is not a report summary and projects exactly two hierarchies.
            if (parent.getParentRow().isCycle()
                    && parent.getParentRow().getFirstColumn() != null)
            {
                final OLAPRowCycle parentRowCycle = (OLAPRowCycle) parent
                        .getParentRow();
                if (parentRowCycle.isNestingSameHierarchy())
                {
                    traceQueryCondition(false,
                            "The associated AbstractOLAPRow is nestested under the same hierarchy.",
                            trace);
                    return false;
                }

                if (parentRowCycle.getNumberOfRows() > 1 &&
                        parentRowCycle.getFirstColumn().getCogMDXGroup().getType() != OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY &&
                        parentRowCycle.getFirstColumn().getCogMDXGroup().getHierarchyInfo().getNumProjectedHierarchies() == 2)
                {
                    // edge projects multiple rows for this hierarchy
                    traceQueryCondition(false,
                            "The associated AbstractOLAPRow has sibling rows of a single hierarchy.",
                            trace);
                    return false;
                }
            }

            // This applies when the target, or its nearest enclosing group, sits directly under an
            // MDX_SET. The parent row's columns are counted, and the row is rejected if every one
            // is MUN_TYPE. Columns of type MUN_AND_LUN_TYPE or MUN_AND_HUN_TYPE are not counted
            // here.
            if (target.getParent().getType() == OLAPNodeTypeEnum.MDX_SET
                    || (ancestorGroup != null && ancestorGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_SET))
            {
                int numberOfColumns = parent.getNumberOfColumns();
                int numberOfMUNColumns = 0;
                for (int i = 0; i < numberOfColumns; i++)
                {
                    AbstractOLAPColumn currColumn = parent.getColumn(i);
                    // a leading context member column is resolved through the parent row's first column
                    if (i == 0 && currColumn.getRulesType() == EdgeMappingRules.CM_TYPE && currColumn.isContextMember())
                    {
                        // Climbs through the ancestor rows' first columns until one is not a context
                        // member column, and that column replaces the context column in the count.
                        AbstractOLAPRow currRow = parent;
                        while (currColumn != null)
                        {
                            // The climb stops with an internal error when no ancestor row with a
                            // first column remains.
                            if (currRow.getParentRow() == null || currRow.getParentRow().getFirstColumn() == null)
                            {
                                ancestorGroup.throwInternalError("null");
                            }
                            currRow = currRow.getParentRow();
                            currColumn = currRow.getFirstColumn();
                            if (currColumn == null || 
                                    !((currColumn.getRulesType() == EdgeMappingRules.CM_TYPE)
                                        && currColumn.isContextMember()))
                            {
                                break;
                            }
                        }
                    }    
                    // For a leading context-member column, currColumn now holds the ancestor
                    // column found by the climb, so that column's rule type is the one counted.
                    if (currColumn.getRulesType() == EdgeMappingRules.MUN_TYPE)
                    {
                        numberOfMUNColumns++;
                    }
                }
                // For example, a parent row with three columns that are all MUN_TYPE gives 3 == 3
                // and rejects. If one of them is LUN, the count is 2 and the check passes.
                if (numberOfMUNColumns == numberOfColumns)
                {
                    traceQueryCondition(false, "Target row only uses MUN rules.", trace);
                    return false;
                }
            }
        }

        // Walks from the target up through each enclosing CogMDXGroup until none is found. Only
        // groups whose parent is an MDX_SET are tested, and an overlap of sibling levels at any of
        // them rejects.
        CogMDXGroup targetGroup = target;
        while (targetGroup != null)
        {
            if (targetGroup.getParent().getType() != OLAPNodeTypeEnum.MDX_SET)
            {
                targetGroup = (CogMDXGroup) targetGroup
                    .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                continue;
            }
            
            boolean areMUNRulesIrreplaceable = BuildXOLAPEdgeMappingUtilities.doSiblingLevelsOverlap(targetGroup);
            if (areMUNRulesIrreplaceable)
            {
                traceQueryCondition(false, "MUN rules are irreplaceable.", trace);
                return false;
            }
    
            if (targetGroup != null)
            {
                targetGroup = (CogMDXGroup) targetGroup
                    .getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
            }
        }

        // Reached only after every check above has passed, apart from the early single-row
        // acceptance.
        traceQueryCondition(true, "The transformation is applicable.", trace);
        return true;
    }

}
