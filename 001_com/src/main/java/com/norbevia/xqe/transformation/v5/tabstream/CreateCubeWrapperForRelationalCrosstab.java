package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Tabstream needs a V5Source node which contains a CubeWrapper. This
 * transformation creates the CubeWrapper for a relational crosstab and
 * stores it in the V5Source of the current V5QueryResultDefinition.
 */
public final class CreateCubeWrapperForRelationalCrosstab extends Transformation
{
    public CreateCubeWrapperForRelationalCrosstab()
    {
        // Runs in pass 6 on query result definitions (type 101055), before within clauses in that
        // pass can test for the wrapper.
        mName = "Wrap V5DataItem in Relational CrossTab to level or measure.";
        mPassNumbers = new int[] { 6 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    }

    /**
     * The pattern of the tree that this transformation rewrites looks like this:</br>
     *  
     * </pre> <code> 
     *      old expression:<br/>
     *      QueryResultDefinition<br/>
     *          Query<br/>
     *              Source<br/>
	 *              DataItems<br/>
	 *              Summarization/validationInformation<br/>
     * 
     *      new expression:<br/>
	 *      QueryResultDefinition<br/>
	 *          Query<br/>
	 *              Source needTabularStream=CubeWrapper<br/>
	 *                  None<br/>
     *              DataItems<br/>
	 *              Summarization/validationInformation<br/>
     * </code></pre>
     *      
     * @param node - A node to transform.
     * @param environment - A PlanningEnvironment.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        // The query set ancestor is passed to the CubeWrapper factory, together with the node's
        // governors.
        V5QuerySet querySet = (V5QuerySet) node.
                getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
        V5Query v5Query = v5QRD.getV5Query();
        V5Source src = v5Query.getV5Source();
        // create the CubeWrapper and set its relational data source
        CubeWrapper theCubeWrapper =TabStreamUtil.createCubeWrapperAndSetRelDatasource(
                environment, null, null, src, querySet, node.getGovernors());
        
        // detach the child nodes of current source node
        src.detachChildren();
        // save the result set name in the CubeWrapper
        
        theCubeWrapper.setTabularResultSetName((String) 
        		v5QRD.getPropertyValue(
        				"tabstreamDefinition"));
        // save the cube wrapper in the source as property.
        src.setPropertyValue(
                "needTabularStream", theCubeWrapper);
        // Assumes an RSAPIDataset ancestor of type 401005 exists; the cast result is used without
        // a null check.
        RSAPIDataset dataset = (RSAPIDataset) node.getAncestorOfType(
        		RSAPINodeTypeEnum.DATASET);
        // the source dataset of this DOM is a relational crosstab
        dataset.setForXtabRelational(true);
    }

    /**
     * This method is here to check the V5QueryResultDefinition node. It should
     * be in Relational crosstab and not have the cube wrapper yet.
     * 
     * @param node - a V5QueryResultDefinition.
     * @param environment - a PlanningEnvironment.
     * @return boolean True if the tests pass and thus the transformation
     *         should be applied, False if not.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        Object tabDef = node.getPropertyValue(
        		"tabstreamDefinition");
        if (tabDef != null)
        {
            V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) node;
            V5Query v5Query = v5QRD.getV5Query();
            V5Source src = v5Query.getV5Source();
            Object cube = src.getPropertyValue(
                    "needTabularStream");
            // Once the wrapper is stored, this test becomes false, so the wrapper is built only
            // once per query result definition.
            status = !(cube instanceof CubeWrapper);
        }
        if (status)
        {
            traceNodeCondition(status, 
            		"need to create CubeWrapper for relatioanl crosstab.", trace);
        } else
        {
            traceNodeCondition(status, 
            		"don't create CubeWrapper for relatioanl crosstab.", trace);
        }
        return status;
    }
}
