package com.norbevia.xqe.transformation.rsapi;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

/**
 * <p>Used as the transformation for a single transformation library pass to
 * add an RS API dataset to the QRD in the AST.</p>
 *
 */
public class AddRSAPIDataset extends Transformation
{
    /**
     * This constructor initializes the transformation name, transformation
     * pass numbers, and types that it is associated with.
     */
    public AddRSAPIDataset()
    {
        mName = "Add RS API Dataset to QRD.";
        mPassNumbers =  new int[1];
        // Runs in pass 0, before the edge and group body transformations, which need the dataset
        // as an ancestor.
        mPassNumbers[0] = 0;
        mTypes = new int[1];
        mTypes[0] = V5NodeTypeEnum.QUERYRESULTDEFINITION; // V5 query result definition
    }

    /**
     * The transformation applies if the node's parent is not an RS API dataset,
     * a V5 query or a node of type 601026, or if the parent is a non-tabular
     * V5 query that is not forced from DMR to RQP.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        boolean status = false;
        XQETrace trace = environment.getTrace();
        IXQEQueryNode parent = node.getParent();
        // A parent of one of these types normally means a dataset is already in place, and only a
        // non-tabular V5 query without forceDMRtoRQP still passes.
        int[] types = { RSAPINodeTypeEnum.DATASET, V5NodeTypeEnum.QUERY, LocalProcessingNodeTypeEnum.V5_MASTERDETAIL_WINDOW }; 

        if (!parent.isOfTypes(types))
        {
            status = true;
        }
        else if (parent.getType() == V5NodeTypeEnum.QUERY && !((V5Query)parent).isTabular())
        {
            // This is a reference comparison with Boolean.TRUE, so the check depends on the getter
            // returning that cached instance for a true value.
            if (Boolean.TRUE != parent.getBooleanPropertyValue("forceDMRtoRQP"))
            {
                status = true;
            }
        }

        if (status)
        {
            traceNodeCondition(status, "No RS API dataset has been assigned to the QRD yet.", trace); //$NON-NLS-1$
        }
        else
        {
            traceNodeCondition(status, "An RS API dataset has already been assigned to the QRD.", trace); //$NON-NLS-1$
        }

        return status;
    }

    /**
     * Create the dataset and initialize it with available information
     * from the v5 query result definition node.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition)node;
        RSAPIDataset dataset = (RSAPIDataset)environment.getNodeFactory().createNode(RSAPINodeTypeEnum.DATASET);
        dataset.setReturnDataItemNameInPartialDataset(environment);

        // Only the presence of the property matters here, not its value.
        if(v5QRD.getPropertyValue("isDetailQuery") != null)
            dataset.setForDetailQuery(true);

        dataset.setName((String)v5QRD.getPropertyValue("name"));
        if(v5QRD.getOriginalRefQueryProperty() != null){
            dataset.setOriginalRefQueryName(v5QRD.getOriginalRefQueryProperty());
        }
        dataset.setRefQueryName((String)v5QRD.getPropertyValue("refQuery"));
        dataset.setIncludeEmptyCells(environment.getRequestEnvironment().getIncludeEmptyCells());

        // insert new dataset node into tree
        v5QRD.insertParent(dataset);
        environment.getNodeIndex().addNode(dataset);

        // The query is looked up only after the insertion, because the lookup starts from the
        // dataset.
        V5Query v5Query = RSAPIUtilities.findQueryAssociatedWithDataset(dataset);
        Integer xMdxNodeId = (Integer) v5Query.getPropertyValue("xmdxNodeId");
        if (xMdxNodeId != null)
        {
            dataset.setXmdxNodeId(xMdxNodeId.intValue());
        }

        // Determine if the associated QRD is a Passthrough QRD
        IXQEQueryNode source = v5Query.getFirstChildByType(V5NodeTypeEnum.SOURCE);
        if (source != null)
        {
            IXQEQueryNode sqlQuery = source.getFirstChildByType(V5NodeTypeEnum.SQLQUERY);
            if (sqlQuery != null)
            {
                dataset.setForSqlQuery(true);
            }
        }
        // Determine if the associated QRD is a DMR query.
        boolean associatedQueryIsDMR = v5Query.isDMR();
        dataset.setForDMRReport(associatedQueryIsDMR);
        
        // use the governors of the QRD, or those of the query if the QRD has none
        Governors governors = null;
        // The QRD's governors take priority over the query's; at least one of them must be
        // present, because governors is dereferenced below without a null check.
        Object govProperty = v5QRD.getPropertyValue("governors");
        if (govProperty != null)
        {
            governors = (Governors) govProperty;
        }
        else
        {
            governors = (Governors)v5Query.getPropertyValue("governors");
        }
        dataset.setGovernors(governors);

        dataset.setQueryFeedbacks(v5QRD.getQueryFeedbacks());

        Governors.ExecutionOptimization optimization = governors.getExecutionOptimization();
        // Any optimization other than ALLROWS turns off optimizing for all rows.
        if(!optimization.equals(Governors.ExecutionOptimization.ALLROWS))
        {
            dataset.setOptimizeForAllRows(false);
        }
        else 
        {
            dataset.setOptimizeForAllRows(true);
        }
        // use SAP MUN as business key if the governors ask for it
        dataset.setUseSAPMUNAsBusinessKey(governors.getUseSAPMUNAsBusinessKey()); 
        
        // populate rsapi transferMembers flag
        dataset.setTransferMembers(v5QRD.getBooleanPropertyValue("transferMembers", Boolean.valueOf(false))); //$NON-NLS-1$     
    }
}
