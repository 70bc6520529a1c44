package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This class contains an RQP transformation that converts an IN predicate on a list of values
 *  into one on a table of values.
 *  <pre>
 * This transformation
 *  <pre>
 *  
 * ...PREDICATE[
 *     FID "P0_PROD_GROUP_ETL"
 *   IN
 *      LIST[VALUELIST
 *        NSUBSLIT "Golf Equipment"
 *      VALUELIST
 *        NSUBSLIT "Golf Equipment"
 *    ]
 *  ]
 *  
 * is transformed into  
 *  
 * ...PREDICATE[
 *     FID "P0_PROD_GROUP_ETL"
 *   IN
 *      TABLEVALUE[
 *        VALUELIST[
 *          CNSUBSLIT "Golf Equipment"
 *        ]
 *        VALUELIST[
 *          CNSUBSLIT "Golf Equipment"
 *         ]
 *    ]
 *  ]
 * </pre>
 *
 */
public class ConvertInRowValuesListToTableValue extends RQETransformation
{
    /**
     * Registered for pass 1 on node type 301076 only; the name string set below is what traces
     * report, whatever it says.
     */
    public ConvertInRowValuesListToTableValue()
    {
        mName = "Convert DIFFERENCE aggregate.";
        mPassNumbers = new int[] {1};
        mTypes = new int[] {SQLNodeTypeEnum.SQLIN};
    }

    /**
     * Replaces the right hand side of the predicate with a table value node.
     * 
     * @param pNode:
     *            The node to which the transformation can be applied.
     * @param pEnv:
     *            transformation environment
     */
    @Override
    public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
        IXQENodeFactory pNodeFactory = pEnv.getNodeFactory();
        // Swaps the right hand side for a fresh 301039 node while keeping its children, so the
        // value lists stay in place beneath the new node.
        pNode.getChild(1).exchange(pNodeFactory.createNode(SQLNodeTypeEnum.SQLTABLEVALUECONSTRUCTOR), true);
    }


    /**
     * This checks the environment and node for transformation. The query block must be
     * foreign, the right hand side must be a list of value lists and the data source
     * must support converting the row constructor list to a table.
     * 
     * @param pNode:
     *            The node being considered.
     * @param pEnv:
     *            transformation environment
     * @return <code>true</code> if it passes only.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
    	XQETrace pTrace = pEnv.getTrace();
        // No enclosing query block gives null, and the condition then fails without touching the
        // data source.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock) pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        boolean status = null!=pQueryBlock && pQueryBlock.isForeign();

        if (status)
        {
            // Reset so that only the full shape check plus the capability can turn the condition
            // back on.
            status = false;
            SQLQueryNode pInRHS = (SQLQueryNode)pNode.getChild(1);
            // Only the first child of the list is checked for type 301040; later children are
            // assumed to have the same form.
            if (pInRHS.getNodeType() == SQLNodeTypeEnum.SQLVALUELIST &&
            	pInRHS.getChild(0).getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR)
            {
                IDataSourceCapabilities pDSCapabilities = pQueryBlock.getDataSource().getCapabilities();
                // The conversion is opt in: a data source that does not list this capability keeps
                // the plain list form.
                if(pDSCapabilities.isSupported("constructors.row.inListToTable")){
                	status = true;
                }              	
            }
        }
        // Both outcomes are traced, so a skipped conversion still shows up in the trace.
        if (status) {
            traceQueryCondition(status, "Row Constructor List needs to be converted to table.", pTrace);
        } else {
        	traceQueryCondition(status, "Row Constructor List doesn't need to be converted to table.",pTrace);
        }
        return status;
    }


}
