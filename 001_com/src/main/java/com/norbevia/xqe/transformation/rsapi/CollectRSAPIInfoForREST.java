/*
 * Builds, for a dataset bound for the REST query service, a map from each result edge's ID to a
 * list of row descriptions, each listing the rowset columns that make up one kind of row on that
 * edge. collectRowInfo starts a row at every innermost edge group, then adds columns from that
 * group and each enclosing edge group outward through createRowColumnForEdgeGroup. For list
 * reports, createRowColumnForListSummary adds an extra row per group header or footer, holding the
 * summary's own columns plus those of the enclosing groups. Structure that breaks these
 * expectations, such as a value set without a rowset, throws IllegalStateException. The map is
 * stored on the dataset, and a stored map stops the transformation from running again.
 */
package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.rowInfo.ColumnInfo;
import com.norbevia.xqe.util.rowInfo.RowInfo;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * This transform will find all QS_RowInfo for the C-tree. When finishing this
 * transform, section method {@code RSAPIDataset.getRESTRowInfo()} will be
 * available.
 * <p>
 * <p>
 * The data structure will like this:
 * {Edge1ID:{{row1,Column1},{row1,Column2},...},{{row2,Column1},{row2,Column2}
 * ,...},Edge2ID:{{row1,Column1},{row1,Column2},...},{{row2,Column1},{row2,
 * Column2},...}...}
 * <p>
 * <p>
 * Basically, RowInfo for each edge will get the drill through info from deepest
 * edge group to outer most.<br>
 * For example if grouping is like below: S1 --->V1 (S1: ReferencedDataItem) -->
 * S2 --->V2 (S2: ReferencedDataItem)--->V3 (V3: <not Referenced DataItem>
 * Then the rowinfo will be: row1: S2,S1
 *
 */
public class CollectRSAPIInfoForREST extends Transformation
{
    /**
     * Messages for IllegalStateException, each naming the condition that failed.
     */
    private static final String ROW_INFO_IS_EMPTY = "rowInfo.isEmpty()";
    private static final String ROW_SET_IS_NULL = "rowSet == null";
    private static final String VS_IS_NULL = "vs == null";
    private static final String ERR_MSG = "dataItemOrdinal == RSAPIEdgeRowset.REF_DATA_ITEM_ORDINAL";

    /**
     * Initializes a new instance of the
     * {@code CollectRSAPIInfoForREST} class.
     */
    public CollectRSAPIInfoForREST()
    {
        mName = "Collect RSAPI info for processing query service REST resultset.";
        // Runs in pass 1 and is offered only RSAPIDataset nodes, which is why apply and
        // passesNodeCondition can cast without checking.
        mPassNumbers = new int[] { 1 };
        // RSAPIDataset nodes
        mTypes = new int[] { RSAPINodeTypeEnum.DATASET };
        mMode = QTEAbstractTransformation.Mode.INDEXED;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RSAPIDataset dataset = (RSAPIDataset) node;
        LinkedHashMap<Integer, List<RowInfo>> qsRowInfo = collectRowInfo(dataset);
        // Storing a non-null map is what makes passesNodeCondition reject this dataset later, so
        // collection happens once per dataset.
        dataset.setRESTRowInfo(qsRowInfo);
        environment.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        RSAPIDataset dataset = (RSAPIDataset) node;
        // The parent must be a V5QuerySet
        if (dataset.getParent() != null && dataset.getParent().getType() == V5NodeTypeEnum.QUERYSET)
        {
            // The checks below make collection wait until the layout is valid and data item types
            // have been adjusted; until the dataset's flags say so, it is skipped.
            if (!((V5QuerySet) dataset.getParent()).isForREST())
            {
                traceNodeCondition(false, "Is not for query-service.", trace);
                return false;
            }
            if (dataset.isInvalidReport())
            {
                traceNodeCondition(false, "The report layout has not yet been validated.", trace);
                return false;
            }
            if (!dataset.getDataTypesAdjusted())
            {
                traceNodeCondition(false, "No attempt has been made to adjust data item types.", trace);
                return false;
            }
            if (dataset.getRESTRowInfo() != null)
            {
                traceNodeCondition(false, "QS_RowInfo has been already collected.", trace);
                return false;
            }
            traceNodeCondition(true, "QS_RowInfo needs to be collected.", trace);
            return true;
        }
        // A dataset with no parent, or one under any other node type, is never processed.
        traceNodeCondition(false, "Parent is not a V5QuerySet.", trace);
        return false;
    }

    private static LinkedHashMap<Integer, List<RowInfo>> collectRowInfo(RSAPIDataset dataset)
    {

        // Looked up among the dataset's children; its absence, or a missing V5Query below, throws
        // instead of producing a partial map.
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) dataset
            .getFirstChildByType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        if (v5QRD == null) { throw new IllegalStateException("v5QRD == null"); }

        V5Query v5Query = v5QRD.getV5Query();
        if (v5Query == null) { throw new IllegalStateException("v5Query == null"); }

        // Decides whether FACT items in group bodies are kept as non-detail columns; see
        // createRowColumnForEdgeGroup.
        boolean isRelStyle = v5Query.isRelStyle();

        // Shared by all edges and not reset per edge: two innermost groups on the first edge get
        // ids 0 and 1, and one on the second edge gets 2.
        int rowId = 0;

        // Keeps edges in the order they are found; a repeated edge ID would replace the earlier
        // list.
        LinkedHashMap<Integer, List<RowInfo>> allRowInfo = new LinkedHashMap<Integer, List<RowInfo>>();

        // Result edges
        IXQEQueryNode[] edges = v5QRD.getDescendantsOfType(V5NodeTypeEnum.EDGE, false);
        for (IXQEQueryNode edge : edges)
        {
            List<RowInfo> rowInfoList = new ArrayList<RowInfo>();

            // Create Row info for each innermost edge group
            List<IXQEQueryNode> edgeGroups = edge.getDescendantsOfTypeOrdered(V5NodeTypeEnum.EDGEGROUP, false);
            for (IXQEQueryNode edgeGroup : edgeGroups)
            {
                // Only innermost groups start a row; outer groups contribute columns through the
                // ancestor walk below.
                if (edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length > 0)
                {
                    continue;
                }

                RowInfo rowInfo = new RowInfo(rowId++);
                createRowColumnForEdgeGroup(edgeGroup, rowInfo, isRelStyle);

                // Walk from the innermost group outward so each row gets columns for every
                // grouping level above it: with G1 enclosing G2 enclosing G3, the row for G3 takes
                // columns from G3, then G2, then G1.
                IXQEQueryNode ancestorGroup = edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                while (ancestorGroup != null)
                {
                    createRowColumnForEdgeGroup(ancestorGroup, rowInfo, isRelStyle);
                    ancestorGroup = ancestorGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                }

                rowInfoList.add(rowInfo);

                // Add group header/footer rows of the innermost group for List report
                if (dataset.isListReport())
                {
                    // Summary rows of the innermost group follow its detail row directly, header
                    // before footer; a group lacking either summary adds nothing for it.
                    createRowColumnForListSummary(edgeGroup, rowInfoList, isRelStyle, V5NodeTypeEnum.GROUPHEADER);
                    createRowColumnForListSummary(edgeGroup, rowInfoList, isRelStyle, V5NodeTypeEnum.GROUPFOOTER);
                }
            }

            // Add Group header/footer info of the outer groups for List report
            List<Integer> processedGroups = new ArrayList<Integer>();
            // Outer groups enclose several innermost groups, so their summary rows come after all
            // detail rows and once per group id, tracked in processedGroups: with G1 enclosing
            // leaves G2 and G3, G1's header and footer are added while walking up from G2 and
            // skipped when walking up from G3.
            if (dataset.isListReport())
            {
                for (IXQEQueryNode edgeGroup : edgeGroups)
                {
                    if (edgeGroup.getChildrenOfType(V5NodeTypeEnum.EDGEGROUP).length > 0)
                    {
                        continue;
                    }
                    IXQEQueryNode ancestorGroup = edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                    while (ancestorGroup != null)
                    {
                        if (processedGroups.contains(ancestorGroup.getId()) == false)
                        {
                            createRowColumnForListSummary(ancestorGroup, rowInfoList, isRelStyle,
                                V5NodeTypeEnum.GROUPHEADER);
                            createRowColumnForListSummary(ancestorGroup, rowInfoList, isRelStyle,
                                V5NodeTypeEnum.GROUPFOOTER);
                            processedGroups.add(ancestorGroup.getId());
                        }
                        ancestorGroup = ancestorGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
                    }
                }
            }

            // Every node found as type EDGE is cast to V5Edge to read its edge ID.
            allRowInfo.put(((V5Edge) edge).getEdgeID(), rowInfoList);
        }

        return allRowInfo;
    }

    private static void createRowColumnForEdgeGroup(IXQEQueryNode edgeGroup, RowInfo rowInfo, boolean isRelStyle)
    {
        // Each edge group needs a value set carrying an edge rowset; missing either throws.
        V5ValueSet vs = (V5ValueSet) edgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        if (vs == null) { throw new IllegalStateException(VS_IS_NULL); }

        RSAPIEdgeRowset rowSet = vs.getRSAPIEdgeRowset();
        if (rowSet == null) { throw new IllegalStateException(ROW_SET_IS_NULL); }

        // May be null, which is accepted only when the rowset has a referenced data item.
        IXQEQueryNode groupBody = vs.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);
        // Two shapes: a rowset grouped on a referenced data item yields one key column plus
        // non-detail columns from the group body, and a rowset without one yields a column per
        // group-body item.
        if (rowSet.getRefDataItem() != null)
        {
            RSAPIDataItem rsapiDataItem = rowSet.getRefDataItem();
            // The key column gets ordinal -1 rather than a position from getDataItemOrdinalByName.
            ColumnInfo rc = new ColumnInfo(rowSet.getRowsetId(), -1, rsapiDataItem.getName(), rowSet.getName());

            // Identify this rowset is header/footer rowset
            if (rowSet.isHeaderRowset())
            {
                rc.setHeader(true);
            }
            if (rowSet.isFooterRowset())
            {
                rc.setFooter(true);
            }

            // An alias is set only when the planning environment's metadata connection is a
            // MoserMetadataConnection, the item's model reference exists and is not one itself,
            // and that reference has a connection; the alias comes from mapping that connection
            // through the environment's Moser connection.
            if (vs.getPlanningEnvironment() != null && rsapiDataItem.getModelReference() != null &&
                vs.getPlanningEnvironment().getMetadataConnection() != null &&
                vs.getPlanningEnvironment().getMetadataConnection() instanceof MoserMetadataConnection &&
                !(rsapiDataItem.getModelReference() instanceof MoserMetadataConnection))
            {
                IMetadata modelRef = rsapiDataItem.getModelReference();
                if (modelRef.getConnection() != null)
                {
                    MoserMetadataConnection mmConnection = (MoserMetadataConnection) vs.getPlanningEnvironment()
                        .getMetadataConnection();
                    String alias = mmConnection.getAliasMFWMetadataConnection(modelRef.getConnection());
                    rc.setMoserAlias(alias);
                }
            }

            // The key column goes in through addFirstColumnInfo, while plain group-body columns in
            // the other branch go through addLastColumnInfo.
            rowInfo.addFirstColumnInfo(rc);

            if (null != groupBody)
            {
                for (IXQEQueryNode child : groupBody.getChildren())
                {
                    // V5DataItemRef children
                    if (child.getType() == V5NodeTypeEnum.DATAITEMREF)
                    {
                        V5DataItemRef dataItemRef = (V5DataItemRef) child;
                        String dataItemId = dataItemRef.getDataItemRefProperty();
                        int dataItemOrdinal = rowSet.getDataItemOrdinalByName(dataItemId);
                        RSAPIDataItem nonDetailDataItem = rowSet.getDataItem(dataItemOrdinal);
                        // In non-relational queries FACT items are left out, so only the remaining
                        // items become non-detail columns.
                        if (!isRelStyle && nonDetailDataItem.getUsage() == RSAPIUsage.FACT)
                        {
                            continue;
                        }

                        // A name the rowset does not know gives -1 and throws.
                        if (dataItemOrdinal == -1)
                        {
                            throw new IllegalStateException(ERR_MSG);
                        }

                        ColumnInfo nonDetailCol = new ColumnInfo(rowSet.getRowsetId(), dataItemOrdinal, dataItemId,
                            rowSet.getName());
                        nonDetailCol.setNonDetail(true);

                        rowInfo.addColumnInfo(nonDetailCol, 0, dataItemOrdinal + 1);
                    }
                }
            }
            // Returning here keeps the group-body branch below, and its empty-row check, to
            // rowsets without a referenced item.
            return;
        }

        // Without a referenced item the group body is the only source of columns, so it must
        // exist.
        if (groupBody == null) { throw new IllegalStateException("groupBody == null && rowSet.getRefDataItem() == null"); }
        for (IXQEQueryNode child : groupBody.getChildren())
        {
            if (child.getType() == V5NodeTypeEnum.DATAITEMREF)
            {
                V5DataItemRef dataItemRef = (V5DataItemRef) child;
                String dataItemId = dataItemRef.getDataItemRefProperty();
                int dataItemOrdinal = rowSet.getDataItemOrdinalByName(dataItemId);

                if (dataItemOrdinal == -1) { throw new IllegalStateException(ERR_MSG); }

                ColumnInfo rc = new ColumnInfo(rowSet.getRowsetId(), dataItemOrdinal, dataItemId, rowSet.getName());
                rowInfo.addLastColumnInfo(rc);
            }
        }
        // rowInfo may already hold columns from inner groups, so this throws only when neither
        // they nor this group supplied any column.
        if (rowInfo.isEmpty()) { throw new IllegalStateException(ROW_INFO_IS_EMPTY); }
    }

    private static boolean createRowColumnForListSummary(IXQEQueryNode edgeGroup, List<RowInfo> rowInfoList, boolean isRelStyle, int summaryType)
    {
        V5ValueSet vs = (V5ValueSet) edgeGroup.getFirstChildByType(V5NodeTypeEnum.VALUESET);
        if (vs == null) { throw new IllegalStateException(VS_IS_NULL); }

        // summaryType selects the value set's group header or group footer child.
        IXQEQueryNode summaryNode = vs.getFirstChildByType(summaryType);
        // A group without that summary adds no row.
        if (summaryNode == null) { return false; }

        RSAPIEdgeRowset rowSet = null;
        // Group header
        if (summaryType == V5NodeTypeEnum.GROUPHEADER)
        {
            rowSet = ((V5GroupHeader) summaryNode).getRSAPIEdgeRowset();
        }
        else
        {
            rowSet = ((V5GroupFooter) summaryNode).getRSAPIEdgeRowset();
        }

        if (rowSet == null) { throw new IllegalStateException(ROW_SET_IS_NULL); }
        // Summary rows are numbered by their position in this edge's list, not by the rowId
        // counter in collectRowInfo.
        RowInfo rowInfo = new RowInfo(rowInfoList.size());

        for (IXQEQueryNode child : summaryNode.getChildren())
        {
            if (child.getType() == V5NodeTypeEnum.DATAITEMREF)
            {
                V5DataItemRef dataItemRef = (V5DataItemRef) child;
                String dataItemId = dataItemRef.getDataItemRefProperty();
                int dataItemOrdinal = rowSet.getDataItemOrdinalByName(dataItemId);

                if (dataItemOrdinal == -1) { throw new IllegalStateException(ERR_MSG); }

                ColumnInfo rc = new ColumnInfo(rowSet.getRowsetId(), dataItemOrdinal, dataItemId, rowSet.getName());
                // The header or footer flag follows the summary node's class.
                if (summaryNode instanceof V5GroupHeader)
                {
                    rc.setHeader(true);
                }
                else
                {
                    rc.setFooter(true);
                }
                rowInfo.addLastColumnInfo(rc);
            }
        }
        // A summary with no data item references throws.
        if (rowInfo.isEmpty()) { throw new IllegalStateException(ROW_INFO_IS_EMPTY); }

        // Starts at the enclosing group, not edgeGroup itself, so a summary row holds its own
        // columns plus those of each outer group, without the body columns of the group that owns
        // the summary.
        IXQEQueryNode ancestorGroup = edgeGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        while (ancestorGroup != null)
        {
            createRowColumnForEdgeGroup(ancestorGroup, rowInfo, isRelStyle);
            ancestorGroup = ancestorGroup.getAncestorOfType(V5NodeTypeEnum.EDGEGROUP);
        }

        rowInfoList.add(rowInfo);
        return true;
    }

}
