package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * Utility transformation which detects V5 IN 
 * expressions which were not transformed as an AND or OR expression,
 * and issues a suitable exception
 *
 */
public class ValidateV5InExpression extends Transformation
{
	/**
	 * Constructor which defines the characteristics of this transformation.
	 */
	public ValidateV5InExpression()
	{
        // Any matching node that passes the query condition ends planning with an error, so this
        // acts as a final check rather than a rewrite.
        mName = "Validate V5 In Expression.";
        // Runs in the lowest pass, after the conversions that would have rewritten a valid IN
        // expression.
        mPassNumbers = new int[] { V5TransformationLibrary.LOWEST_PASS_NUMBER };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_IN_EXP };
	}

	/**
	 * {@inheritDoc}
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Let's get various things to pass to the message
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Assumes an MDX query ancestor exists. passesQueryCondition returns true only when one
		// does.
		String queryName = mdxQuery.getRefQueryProperty();
		// Stays null when the IN expression is not under a data item reference, and is passed to
		// the message that way.
		String dataItemName = null;
		// find the dataItem, if there is one
		V5DataItemRef v5DataItemRef =  (V5DataItemRef)node.getAncestorOfType(V5NodeTypeEnum.DATAITEMREF);

		if (null != v5DataItemRef)
		{
			dataItemName = v5DataItemRef.getDataItemRefProperty();
		}
		
		// Always throws. No path returns normally.
		throw new XQERuntimeException( XQEMessageKeys.PLN_InvalidFilterExpression, queryName, dataItemName);
	}
	
	/**
	 * 
	 * The following conditions are checked:
	 * 1) is not in a detail filter
	 * 2) is directly under a V5 filter expression within an MDX query
	 */
	public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
        XQETrace trace = environment.getTrace();
        
        boolean status = false;
        
        // is contained in a detail filter ?
        IXQEQueryNode detailFilterNode = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        // IN expressions inside a detail filter are allowed and never reported.
        if (detailFilterNode == null)
        {
        	traceQueryCondition( true, "The node is not within a Cog MDX Detail Filter", trace);
        	
        	// Reported only when the direct parent is a V5 filter expression node and an MDX query
        	// ancestor exists. Otherwise the status stays false.
        	if (node.getParent() != null && node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN)
        	{
        		IXQEQueryNode mdxQuery = node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
        		status = (null != mdxQuery);
        		traceQueryCondition( status , "The node is within V5 filter expression under an MDX query.", trace);
        	}
        }
        
   		if (! status)
        {
    		traceQueryCondition( status , "The transformation is not applicable.", trace);
        }
   		
   		return status;
	}

}
