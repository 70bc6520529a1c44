package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPICellRowset;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.rsapi.RSAPIRowset;
import com.norbevia.xqe.rsapi.RSAPIUsage;
import com.norbevia.xqe.trace.XQETrace;

/**
 * <p>Used as the transformation for a single transformation library pass to add a bogus cell rowset node to the report result in the AST.</p>
 *
 */
public class AddRSAPICellRowset extends Transformation
{
    private static final String STRING_VALUE = "value"; //$NON-NLS-1$
    private static final String STRING_ADD_CELL_ROWSET = "AddCellRowset"; //$NON-NLS-1$
    
    public AddRSAPICellRowset()
    {
        mName = "Add RS API cell rowset to a QRD.";
        // Runs once, in pass 1, on query result definition nodes of type 101055.
        mPassNumbers =  new int[1];
        mPassNumbers[0] = 1;
        mTypes = new int[1];
        mTypes[0] = V5NodeTypeEnum.QUERYRESULTDEFINITION; // V5 query result definition
    }
 
    /**
     * The purpose of this transformation is to add a bogus cell rowset for generating empty cells.
     *
     * The condition for applying this transformation is that the QRD has a measure rowset and
     * it has multiple edges which implies a cross tab / table structure.
     */
    @Override
    @SuppressWarnings("boxing")
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();

        // A QRD with no RS API dataset above it is skipped, so this transformation depends on
        // AddRSAPIDataset having run in an earlier pass.
        RSAPIDataset dataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataset == null)
        {
            return status;
        }

        // The AddCellRowset property is set by apply and keeps the cell rowset from being added
        // twice.
        Boolean value = (Boolean)node.getPropertyValue(STRING_ADD_CELL_ROWSET);
        if (value != null && value.booleanValue())
        {
            return status;
        }

        if (dataset.isCrossTabReport())
        {
            // we have multiple edges.  Make sure that we have a measure rowset as well
            boolean containsMeasureRowset = false;
            RSAPIEdge[] edges = dataset.getEdges();
            // The search stops at the first measure rowset found on any edge, and an edge with
            // null rowsets is skipped.
            for (int i = 0; i < edges.length; i++)
            {
                RSAPIRowset[] rowsets = edges[i].getRowsets();
                if (rowsets != null)
                {
                    for (int j = 0; j < rowsets.length; j++)
                    {
                        if (rowsets[j].isMeasureRowset())
                        {
                            containsMeasureRowset = true;
                            break;
                        }
                    }

                    if (containsMeasureRowset)
                    {
                        break;
                    }
                }
            }
            
            if (containsMeasureRowset)
            {
                status = true;
                traceNodeCondition(status, "The QRD has multiple edges and a measure rowset.", trace); //$NON-NLS-1$
            }
            else
            {
                status = false;
                traceNodeCondition(status, "The QRD has multiple edges but no measure rowset.", trace); //$NON-NLS-1$
            }
        }
        else
        {
            status = false;
            traceNodeCondition(status, "The QRD does not represent a cross tab, so it has no cell rowset.", trace); //$NON-NLS-1$
        }

        return status;
    }

    /**
     * Add an RS API cell rowset to the RS API dataset.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RSAPICellRowset cellRowset = new RSAPICellRowset();
        RSAPIDataset dataset = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        // The cell rowset carries a single nullable variant FACT item named "value" at index 0,
        // with id 0.
        cellRowset.setRowsetId(0);

        RSAPIDataItem dataItem = new RSAPIDataItem();
        dataItem.setDataType(VariantType.VARIANT);
        dataItem.setUsage(RSAPIUsage.FACT);
        dataItem.setNullable(true);
        dataItem.setName(STRING_VALUE);
        dataItem.setLabel(STRING_VALUE);
        cellRowset.setDataItem(0, dataItem);

        dataset.setCellRowset(cellRowset);

        // Marks the QRD so that passesNodeCondition rejects it on any later visit.
        node.setPropertyValue(STRING_ADD_CELL_ROWSET, Boolean.TRUE);
    }
}
