/*
 * Removes every query result definition directly under a query set when the query set names
 * datasets to retrieve but none of those names matches one of its definitions. passesNodeCondition
 * makes this decision and traces each outcome. apply then detaches the definitions without
 * checking again, so it relies on the condition having passed first. The rule handles query set
 * nodes in the single pass given to the constructor.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Remove Query Result Definitions (QRD) if no name in the
 * "retrieveDataset" property refers to an existing QRD.
 *
 */
public final class RemoveQRDsOnInvalidRetrieveDataset extends Transformation
{
	/**
	 * Class constructor.
	 */
	public RemoveQRDsOnInvalidRetrieveDataset(int passNbr)
	{
		mName          = "Remove QRDs on invalid retrieveDataset";
		mPassNumbers   = new int[]{passNbr};
		mTypes         = new int[]{V5NodeTypeEnum.QUERYSET};
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode queryNode, PlanningEnvironment planEnv)
	{
	    XQETrace trace = planEnv.getTrace();
	    V5QuerySet queryset = (V5QuerySet) queryNode;
        boolean passesCondition = false;

	    // A null array means the retrieveDataset property is absent. This check has to come before
	    // the length test below, which would otherwise throw.
	    String[] retrieveDatasetArray = queryset.getRetrieveDatasetArray();
	    if (retrieveDatasetArray == null)
	    {
	        traceQueryCondition(passesCondition, "No retrieveDataset is present.", trace);
	        return passesCondition;
	    }
	    
	    // An empty array also fails, so removal needs at least one name.
	    if (retrieveDatasetArray.length > 0)
	    {
	        // A query set with no definitions fails too, because there would be nothing to remove.
	        if (! queryset.hasNoQRDs())
	        {
	            boolean allRetrieveDatasetAreInvalid = true;
	            // Each name is looked up as a definition, and the first hit ends the loop because
	            // one valid name keeps all definitions. For example, names {a, b} with only b
	            // defined give false.
	            for (String aRetrieveDataset : retrieveDatasetArray)
	            {
	                if (null != queryset.getQRD(aRetrieveDataset))
	                {
	                    allRetrieveDatasetAreInvalid = false;
	                    break;
	                }
	            }
	            
	            if (allRetrieveDatasetAreInvalid)
	            {
	                passesCondition = true;
	                traceQueryCondition(passesCondition, "All retrieveDataset are invalid.", trace);
	            }
	            else
	            {
	                passesCondition = false;
	                traceQueryCondition(passesCondition, "At least one retrieveDataset is valid.", trace);
	            }
	        }
	        else
	        {
	            passesCondition = false;
	            traceQueryCondition(passesCondition, "No QRD.", trace);
	            return passesCondition;
	        }
	    }
	    else
	    {
	        passesCondition = false;
	        traceQueryCondition(passesCondition, "No retrieveDataset element is present.", trace);
	        return passesCondition;
	    }
	    
	    // Only the passing path reaches this debug line; every failing branch above has already
	    // returned or left the flag false.
	    if (passesCondition)
	    {
	        XQEDebugLog.err.println("INVALID retrieveDataset (RemoveQRDsOnInvalidRetrieveDataset)");
	    }
	    
	    return passesCondition;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.Transformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.PlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode queryNode, PlanningEnvironment planEnv)
	{
		// Remove QRDs
	    IXQEQueryNode [] qrdArray = queryNode.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
	    // The children are collected into an array once, before any of them is detached.
	    for (IXQEQueryNode aQRD : qrdArray)
	    {
	        aQRD.detach();
	    }
	}
}
