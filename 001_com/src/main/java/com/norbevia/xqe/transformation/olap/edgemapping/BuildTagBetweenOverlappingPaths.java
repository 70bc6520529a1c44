package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.MDXSet;
import com.norbevia.xqe.ast.olap.MDXSetAliasDefinition;
import com.norbevia.xqe.ast.olap.MDXSetAliasReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.EdgeMappingRules;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPContextColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRowCycle;
import com.norbevia.xqe.runtree.olap.edgemapping.XOLAPEdgeMapping;
import com.norbevia.xqe.runtree.olap.edgemapping.actions.Remove;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BuildTagBetweenOverlappingPaths extends Transformation
{
    private static final String NEWLINE     = "\n"; //$NON-NLS-1$
    private static final String INDEX_EQUAL = "index = "; //$NON-NLS-1$
    private static final String COMMA       = " , "; //$NON-NLS-1$

    public static final String BUILDTAGBETWEENOVERLAPPINGPATHS_APPLIED = "BuildTagBetweenOverlappingPathsApplied"; //$NON-NLS-1$

    /**
     * One flattened path from the root row cycle down to a leaf row: the first column of each
     * enclosing cycle followed by the row's own columns.
     */
    private class EdgePath
    {
        private int                 index      = -1;
        private boolean             isTag      = false;
        private List<EdgeColumn>    edgeColumns = null;

        /**
         * Results of shareContextColumns, which compares the leading context columns of two paths
         * position by position.
         */
        protected final static int BOTH_EDGE_PATHS_WITHOUT_CONTEXT = -2; // both edge paths have no context columns
        protected final static int ONLY_ONE_EDGE_PATHS_WITH_CONTEXT = -1; // only one edge path has context column
        protected final static int NO_SHARED_CONTEXT_COLUMNS       = 0;  // both edge paths have context columns but no common

        protected final static int SOME_SHARED_CONTEXT_COLUMNS = 1;  // both edge paths have context columns;
                                                               // some shared between them - stop search
        protected final static int SHARE_ALL_CONTEXT_COLUMNS    = 2;  // both edge paths have context columns;
                                                               // all pairs are shared - continue search

        /**
         * Add an edge column
         *
         * @param anEdgeColumn -- an edge column to add
         */
        protected void addEdgeColumn(final EdgeColumn anEdgeColumn) {
            if (edgeColumns == null) {
                edgeColumns = new ArrayList<EdgeColumn>();
            }

            edgeColumns.add(anEdgeColumn);
        }

        /**
         * Get the index of this edge path.
         *
         * @return -- the index of this edge path.
         */
        protected int getIndex() {
            return index;
        }

        /**
         * Set the index of this edge path.
         *
         * @param anIndex -- the index of this edge path.
         */
        protected void setIndex(final int anIndex) {
            index = anIndex;
        }

        /**
         * @return Returns the isTag.
         */
        protected boolean isTag()
        {
            return isTag;
        }

        /**
         * @param value The isTag to set.
         */
        protected void setTag(final boolean value)
        {
            isTag = value;
        }

        /**
         * Make a copy of this edge path with copies of its edge columns.
         *
         * @return the copied edge path.
         */
        protected EdgePath copy()
        {
            // Index and tag flag are not copied; buildEdgePaths sets them on the copy.
            EdgePath copyOfThis = new EdgePath();

            if (edgeColumns != null) {
                for (EdgeColumn edgeColumn: edgeColumns) {
                    copyOfThis.addEdgeColumn(edgeColumn.copy());
                }
            }

            return copyOfThis;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder(getClass().getSimpleName());

            buffer.append("("); //$NON-NLS-1$
            buffer.append(INDEX_EQUAL);
            buffer.append(getIndex());
            buffer.append(COMMA);
            buffer.append("isTag = "); //$NON-NLS-1$
            buffer.append(isTag());

            if (edgeColumns != null) {
                buffer.append(NEWLINE);
                for (EdgeColumn edgeColumn: edgeColumns) {
                    buffer.append(edgeColumn.toString());
                }
            }

            buffer.append(")"); //$NON-NLS-1$

            return buffer.toString();
        }

        /**
         * @return the number of columns in the specific edge path.
         */
        protected int getNumOfColumns()
        {
            // Throws if no column was ever added, since the list is created lazily.
            return edgeColumns.size();
        }

        /**
         * @param columnIndex -- the index of column in this edge path.
         *
         * @return -- the edge column.
         */
        protected EdgeColumn getEdgeColumn(final int columnIndex)
        {
            return edgeColumns.get(columnIndex);
        }

        /**
         * Collect info about shared context columns
         *
         * @param prvEdgePath - an edge path to compare with
         *
         * @return information about shared context columns
         */
        protected int shareContextColumns(final EdgePath prvEdgePath)
        {
            // Pre-incremented before first use, so the first column compared is position 0.
            int edgeColumnPos = -1;
            int status = BOTH_EDGE_PATHS_WITHOUT_CONTEXT;   // both edge paths have no context columns by default

            // Both paths must have columns and must end in a non-context column; otherwise an
            // internal error is raised.
            if ((getNumOfColumns() == 0) || (prvEdgePath.getNumOfColumns() == 0)) {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "getNumOfColumns() == 0");//$NON-NLS-1$
            }

            if (getEdgeColumn(getNumOfColumns() - 1).isContext()) {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "last column is context");//$NON-NLS-1$
            }
            if (prvEdgePath.getEdgeColumn(prvEdgePath.getNumOfColumns() - 1).isContext()) {
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                        "last column is context");//$NON-NLS-1$
            }

            // Columns are compared position by position while status is
            // BOTH_EDGE_PATHS_WITHOUT_CONTEXT or SHARE_ALL_CONTEXT_COLUMNS; any other status
            // reaching a switch is an internal error.
            for (EdgeColumn edgeColumn: edgeColumns) {
                // The previous path ran out of columns: that is valid only after a run of shared
                // context columns.
                if (prvEdgePath.getNumOfColumns() <= ++edgeColumnPos) {
                    switch (status)
                    {
                        case SHARE_ALL_CONTEXT_COLUMNS:
                            return SOME_SHARED_CONTEXT_COLUMNS;

                        default:
                            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "d?");//$NON-NLS-1$
                    }
                }

                EdgeColumn anEdgeColumn = prvEdgePath.getEdgeColumn(edgeColumnPos);
                if (edgeColumn.isContext() && anEdgeColumn.isContext()) {
                    // Same context column at the same position on both paths: keep scanning while
                    // all so far are shared.
                    if (edgeColumn.getIndex() == anEdgeColumn.getIndex()) {
                        switch (status)
                        {
                            case BOTH_EDGE_PATHS_WITHOUT_CONTEXT:
                            case SHARE_ALL_CONTEXT_COLUMNS:
                                status = SHARE_ALL_CONTEXT_COLUMNS;
                                continue;

                            default:
                                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "d??");//$NON-NLS-1$
                        }
                    }

                    // Both columns are context but different: none shared if this is the first
                    // context pair, otherwise only some.
                    switch (status)
                    {
                        case BOTH_EDGE_PATHS_WITHOUT_CONTEXT:
                            return NO_SHARED_CONTEXT_COLUMNS;

                        case SHARE_ALL_CONTEXT_COLUMNS:
                            return SOME_SHARED_CONTEXT_COLUMNS;

                        default:
                            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "d???");//$NON-NLS-1$
                    }
                }

                // Context on only one side ends the comparison at this position.
                if (edgeColumn.isContext() || anEdgeColumn.isContext()) {
                    switch (status)
                    {
                        case BOTH_EDGE_PATHS_WITHOUT_CONTEXT:
                            return ONLY_ONE_EDGE_PATHS_WITH_CONTEXT;

                        case SHARE_ALL_CONTEXT_COLUMNS:
                            return SOME_SHARED_CONTEXT_COLUMNS;

                        default:
                            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "d?????");//$NON-NLS-1$
                    }
                }

                // Both columns are plain: the result is whatever the shared context prefix was.
                switch (status)
                {
                    case BOTH_EDGE_PATHS_WITHOUT_CONTEXT:
                        return BOTH_EDGE_PATHS_WITHOUT_CONTEXT;

                    case SHARE_ALL_CONTEXT_COLUMNS:
                        return SHARE_ALL_CONTEXT_COLUMNS;

                    default:
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "d????");//$NON-NLS-1$
                }
            }

            // Unreachable while the last column is non-context, since that column always returns
            // from the plain case.
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "?????");//$NON-NLS-1$
        }

        /**
         * True only when the first and last columns of this path project the same hierarchy and
         * the first column overlaps any column of the other path.
         */
        protected boolean firstColumnOverlapsPreviousColumnAtAnyDepth(final EdgePath prvEdgePath) {

            IHierarchy firstHierarchy = this.getEdgeColumn(0).getAbstractMDXSet().getHierarchyInfo().getProjectedHierarchy(0);
            IHierarchy lastHierarchy = this.getEdgeColumn(this.getNumOfColumns() - 1).getAbstractMDXSet().getHierarchyInfo().getProjectedHierarchy(0);

            if (!firstHierarchy.equals(lastHierarchy)) {
                return false;
            }

            for (int i = 0; i < prvEdgePath.getNumOfColumns(); ++i) {
                if (this.getEdgeColumn(0).overlaps(prvEdgePath.getEdgeColumn(i))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * One column of an edge path, holding the rules that decide which members match it and whether
     * its set may produce no rows.
     */
    private class EdgeColumn
    {
        private int                 index              = -1;          // associated edge element id
        private EdgeMappingRules    rules              = null;        // what members match to this edge element
        private boolean             couldBeEmpty       = false;       // if true - the column could be empty
        private AbstractMDXSet      abstractMDXSet     = null;        // AbstractMDXSet node associated with edge column
        private boolean             isContext          = false;       // if true this column is a part of context for cycle

        /**
         * Constructor
         *
         * @param edgeElementId -- associated edge element id
         * @param aRules -- rules corresponding to this edge column
         * @param aSet -- AbstractMDXSet node
         * @param aContext -- true if it is context column
         */
        protected EdgeColumn(final int edgeElementId, final EdgeMappingRules aRules, final AbstractMDXSet aSet, final boolean aContext) {
            // couldBeEmpty is computed once at construction from the set, so copy() recomputes it
            // from the same set.
            rules = aRules;
            couldBeEmpty = edgeColumnCouldBeEmpty(aSet);
            abstractMDXSet = aSet;
            isContext = aContext;
            index = edgeElementId;
        }

        /**
         * Return if it is context columns
         *
         * @return true if it is context column
         */
        public boolean isContext() {
            return isContext;
        }

        /**
         * Make a copy of this edge column.
         *
         * @return the copied edge column.
         */
        protected EdgeColumn copy()
        {
            // Shares the rules and set with the original; only the wrapper is new, so paths built
            // from one cycle prefix can be extended independently.
            return new EdgeColumn(index, rules, abstractMDXSet, isContext);
        }

        /**
         * @param aSet -- the set behind the edge column
         *
         * @return true if the set could resolve to an empty set or its edge is zero-suppressed
         */
        protected boolean edgeColumnCouldBeEmpty(final AbstractMDXSet aSet)
        {
            boolean isEmpty = false;

            // A column counts as possibly empty if its set can resolve to nothing or its edge
            // applies zero suppression.
            isEmpty = aSet.couldResolveToEmptySet(true, true, false);
            if (!isEmpty) {
                // The set is assumed to sit under an edge (type 1006); a set outside an edge would
                // fail here.
                MDXEdge mdxEdge = (MDXEdge) aSet.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
                isEmpty = mdxEdge.getPowerCubeZeroSuppress();
            }

            return isEmpty;
        }

        @Override
        public String toString()
        {
            StringBuilder buffer = new StringBuilder(this.getClass().getSimpleName());
            buffer.append("("); //$NON-NLS-1$
            buffer.append(INDEX_EQUAL);
            buffer.append(getIndex());
            buffer.append(COMMA);
            buffer.append("CogMDXGroup"); //$NON-NLS-1$
            buffer.append(" = "); //$NON-NLS-1$
            buffer.append(abstractMDXSet.toString());
            buffer.append(COMMA);
            buffer.append("couldBeEmpty = "); //$NON-NLS-1$
            buffer.append(couldBeEmpty());
            buffer.append(COMMA);
            buffer.append("isContext = "); //$NON-NLS-1$
            buffer.append(isContext());
            buffer.append(NEWLINE);

            buffer.append(rules.dumpToString());
            buffer.append(")"); //$NON-NLS-1$
            buffer.append(NEWLINE);

            return buffer.toString();
        }

        /**
         * @return the rules
         */
        protected EdgeMappingRules getRules()
        {
            return rules;
        }

        /**
         * @return the abstractMDXSet
         */
        protected AbstractMDXSet getAbstractMDXSet()
        {
            return abstractMDXSet;
        }

        /**
         * @return the couldBeEmpty
         */
        protected boolean couldBeEmpty()
        {
            return couldBeEmpty;
        }

        /**
         * Get the index of this edge column.
         *
         * @return -- the index of this edge column.
         */
        public int getIndex() {
            return index;
        }

        /**
         * Determines whether the edge element mapping rule specified overlaps
         * with this rule.
         *
         * @param anEdgeColumn  an edge column rule to compare this edge column
         *          rule to.
         * @return TRUE if the specified rule could overlap with this rule.  FALSE if this rule does not overlap
         * with the specified rules.
         */
        protected boolean overlaps(final EdgeColumn anEdgeColumn) {
            return rules.overlaps(anEdgeColumn.getRules());
        }
    }

    /**
     * Default constructor.
     */
    public BuildTagBetweenOverlappingPaths()
    {
        mName            = "Build tags between overlapping paths."; //$NON-NLS-1$
        mPassNumbers     = new int[] { 36 };
        mTypes           = new int[]{ OLAPNodeTypeEnum.MDX_EDGE };
    }


   @Override
   public void apply(final IXQEQueryNode node, final PlanningEnvironment environment) {

       MDXEdge mdxEdge = (MDXEdge) node;
       XOLAPEdgeMapping edgeMapping = mdxEdge.getXOLAPEdgeMapping();

       boolean isNotLastEdgePath = true;
       // The first path has nothing above it to overlap, so scanning starts at index 1; each pass
       // compares one current path against the paths above it.
       int currPathIndex = 1; // start from the second path
       // Lower bound for the backward scan: once a tag path is met above the current one, paths
       // above that tag are already separated and are not compared again.
       int prevIndexBoundary = -1;

       while (isNotLastEdgePath) {

           List<EdgePath> edgePaths = new ArrayList<EdgePath>();

           // we have to recompute edgePaths every time because we might change edgemapping
           OLAPRowCycle rootRowCycle = edgeMapping.getRootRowCycle();
           EdgePath rowCycleEdgePath = new EdgePath();
           buildEdgePaths(edgePaths, rootRowCycle, rowCycleEdgePath);

           // A single path has no neighbour to overlap, so there is nothing to tag.
           if (edgePaths.size() == 1) {
               break;
           }

           // Evaluated before the tag-skipping loop so that a current path that is itself last
           // still gets processed once before the outer loop ends.
           isNotLastEdgePath = (currPathIndex < edgePaths.size() - 1);

           EdgePath currEdgePath = edgePaths.get(currPathIndex);

           // If the current row already is a tag (is not a data row), skip to the next row.
           while (isNotLastEdgePath && currEdgePath.isTag()) {
               ++currPathIndex;

               currEdgePath = edgePaths.get(currPathIndex);
               isNotLastEdgePath = (currPathIndex < (edgePaths.size() - 1));
           }

           // Reached only when the skip loop hit the last path and it is a tag as well, so no data
           // path is left to compare.
           if(currEdgePath.isTag()) {
               //no more paths with MDXSet to process, stop
               break;
           }

           int prevIndex = currPathIndex - 1;
           AbstractMDXSet overlapSet = null;

           // Walk upward from the path just above the current one; every exit sets or clears
           // overlapSet and decides whether a tag is built for the current path.
           while ((prevIndex > prevIndexBoundary)) {
               EdgePath prevEdgePath = edgePaths.get(prevIndex);

               // A tag row already separates everything above it from the current path, so the
               // scan stops and remembers the boundary.
               if (prevEdgePath.isTag()) {
                   prevIndexBoundary = prevIndex;
                   break;
               }

               EdgeColumn firstColumnOfPrevEdgePath = prevEdgePath.getEdgeColumn(0);
               int numOfInnerCloumns = prevEdgePath.getNumOfColumns() - 1;
               // Special case: the previous path has one more leading column than the current one,
               // and that leading column is a group whose first OLAP column is a context column;
               // the current path is then compared with the previous path shifted by one column.
               if ((numOfInnerCloumns == currEdgePath.getNumOfColumns()) &&
                    (firstColumnOfPrevEdgePath.getAbstractMDXSet() != null) &&
                    (firstColumnOfPrevEdgePath.getAbstractMDXSet().getType() == OLAPNodeTypeEnum.COGMDX_GROUP))
               {
                   CogMDXGroup cogMDXGroup = (CogMDXGroup) firstColumnOfPrevEdgePath.getAbstractMDXSet();
                   boolean firstColumnOfPrevEdgePathIsContext = (cogMDXGroup.getAbstractOLAPColumnList() != null) &&
                                                                cogMDXGroup.getAbstractOLAPColumnList().get(0).isContext();

                   if (firstColumnOfPrevEdgePathIsContext) {
                       // Compare all columns of currEdgePath with columns in the second and higher positions in prevEdgePath.
                       OLAPContextColumn cogMDXGroupColumn = (OLAPContextColumn) cogMDXGroup.getAbstractOLAPColumnList().get(0);
                       OLAPRowCycle rowCycle = (OLAPRowCycle) cogMDXGroupColumn.getParentRow();

                       int numberOfRows = rowCycle.getNumberOfRows();
                       boolean firstColumnOfPrevEdgePathOverlapsParentRowCycle = false;
                       // The shifted comparison only applies if the context column overlaps the
                       // first column of some row in its own cycle.
                       for (int i = 0; i < numberOfRows; ++i) {
                           AbstractOLAPRow currentRow = rowCycle.getRow(i);
                           if (currentRow.getFirstColumn().getRules().overlaps(cogMDXGroupColumn.getRules())) {
                               firstColumnOfPrevEdgePathOverlapsParentRowCycle = true;
                               break;
                           }
                       }

                       if (firstColumnOfPrevEdgePathOverlapsParentRowCycle) {
                           EdgeColumn secondColumnOfPrevEdgePath = prevEdgePath.getEdgeColumn(1);
                           EdgeColumn firstColumnOfCurrEdgePath = currEdgePath.getEdgeColumn(0);

                           //Don't processed columns that have already been added to a rowcycle context like:
                           // <a,b,c>
                           // {1,2,3}{1,2,3}{1,2,3}
                           int prevNumOfColumns = prevEdgePath.getNumOfColumns();
                           if ((prevNumOfColumns == 2) &&
                               (firstColumnOfPrevEdgePath.getRules().getType() == EdgeMappingRules.MUN_TYPE) &&
                               (firstColumnOfPrevEdgePath.getRules().getMemberDescriptorList().size() == 1) &&
                               (secondColumnOfPrevEdgePath.getRules().getType() == EdgeMappingRules.MUN_TYPE) &&
                               (secondColumnOfPrevEdgePath.getRules().getMemberDescriptorList().size() == 1))
                           {
                               overlapSet = null;
                               break;
                           }

                           boolean currentOverlapsWithPrev = false;
                           // Column prevId of the previous path is paired with column prevId-1 of
                           // the current path; the lengths match because of the size check above,
                           // e.g. previous path of 3 columns pairs columns 1,2 with current
                           // columns 0,1.
                           for (int prevId = 1; prevId < prevEdgePath.getNumOfColumns(); ++prevId) {
                               EdgeColumn columnOfPrevEdgePath = prevEdgePath.getEdgeColumn(prevId);
                               EdgeColumn columnOfCurrEdgePath = currEdgePath.getEdgeColumn(prevId-1);

                               currentOverlapsWithPrev = columnOfPrevEdgePath.overlaps(columnOfCurrEdgePath);

                               if (!currentOverlapsWithPrev) {
                                   break;
                               }
                           }

                           // Every shifted pair overlaps, so the tag goes before the current
                           // path's first group.
                           if (currentOverlapsWithPrev) {
                               overlapSet = firstColumnOfCurrEdgePath.getAbstractMDXSet();
                               break;
                           }
                       }
                   }
               }

               // columnCount is the longer path's length, but the loop stops at the shorter one,
               // so paths of different length can never reach columnCount == overlappingColumns
               // and fall into the mismatch branch.
               int columnCount = currEdgePath.getNumOfColumns();
               if (prevEdgePath.getNumOfColumns() > columnCount) {
                   columnCount = prevEdgePath.getNumOfColumns();
               }

               boolean prevCouldBeEmpty = false;
               int overlappingColumns = 0;

               for (int i = 0; i < columnCount; ++i) {


                   if ((prevEdgePath.getNumOfColumns() == i) ||
                       (currEdgePath.getNumOfColumns() == i))
                   {
                       break;
                   }

                   EdgeColumn currEdgeColumn = currEdgePath.getEdgeColumn(i);
                   EdgeColumn prevEdgeColumn = prevEdgePath.getEdgeColumn(i);

                   // Sticky flag: once any compared column of the previous path could be empty, it
                   // stays true for this comparison.
                   if (!prevCouldBeEmpty) {
                       prevCouldBeEmpty = prevEdgeColumn.couldBeEmpty();
                   }

                   // The first column pair that does not overlap ends the comparison and clears
                   // any set recorded so far, including one from the shifted check above.
                   if (!currEdgeColumn.overlaps(prevEdgeColumn)) {
                       overlapSet = null;
                       break;
                   }


                   AbstractMDXSet prevAbstractMDXSet = prevEdgeColumn.getAbstractMDXSet();
                   AbstractMDXSet currAbstractMDXSet = currEdgeColumn.getAbstractMDXSet();

                   // Distinct set nodes on the two paths mean a real overlap; the tag is placed
                   // before the current path's set of the first such column.
                   if (prevAbstractMDXSet != currAbstractMDXSet) {
                       if (overlapSet == null) {
                           overlapSet = currEdgeColumn.getAbstractMDXSet();
                       }
                       ++overlappingColumns;
                   }else{
                       //If currAbstractMDXSet == prevAbstractMDXSet and
                       //currAbstractMDXSet is not a measureDimension
                       //then columns overlap and should be added to overalapping group
                       if(!prevEdgeColumn.getAbstractMDXSet().getHierarchyInfo().getProjectedHierarchy(0).getDimension().isMeasuresDimension()
                          || prevAbstractMDXSet != currAbstractMDXSet){
                           ++overlappingColumns;
                       }
                   }
               }



               // Equal counts mean every column overlapped, so the current path matches this
               // previous path and the scan stops here.
               if (columnCount != overlappingColumns) {
                   int shareContextColumns = currEdgePath.shareContextColumns(prevEdgePath);

                   // Neither path has context columns: keep looking further up only if a column of
                   // the previous path could be empty, since an empty row lets an earlier path sit
                   // next to the current one.
                   if (shareContextColumns == EdgePath.BOTH_EDGE_PATHS_WITHOUT_CONTEXT) {
                       if (prevCouldBeEmpty) {
                           prevIndex -= 1;
                           continue;
                       }

                       break; // mismatch
                   }

                   // Different-cycle paths with no common context still get a tag when the current
                   // path starts and ends on the same hierarchy and its first column overlaps any
                   // column of the previous path.
                   if ((overlapSet == null) && (shareContextColumns == EdgePath.NO_SHARED_CONTEXT_COLUMNS) &&
                       currEdgePath.firstColumnOverlapsPreviousColumnAtAnyDepth(prevEdgePath)) {
                       overlapSet = currEdgePath.getEdgeColumn(0).getAbstractMDXSet();
                       break;
                   }

                   // The edge paths are in different cycles when some or none of their context columns are shared.
                   // Find out if the row above any of the edge paths breaks the cycle.
                   // If the previous column could not be empty and the edge paths are in different cycles
                   // and the column breaks the cycle, there is no reason to continue
                   final boolean edgePathInDiffCycles = (shareContextColumns == EdgePath.SOME_SHARED_CONTEXT_COLUMNS) ||
                                                        (shareContextColumns == EdgePath.NO_SHARED_CONTEXT_COLUMNS);
                   if (!prevCouldBeEmpty && edgePathInDiffCycles)
                   {
                       // Only looked at when another path sits between the previous and current
                       // paths.
                       EdgePath nextToPrevEdgePath = edgePaths.get(prevIndex + 1);
    
                       AbstractOLAPRow prevTopRow = prevEdgePath.getEdgeColumn(0).getAbstractMDXSet().getFirstAbstractOLAPColumn().getParentRow();
                       // The two getParentRow calls read the same chain, so this comparison as
                       // written is never true and the cycle-break test below is not reached.
                       if (nextToPrevEdgePath != currEdgePath && prevTopRow != prevEdgePath.getEdgeColumn(0).getAbstractMDXSet().getFirstAbstractOLAPColumn().getParentRow()) {
                           // A last column whose rules are of type 2 is read as ending the
                           // previous path's cycle, so paths above cannot reach the current one.
                           boolean breaksTheCycle =
                               (prevEdgePath.getEdgeColumn(prevEdgePath.getNumOfColumns() - 1).getRules().getType() == EdgeMappingRules.MUN_TYPE);
    
                           if (breaksTheCycle) {
                               break;
                           }
                       }
                   }
               }
               else {
                   break;
               }

               prevIndex -= 1;
           }

           // Tag rows are inserted at the overlapping row's position in its parent cycle, i.e.
           // just before it.
           if (overlapSet != null) {
               AbstractOLAPColumn overlappingOLAPColumn = overlapSet.getFirstAbstractOLAPColumn();

               AbstractOLAPRow overlappingRow = overlappingOLAPColumn.getParentRow();
               OLAPRowCycle grandParentCycle = (OLAPRowCycle) overlappingRow.getParentRow();
               int indexOfOverlappingRow = grandParentCycle.getRowIndex(overlappingRow);

               boolean tagAdded = addTagToGroup(overlappingOLAPColumn, indexOfOverlappingRow, mdxEdge, environment);

               // The inserted tag row shifts the current path down by one, so the index is
               // advanced once for the tag and once more below to reach the next data path.
               if (tagAdded) {
                   ++currPathIndex;
               }
           }

           ++currPathIndex;
       }

       // Set the flag to indicate this transformation has been applied.
       mdxEdge.setPropertyValue(BUILDTAGBETWEENOVERLAPPINGPATHS_APPLIED, Boolean.TRUE);
   }


    /**
     * Recursively run through the rw cycles in and under the root cycle to create the edge paths list.
     * @param edgePaths -- List of EdgePath type objects to fill in.
     * @param rowCycle -- The row cycle to process.
     * @param rowCycleEdgePath -- The EdgePath to start with as a context for the rowCycle.
     */
    private void buildEdgePaths(final List<EdgePath> edgePaths, final OLAPRowCycle rowCycle, final EdgePath rowCycleEdgePath) {

        // Add the cycle's first column to the path of its rows.
        if (rowCycle.getNumberOfColumns() != 0) {
            AbstractOLAPColumn contextColumn = rowCycle.getFirstColumn();

            EdgeColumn rowCycleEdgeColumn = new EdgeColumn(contextColumn.getId(), contextColumn.getRules(), contextColumn.getCogMDXGroup(), contextColumn.isContext());
            rowCycleEdgePath.addEdgeColumn(rowCycleEdgeColumn);
        }

        int numberOfRows = rowCycle.getNumberOfRows();
        for (int rowIndex = 0; rowIndex < numberOfRows; ++rowIndex) {
            // Each row gets its own copy of the cycle prefix so sibling rows do not append to a
            // shared list.
            EdgePath currEdgePath = rowCycleEdgePath.copy();

            AbstractOLAPRow currRow = rowCycle.getRow(rowIndex);
            if (currRow.isCycle()) {
                buildEdgePaths(edgePaths, (OLAPRowCycle) currRow, currEdgePath);
            }else{
                int numberOfColumns = currRow.getNumberOfColumns();

                // Set tag flag for this edge path.
                if (currRow.isTag()) {
                    currEdgePath.setTag(true);
                }

                for (int columnIndex = 0; columnIndex < numberOfColumns; ++columnIndex) {
                    AbstractOLAPColumn currColumn = currRow.getColumn(columnIndex);
                    // Exclude context columns since it's not allowed to tag by context.
                    if ((currColumn.getRulesType() != EdgeMappingRules.CM_TYPE) ||
                        (currColumn.isContextMember() != true))
                    {
                        EdgeColumn currEdgeColumn = new EdgeColumn(currColumn.getId(), currColumn.getRules(), currColumn.getCogMDXGroup(), currColumn.isContext());
                        currEdgePath.addEdgeColumn(currEdgeColumn);
                    }
                }

                // The index is the path's position in the flat list, matching currPathIndex in
                // apply.
                currEdgePath.setIndex(edgePaths.size());
                edgePaths.add(currEdgePath);
            }
        }
    }

    @Override
    public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        MDXEdge mdxEdge = (MDXEdge) node;
        XOLAPEdgeMapping edgeMapping = mdxEdge.getXOLAPEdgeMapping();

        // Find out if the edge has nesting or has siblings requiring tags.
        if (!((mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_GROUP, false).length > 1) ||
               (mdxEdge.getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_NEST, false).length != 0)))
        {
            traceNodeCondition(false, "Edge does not contain nesting or siblings requiring tags.", trace); //$NON-NLS-1$
            return false;
        }

        if ((edgeMapping == null) ||
            (edgeMapping.getRootRowCycle() == null))
        {
            traceNodeCondition(false, "Associated XOLAPEdgeMapping node is not found or initialized.", trace); //$NON-NLS-1$
            return false;
        }

        if (edgeMapping.getRootRowCycle().getNumberOfRows() == 0) {
            traceNodeCondition(false, "Associated XOLAPEdgeMapping is empty.", trace); //$NON-NLS-1$
            return false;
        }

        // If the transformation was applied already, it's a no-op.
        Object propValue = node.getPropertyValue(BUILDTAGBETWEENOVERLAPPINGPATHS_APPLIED);
        if (propValue != null) {
            traceNodeCondition(false, "BuildTagBetweenOverlappingPaths was applied already.", trace); //$NON-NLS-1$
            return false;
        }

        // must use BuildTagForOverlappingContextColumn first.
        propValue = node.getPropertyValue("BuildTagForOverlappingContextColumnApplied"); //$NON-NLS-1$
        if (propValue == null) {
            traceNodeCondition(false, "BuildTagForOverlappingContextColumn needs to be applied first.", trace); //$NON-NLS-1$
            return false;
        }

        // For PowerCube sources, wait until the MUN rules for root aliases have been rebuilt.
        MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        String queryDataSource = mdxQuery.getDataSourceType();
        // This local is not read; the property name is repeated literally below.
        String propValue2 = "RebuildMUNRulesForPowerCubeRootAliasesApplied"; //$NON-NLS-1$

        // PowerCube edges wait for their root alias MUN rules to be rebuilt, because overlap tests
        // use those rules.
        if (queryDataSource.equals("PC") && //$NON-NLS-1$
            mdxEdge.getPropertyValue("RebuildMUNRulesForPowerCubeRootAliasesApplied") != Boolean.TRUE) //$NON-NLS-1$
        {
            traceNodeCondition(false, "This transformation is not applicable yet.", trace); //$NON-NLS-1$
            return false;
        }

        traceNodeCondition(true, "This transformation is applicable.", trace); //$NON-NLS-1$
        return true;
    }

    /**
     * Insert a tag group before the group of the overlapping column and add a tag row to the edge mapping.
     *
     * @param overlapCol -- the overlapping column
     * @param overlappingRowPosition -- the position of the overlapping row in its cycle
     * @param mdxEdge -- the edge
     * @param environment -- the planning environment
     * @return true if a tag was added
     */
    /*
     * add tag: <m, n> { <, Sep95, >, <, Nov95, >, <, Dec95, >, <, Jan96, >, <, Feb96, >, <, Mar96, > }
     */
    public static boolean addTagToGroup(final AbstractOLAPColumn overlapCol, final int overlappingRowPosition, final MDXEdge mdxEdge, final PlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();

        MDXQuery mdxQuery = (MDXQuery) mdxEdge.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        IHierarchy hierarchy = overlapCol.getHierarchy();
        AbstractMDXSet matchGroup = overlapCol.getCogMDXGroup();

        if (matchGroup == null) {
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "matchGroup == null");//$NON-NLS-1$
        }

        // Since CogMDXGroup can be split into two parts: default member and tag, I need to add extra check
        // here to make sure the group can be tagged.
        if (((CogMDXGroup) matchGroup).getTagType() != null) {
            return false;
        }

        boolean tagAdded = false;

        CogMDXGroup tagGroup = (CogMDXGroup) factory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);

        MDXSet mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);

        MDXCalculatedMemberReference tag = MDXBuilder.buildTagMember(factory, hierarchy, mdxQuery);
        mdxSet.addChild(tag);

        tagGroup.addChild(mdxSet);

        IXQEQueryNode parent = matchGroup.getParent();
        // A group referenced through set aliases can have several parents; a tag group and tag row
        // are added for each.
        List<IXQEQueryNode> parents = getParents(parent, mdxEdge);
        for (IXQEQueryNode currParent : parents) {
            AbstractMDXSet matchGroupParent = (AbstractMDXSet) currParent;

            // When the parent is not an MDXSet, a new set is inserted above the match group so the
            // tag group can be its sibling.
            if (currParent.getType() != OLAPNodeTypeEnum.MDX_SET) {
                if (!currParent.isOfCategories(new int[]{OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.MDX_EDGE, OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION})) {
                    throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "!currParent.isOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP)");//$NON-NLS-1$
                }

                mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);
                matchGroup.insertParent(mdxSet);
                matchGroupParent = mdxSet;
            }

            CogMDXGroup topGroup = null;
            CogMDXGroup lastGroup = null;

            AbstractMDXSet ancestorSet = (AbstractMDXSet) matchGroup.getAncestorOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET);
            List<IHierarchy> projHierarchies = ancestorSet.getHierarchyInfo().getProjectedHierarchies();

            // For a multi-hierarchy ancestor, the tag is nested into a chain of groups, one per
            // projected hierarchy in projection order; the overlapping hierarchy gets the tag
            // group and every other one gets a default member (or a tag member for TM/TMR without
            // local OLAP).
            if( projHierarchies.size() > 1 ) {

                for(IHierarchy projHierarchy : projHierarchies ){

                    // If the hierarchy appears more than once, tagGroup would be added under
                    // itself; the code assumes it appears once.
                    if( projHierarchy.equals(hierarchy) ){
                        if( topGroup == null ){
                            topGroup = tagGroup;
                        }

                        if( lastGroup == null ){
                            lastGroup = tagGroup;
                        }else{
                            lastGroup.addChild(tagGroup);
                            lastGroup = tagGroup;
                        }
                    }else{
                        mdxSet = (MDXSet) factory.createNode(OLAPNodeTypeEnum.MDX_SET);

                        if ((mdxQuery.getDataSourceType().equals("TM") || //$NON-NLS-1$
                            mdxQuery.getDataSourceType().equals("TMR")) && //$NON-NLS-1$
                            !mdxQuery.getCapabilities().isSupported("v5.useLocalOLAP")) //$NON-NLS-1$
                        {
                            mdxSet.addChild(MDXBuilder.buildTagMember(factory, projHierarchy, mdxQuery));
                        }else{
                            MDXDefaultMember mdxDefaultMember = MDXBuilder.buildMDXDefaultMemberExpr(factory, projHierarchy);
                            mdxSet.addChild(mdxDefaultMember);
                        }

                        CogMDXGroup currDefaultMemberGroup = (CogMDXGroup) factory.createNode(OLAPNodeTypeEnum.COGMDX_GROUP);
                        currDefaultMemberGroup.addChild(mdxSet);

                        if (topGroup == null) {
                            topGroup = currDefaultMemberGroup;
                        }

                        if (lastGroup == null) {
                            lastGroup = currDefaultMemberGroup;
                        }
                        else {
                            lastGroup.addChild(currDefaultMemberGroup);
                            lastGroup = currDefaultMemberGroup;
                        }
                    }
                }
            }else{
                topGroup = tagGroup;
            }

            // Add the newly-created cogmdx group as a child of matchGroup.getParent().
            // Check that the parent is not a CogMDXSetAliasReference so the order of the parents and children
            // in the group is correct.
            if (matchGroupParent.getType() == OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION) {
               matchGroupParent = (AbstractMDXSet) matchGroupParent.getParent();
            }
            matchGroupParent.addChildBeforeNode(topGroup, matchGroup);

            // One tag row is inserted per parent, all at the same position.
            if (tag != null) {
                addTagToEdgeMapping(overlapCol, tag, overlappingRowPosition, mdxEdge, environment);
                tagAdded = true;
            }
        }

        return tagAdded;
    }

    /**
     * Collect the parents to tag under, following set alias definitions to their projected references.
     *
     * @param parent -- the starting parent node
     * @param mdxEdge -- the edge
     * @return the list of parents
     */
    public static List<IXQEQueryNode> getParents(IXQEQueryNode parent, final MDXEdge mdxEdge) {

        List<IXQEQueryNode> parents = new ArrayList<IXQEQueryNode>();
        // Climbs through category 1078 nodes and alias definitions (1004) until a plain parent is
        // found.
        while (parent.isOfCategory(OLAPNodeTypeEnum.TNODE_ABSTRACT_MDX_SET) || parent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION) {
            if (parent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION) {
                MDXSetAliasDefinition mdxSetAliasDefinition = (MDXSetAliasDefinition) parent;
                List<MDXSetAliasReference> setAliasRefs = mdxSetAliasDefinition.getSetAliasRefs();

                // Each alias reference projected on this edge is followed to its own parent,
                // recursively.
                for (MDXSetAliasReference setAliasRef : setAliasRefs) {
                    if (!mdxEdge.isProjectedDescendant(setAliasRef)) {
                        continue;
                    }

                    parent = setAliasRef.getParent();

                    List<IXQEQueryNode> tmpParents = getParents(parent, mdxEdge);
                    if (!(tmpParents.isEmpty())) {
                        parents.addAll(tmpParents);
                    }
                }

                if (parents.size() > 0) {
                    return parents;
                }
                else{
                    // With no projected references, the definition itself is the parent, but only
                    // if it lies in the edge.
                    if (mdxEdge.isProjectedDescendant(mdxSetAliasDefinition)) {
                        parents.add(parent);
                        return parents;
                    }
                    else{
                        // An alias definition outside the edge without projected references is an internal error
                        throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "parent.getType() == OLAPNodeTypeEnum.MDX_SET_ALIAS_DEFINITION");//$NON-NLS-1$
                    }
                }
            }

            parent = parent.getParent();
        }

        // Normal parent
        parents.add(parent);
        return parents;
    }

    /**
     * Insert a tag row for the tag into the cycle of the overlapping column's row.
     *
     * @param overlappingColumn -- the overlapping column
     * @param tag -- the tag member
     * @param overlappingRowPosition -- the position to insert the tag row at
     * @param mdxEdge -- the edge
     * @param environment -- the planning environment
     */
    public static void addTagToEdgeMapping(final AbstractOLAPColumn overlappingColumn, final MDXCalculatedMemberReference tag, final int overlappingRowPosition, final MDXEdge mdxEdge, final PlanningEnvironment environment)
    {
        AbstractOLAPRow row = overlappingColumn.getParentRow();
        OLAPRowCycle parentRow = (OLAPRowCycle) row.getParentRow();
        OLAPRow tagRow = createOLAPRowForTagging(overlappingColumn, tag, mdxEdge, environment);

        // Inserting at the overlapping row's index places the tag row directly before that row.
        parentRow.insertRow(tagRow, overlappingRowPosition);
    }

    /**
     * Create a tag row holding a single column for the tag.
     *
     * @param overlappingColumn -- the overlapping column
     * @param tag -- the tag member
     * @param mdxEdge -- the edge
     * @param environment -- the planning environment
     * @return the tag row
     */
    public static OLAPRow createOLAPRowForTagging(final AbstractOLAPColumn overlappingColumn, final MDXCalculatedMemberReference tag, final MDXEdge mdxEdge, final PlanningEnvironment environment)
    {
        EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();

        // The tag row carries a Remove action so its tag member is dropped from the result.
        OLAPRow tagRow = (OLAPRow) edgeElementFactory.createEdgeElementByType(0);
        Remove action = new Remove();
        tagRow.addAction(action);

        OLAPColumn tagColumn = (OLAPColumn) edgeElementFactory.createEdgeElementByType(2);
        tagColumn.addRule(tag);

        // The tag column takes the overlapping column's tuple position and hierarchy so it lines
        // up with it.
        tagColumn.setTuplePosition(overlappingColumn.getTuplePosition());
        tagColumn.setHierarchy(overlappingColumn.getHierarchy());
        CogMDXGroup tagGroup = (CogMDXGroup) tag.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_GROUP);
        tagColumn.setAbstractMDXSetProperties(tagGroup);

        // Make the tag hierarchy a report one if the
        // overlapping hierarchy is a report one.
        if (tagColumn.getRules().getIsReportHierarchy() == null) {
            Set<IHierarchy> reportHierarchies = mdxEdge.getReportHierarchies();
            tagColumn.getRules().setReportHierarchy(reportHierarchies.contains(overlappingColumn.getHierarchy()));
        }
        tagGroup.setAbstractOLAPColumn(tagColumn);

        tagRow.addColumn(tagColumn, false);
        tagRow.setTag(true);

        return tagRow;
    }

}
