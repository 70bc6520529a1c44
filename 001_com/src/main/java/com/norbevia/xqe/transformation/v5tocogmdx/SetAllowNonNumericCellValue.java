/*
 * Marks the dataset of a TMR query as allowing non-numeric cell values. passesNodeCondition runs
 * on each MDXQuery node in pass 12. It requires an RSAPIDataset ancestor whose
 * allowNonNumericCellValue is still null, and a data source type that DataSourceTypeEnum.isTMR
 * accepts. apply then sets the flag to TRUE on that dataset and reports the tree as modified.
 * Because the flag is no longer null afterwards, the condition fails on later visits, and a value
 * that was set earlier by anything else is never overwritten.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * For TMR providers, sets allowNonNumericCellValue on the RSAPIDataset ancestor when it is not set yet.
 */
public class SetAllowNonNumericCellValue extends Transformation
{

    public SetAllowNonNumericCellValue()
    {
        super();
        mName = "Normalize query hierarchies.";
        mPassNumbers = new int[] { 12 };
        mTypes = new int[] { OLAPNodeTypeEnum.MDX_QUERY };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        rsapiDataset.setAllowNonNumericCellValue(Boolean.TRUE);
        environment.setTreeHasBeenModified();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.norbevia.xqe.query.engine.ITransformation#passesNodeCondition(com.norbevia.xqe.ast .IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        final XQETrace trace = environment.getTrace();

        // find RSAPIDataset
        final RSAPIDataset rsapiDataset = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if ( rsapiDataset == null )
        {
            traceNodeCondition(false, "No RSAPIDataset ancestor was found.", trace);
            return false;
        }

        // check if allowNonNumericCellValue has been set
        if ( null != rsapiDataset.getAllowNonNumericCellValue() )
        {
            traceNodeCondition(false, "RSAPIDataset's allowNonNumericCellValues is set already.", trace);
            return false;
        }

        // check for TMR provider
        final MDXQuery mdxQuery = (MDXQuery) node;
        final String providerCode = mdxQuery.getDataSourceType();
        if ( DataSourceTypeEnum.isTMR(providerCode) == false )
        {
            traceNodeCondition(false, "This transformation is not applicable for provider" + " of type " + providerCode + "." , trace );
            return false;
        }

        traceNodeCondition(true, "The transformation is applicable.", trace);
        return true;
    }

}
