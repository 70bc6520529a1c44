package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;
import java.util.Set;

/**
 * AST under each query should be clone only once.
 * This transformation handles the cases where same query object is used for more than one QRD.
 * It over writes the AST for such queries by clones. 
 *
 */
public class CloneQueryUsedByMultipleQRDs extends Transformation {

    public CloneQueryUsedByMultipleQRDs()
    {
        super();

        mName = "Clone query referenced by multiple QRDs.";
        mPassNumbers  = new int[] { 3 };
        mTypes = new int[] { V5NodeTypeEnum.QUERYSET};
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }
    
	private static final String REFERENCED_BY_XTAB_QRD = "refByXtabQrd"; 
    public static final String QUERY_NOT_CLONED = "notClonedDespiteBeingRefByMultipleQRDs";
    private static final String STR_TRUE = "true";
    
    /* (non-Javadoc)
     * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
     */
    @Override
    public void apply(IXQEQueryNode node,
            PlanningEnvironment environment) {

        // Both loops walk the QRDs in the same order, so the marks set by the first loop are
        // visible to every QRD in the second.
        IXQEQueryNode[] qrds = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        boolean isGetParam = environment.getRequestEnvironment().isGetParametersRequest();
        Set<String> refQueryOfQRDWithMasterDetailLink = new HashSet<String>();
        if(isGetParam)
        {
	        // Mark the queries referenced by any XTAB QRD, and collect the referenced
	        // queries of list QRDs with a master detail link. Queries in either group
	        // are still cloned below.
	        for (IXQEQueryNode currentNode : qrds)
	        {
	            V5QueryResultDefinition q = (V5QueryResultDefinition)currentNode;
	            V5Query query = q.getV5Query();
	            // A QRD that is not a list is treated as an XTAB QRD here.
	            if(!q.isList())
	        	{
	        		query.setBooleanPropertyValue(REFERENCED_BY_XTAB_QRD,STR_TRUE);
	        	}
	            else if(q.getFirstChildByType(V5NodeTypeEnum.MASTERDETAILLINK) != null)
	            {
	            	// The names are collected so that list QRDs sharing a referenced query with a
	            	// master detail QRD are cloned too.
	            	refQueryOfQRDWithMasterDetailLink.add(q.getRefQueryProperty());
	            }
	        }
        }
        
        for (IXQEQueryNode currentNode : qrds)
        {
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)currentNode;
            V5Query query = qrd.getV5Query();
            // The first QRD to reach a query claims it through rootQRDName and uses it unchanged;
            // only later QRDs pointing at the same query get a clone.
            Object rootQrdName = query.getPropertyValue("rootQRDName");
            if (rootQrdName != null) 
            {
            	if (isGetParam)
            	{
            		// In case of get params request, only the queries referenced
            		// by xtab or QRDs with master detail link get cloned
            		if(query.getBooleanPropertyValue(REFERENCED_BY_XTAB_QRD) != null ||
            				qrd.getFirstChildByType(V5NodeTypeEnum.MASTERDETAILLINK) != null ||
            				refQueryOfQRDWithMasterDetailLink.contains(qrd.getRefQueryProperty()))
            		{
            			qrd.cloneReferencedQuery(environment);
            		}
            		else
            		{
            			query.setPropertyValue(QUERY_NOT_CLONED,STR_TRUE);
            			// The tree has to be flagged as modified because only a property changed
            			// and no node was exchanged.
            			environment.setTreeHasBeenModified();
            		}
            	}
            	else
            	{
            		qrd.cloneReferencedQuery(environment);
            	}
            }
            else 
            {
                query.setStringPropertyValue("rootQRDName",qrd.getName());
            }
            
            
        }
    }

    @Override 
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQEQueryNode[] qrds = node.getChildrenOfTypeOrdered(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // No QRDs means no query to clone
        if ( qrds.length == 0 ) 
        {
            // This traces true but returns false, so the trace text does not match the result.
            traceQueryCondition(true, "No QRDs where found.", environment.getTrace());
            return false;
        }
        traceQueryCondition(true, "Always applied.", environment.getTrace());
        return true;
    }
}
