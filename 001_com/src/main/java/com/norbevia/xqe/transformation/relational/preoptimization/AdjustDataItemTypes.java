/*
 * Copies the results of SQL binding back onto the report dataset: for a query block directly under
 * a SQL value decoration, each query item's data type, nullability, SQL column name and index,
 * model reference and adjust flag are written to the matching data items of the enclosing
 * dataset's edge rowsets. Query items and aliases are paired by position, the alias list coming
 * from the dataset's first child, and an alias names the rowset and column to update.
 * passesNodeCondition requires that alias list to exist and the block not yet to carry the
 * adjustedDataItemTypes marker, which apply always sets, so each block is adjusted once.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.Governors;

import java.util.List;

/**
 * Adjusts the datatype of the dataset's DataItems to match the query items
 * of the SQL query block.
 */
public final class AdjustDataItemTypes extends RQETransformation {
    public AdjustDataItemTypes() {
        mName = "Adjust data types.";
        mPassNumbers = new int[] { 26 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        RequestEnvironment reqEnv =
            (RequestEnvironment)environment.getRequestEnvironment();
        // Nullability is copied only when the request asks for it to be resolved and is not an
        // internal request.
        boolean setIsNullable =
            reqEnv.getResolveIsNullable() && !reqEnv.isInternal();

        // Get the RSAPIDataset
        RSAPIDataset dataSet =
            (RSAPIDataset)(node.getAncestorOfType(RSAPINodeTypeEnum.DATASET));

        // For detail queries a variant type must not overwrite a type that is already determined;
        // see the checks below.
        boolean isDetailQuery = dataSet.isForDetailQuery();

        RSAPIEdge[] edges = dataSet.getEdges();

        if (node.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) {
            // Get the data types of the data items
            SQLQueryItemList queryItems =
                ((SQLQueryBlock)node).getQueryItemList();

            // Get the aliases for each rsapi data item (name from the projection)
            List<SQLAlias> aliasList =
                ((SQLValueDecoration)(dataSet.getChild(0))).getAliasList();

            Governors governors =
                environment.getExecutionEnvironment().getGovernors();
            boolean reportAsDatasource = false;
            if (governors != null) {
                reportAsDatasource = governors.getReportAsDatasource();
            }
            // Query item i is paired with alias i, so the alias list must have at least as many
            // entries as there are query items; a null alias leaves that item unused.
            for (int i = 0; i < queryItems.size(); i++) {
                SQLQueryItem qItem = queryItems.get(i);
                SQLAlias aliasNode = aliasList.get(i);
                if (aliasNode != null) {
                    IDataType dt = qItem.getDataType();
                    // An item without a data type is skipped entirely, including column name and
                    // adjust flag, unless nullability is being resolved.
                    if (dt != null || setIsNullable) {
                        Boolean bAdjust =
                            qItem.getAdjustDataTypeFromResultSet();
                        // For every data item in every rowset in every edge, if the name
                        // matches, set the datatype.
                        for (RSAPIEdge edge : edges) {
                            for (RSAPIEdgeRowset rowset : edge.getRowsets()) {
                                // Within a matching rowset, the rowset's reference data item is
                                // tried first; if it is absent or its name differs, the rowset's
                                // ordinary data items are scanned by name instead.
                                if (rowset.getName().equals(aliasNode.getRowsetName())) {
                                    RSAPIDataItem refDataItem =
                                        rowset.getRefDataItem();
                                    if (refDataItem != null &&
                                        refDataItem.getName().equals(aliasNode.getColumnName())) {
                                        if (dt != null) {
                                            refDataItem.setDataType(dt);
                                        }
                                        if (setIsNullable) {
                                            refDataItem.setNullable(qItem.isNullable());
                                        }
                                        if (reportAsDatasource) {
                                            refDataItem.setSqlColumnName(qItem.getName());
                                            refDataItem.setSqlColumnIndex(qItem.getColumnNo());
                                        }
                                        // The adjust flag is only ever raised here, never cleared;
                                        // a null flag leaves the data item unchanged.
                                        if (bAdjust == Boolean.TRUE) {
                                            refDataItem.setAdjustDataTypeFromResultSet(true);
                                        }
                                    } else {
                                        for (RSAPIDataItem dataItem : rowset.getDataItems()) {
                                            if (dataItem.getName().equals(aliasNode.getColumnName())) {
                                                // An existing model reference is kept; the query
                                                // item's reference only fills an empty one.
                                                if (dataItem.getModelReference() ==
                                                    null) {
                                                    dataItem.setModelReference(qItem.getModelReference());
                                                }
                                                if (dt != null) {
                                                    // For example, in a detail query with a variant dt,
                                                    // an item typed integer keeps its type, while a text
                                                    // item of length -1 is overwritten by the variant.
                                                    if (!isDetailQuery ||
                                                        !dt.isVariant() ||
                                                        !isDatatypeDetermined(dataItem.getDataType())) {
                                                        dataItem.setDataType(dt);
                                                    }
                                                }
                                                if (setIsNullable) {
                                                    dataItem.setNullable(qItem.isNullable());
                                                }
                                                if (reportAsDatasource) {
                                                    dataItem.setSqlColumnName(qItem.getName());
                                                    dataItem.setSqlColumnIndex(qItem.getColumnNo());
                                                }
                                                if (bAdjust ==
                                                    Boolean.TRUE) {
                                                    // The same guard as for the data type, except that a
                                                    // missing dt never blocks the flag.
                                                    if (!isDetailQuery ||
                                                        dt == null
                                                        || !dt.isVariant() ||
                                                        !isDatatypeDetermined(dataItem.getDataType())) {
                                                        dataItem.setAdjustDataTypeFromResultSet(true);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Set even when no data item matched, so passesNodeCondition rejects this block on later
        // visits.
        node.setPropertyValue("adjustedDataItemTypes", 
                Boolean.TRUE);
    }

    /**
     * A type counts as determined when it is non-null, not variant, and not a text type whose
     * length is -1, the value taken here to mean an unknown length.
     */
    private boolean isDatatypeDetermined(IDataType dt) {
        return dt != null && !dt.isVariant() && 
          !(dt.isTextType() && dt.getLength() == -1);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment) {

        XQETrace trace = environment.getTrace();

        IXQEQueryNode parent = node.getParent();
        Boolean adjusted =
            ((SQLQueryBlock)node).getBooleanPropertyValue(
                "adjustedDataItemTypes");
        
        // Only a block directly under a SQL value decoration qualifies, and a marker of false is
        // treated the same as no marker.
        boolean status =
            parent.getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE && 
                (adjusted == null || !adjusted);
        
        if (status) {
            // apply indexes the alias list of the dataset's first child, so a missing list rejects
            // the node here.
            RSAPIDataset dataSet =
                (RSAPIDataset)(parent.getAncestorOfType(RSAPINodeTypeEnum.DATASET));
            SQLValueDecoration valueDec = 
              (SQLValueDecoration) dataSet.getChild(0);
            status = valueDec.getAliasList() != null;
        }
        if (status) {
            traceQueryCondition(status, "Data types need to be adjusted.", trace);
        } else {
            traceQueryCondition(status, "Data types don't need to be adjusted.", trace);
        }
        return status;        
    }
}
