package com.norbevia.xqe.transformation.olap.edgemapping;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXGroup;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.runtree.olap.edgemapping.AbstractOLAPColumn;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPEdgeMappingException;
import com.norbevia.xqe.runtree.olap.edgemapping.OLAPRow;
import com.norbevia.xqe.runtree.olap.edgemapping.edgeelementfactory.EdgeElementFactory;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CalcMemberReferencePrefixes;

import java.util.List;

/**
 * This class implements a transformation which builds OLAPColumns and OLAPRows for the two
 * groups of an innermost Crossjoin.
 */
public class BuildOLAPRowsForInnermostCrossJoin extends Transformation {

    private static final String RSAPI_DATA_ITEM_LIST_NULL = "rsapiDataItemList == null";

    /**
     * This class constructor sets the initial transformation's attributes.
     */
    public BuildOLAPRowsForInnermostCrossJoin() {
        mName = "This transformation builds OLAPRow nodes for an innermost MDXCrossjoin.";

        mPassNumbers = new int[] {35};
        mTypes = new int[] {OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_REPORTSUMMARY};
    }

    /**
     * This method builds one OLAPRow for each RSAPIDataItem of the second CogMDXGroup of the
     * MDXCrossjoin, each row combining a column of the first group with a column of the second group.
     * 
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The node is one group of the crossjoin, so its parent is the MDXCrossjoin; the rows are
        // always built from both groups whichever child matched.
        final CogMDXGroup firstGroup = (CogMDXGroup)node.getParent().getChild(0);
        final CogMDXGroup secondGroup = (CogMDXGroup)node.getParent().getChild(1);
        
        // The edge is looked up from the second group; passesQueryCondition has already checked
        // that one exists and carries an XOLAPEdgeMapping.
        final MDXEdge mdxEdge = (MDXEdge)secondGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        
        final EdgeElementFactory edgeElementFactory = environment.getEdgeElementFactory();
        AbstractOLAPColumn firstColumn = null;

        // Only the first data item of the first group is used; every row shares this one column,
        // at position 0.
        final List<RSAPIDataItem> firstItems = firstGroup.getRSAPIDataItemList();
        if (firstItems != null) {
            int position = 0;
            firstColumn = BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
                    2,
                    firstGroup,
                    mdxEdge,
                    edgeElementFactory,
                    position,
                    firstItems.get(0),
                    null);
        } else {
            // Any normalization column built here is discarded, because a null first list always
            // ends in the exception below.
            if (BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(secondGroup)
                    || CalcMemberReferencePrefixes.isNormalizationMeasure(secondGroup.getChild(0))) {
                firstColumn = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(secondGroup, mdxEdge,
                        edgeElementFactory);
            }
            // A first group without data items cannot be paired, so this always fails the
            // transformation.
            throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, RSAPI_DATA_ITEM_LIST_NULL);
        }

        final List<RSAPIDataItem> secondItems = secondGroup.getRSAPIDataItemList();
        if (secondItems != null) {

            // The original first column goes into the first row and every later row gets a copy,
            // since a column can belong to only one row.
            boolean isFirstRow = true;
            for (final RSAPIDataItem rsapiDataItem : secondItems) {

                final OLAPRow rowNode = (OLAPRow)edgeElementFactory.createEdgeElementByType(0);

                // indexOf returns the first equal item, so duplicate items in the list all get the
                // position of the first one.
                final int itemPosition = secondItems.indexOf(rsapiDataItem);

                final AbstractOLAPColumn itemColumn = BuildXOLAPEdgeMappingUtilities.createAbstractOLAPColumn(
                        2,
                        secondGroup,
                        mdxEdge,
                        edgeElementFactory,
                        itemPosition,
                        rsapiDataItem,
                        null);

                AbstractOLAPColumn rowFirstColumn = firstColumn;
                // With an empty second list no row is built and the original first column is never
                // attached.
                if (!isFirstRow) {
                    // only the first time we use the AbstractOLAPColumn's original, after that we have to use copies.
                    rowFirstColumn = (AbstractOLAPColumn)firstColumn.copy(edgeElementFactory, true);
                }

                // The first group's column is added first and the second group's column second,
                // with the true flag only on the second column.
                rowNode.addColumn(rowFirstColumn, false);
                rowNode.addColumn(itemColumn, true);
                isFirstRow = false;
            }

        } else {
            // This row is only filled and attached to the second group for a normalization group;
            // any other group ends in the exception below.
            final OLAPRow rowNode = (OLAPRow)edgeElementFactory.createEdgeElementByType(0);
            
            if (BuildXOLAPEdgeMappingUtilities.isDefaultMemberHierNormalizationGroup(secondGroup)
                    || CalcMemberReferencePrefixes.isNormalizationMeasure(secondGroup.getChild(0))) {
                
                final AbstractOLAPColumn secondColumn = BuildXOLAPEdgeMappingUtilities.createHierarchyNormalizationOLAPColumn(secondGroup, mdxEdge,
                        edgeElementFactory);

                rowNode.addColumn(firstColumn, false);
                rowNode.addColumn(secondColumn, true);

                secondGroup.setAbstractOLAPRow(rowNode);
                
                // for a non detail group body value ancestor we explicitly add a remove action
                // to the normalization row
                final CogMDXGroup ancestorGroup = (CogMDXGroup)secondGroup.getAncestorOfCategory(OLAPNodeTypeEnum.COGMDX_GROUP);
                // The remove action is added only when the nearest ancestor group is a non-detail
                // group body value.
                if ((ancestorGroup != null) && (ancestorGroup.isNonDetailGroupBodyValue())) {
                    rowNode.addRemoveAction(edgeElementFactory);
                }

            } else {
                // A null second list that is not a normalization group ends in this exception.
                throw new OLAPEdgeMappingException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, RSAPI_DATA_ITEM_LIST_NULL);
            }
        }
    }

    /**
     * This method ensures that the required transformation's condition is met.<BR>
     * In particular, this method ensures that these conditions are met:<BR>
     * <OL>
     * <LI> The target CogMDXGroup is under an MDXEdge which has an associated XOLAPEdgeMapping.
     * <LI> The target CogMDXGroup has no AbstractOLAPColumn associated.
     * <LI> The target CogMDXGroup is a child of an MDXCrossjoin of two CogMDXGroups, and that
     * MDXCrossjoin is the second of the two children of a CogMDXGroup.
     * </OL>
     * 
     * @param node
     *            The IXQEQueryNode node required by the transformation.
     * @param environment
     *            The PlanningEnvironment required by the transformation.
     * @return true if the required rule condition is met, false otherwise.
     * @see com.norbevia.xqe.query.engine.Transformation#passesQueryCondition(com.norbevia.xqe.ast.IXQEQueryNode,
     *      com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment) {

        final XQETrace trace = environment.getTrace();

        final CogMDXGroup cogMDXGroup = (CogMDXGroup) node;

        final MDXEdge mdxEdge = (MDXEdge)cogMDXGroup.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
        if (mdxEdge == null) {
            traceQueryCondition(false, "The target CogMDXGroup is not under a MDXEdge node.", trace);
            return false;
        }

        if (mdxEdge.getXOLAPEdgeMapping() == null) {
            traceQueryCondition(false, "The target's ancestor MDXEdge has not yet an associated XOLAPEdgeMapping.", trace);
            return false;
        }
        
        // A non-null column list means the group already has its columns, so the transformation is
        // not run a second time.
        if (cogMDXGroup.getAbstractOLAPColumnList() != null) {
            traceNodeCondition(false, "This transformation was applied already.", trace);
            return false;
        }
        
        // The parent must be a crossjoin of exactly two CogMDXGroups, because apply casts both
        // children without checking.
        if (cogMDXGroup.getParent().getType() == OLAPNodeTypeEnum.MDX_CROSSJOIN
                && cogMDXGroup.getParent().getChild(0).getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                && cogMDXGroup.getParent().getChild(1).getType() == OLAPNodeTypeEnum.COGMDX_GROUP) {

            final MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)cogMDXGroup.getParent();
            
            // The crossjoin must be the second of exactly two children of a group, so that it is
            // the innermost nesting.
            if (mdxCrossjoin.getParent().getType() == OLAPNodeTypeEnum.COGMDX_GROUP
                    && mdxCrossjoin.getParent().getNumberChildren() == 2
                    && mdxCrossjoin.getParent().getChild(1) == mdxCrossjoin) {
                
                // we consider applying this transformation only if the crossjoin
                // is the second child of the parent MDXGroup.
                
                traceQueryCondition(true, "The target CogMDXGroup is the a child of an MDXCrossjoin.", trace);
                return true;
            }
        }
        traceNodeCondition(false, "This transformation is not applicable.", trace);
        return false;
    }

    /**
     * This method ensures that the local transformation's condition is met.<BR>
     * In particular, this method ensures that the CogMDXGroup cannot project an empty set and that it is actually projected within
     * the query.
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
        final AbstractMDXSet groupSet = (AbstractMDXSet)cogMDXGroup.getChild(0);
        // a group projecting an empty set needs no row
        if (groupSet.getType() == OLAPNodeTypeEnum.COGMDX_EMPTYSET) {
            traceNodeCondition(false, "The target CogMDXGroup projects an empty set.", trace);
            return false;
        }
        
        // A group hidden by head suppression gets no row.
        if (BuildOLAPRowForInnermost.isNotProjectedWithinHeadSuppression(cogMDXGroup)) {
            traceNodeCondition(false, "The target CogMDXGroup is not projected.", trace);
            return false;
        }
        
        traceNodeCondition(true, "The transformation is applicable.", trace);
        return true;
    }
}
