package com.norbevia.xqe.transformation.olap.provider.tm1;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

/**
 * Turns off null suppression across edges when the non-empty settings of the edges differ.
 */
public final class SetNullSuppressionQueryHint extends TM1Transformation {

	public SetNullSuppressionQueryHint() {
		mName = "Set Null Suppression Query Hint";
		mPassNumbers = new int[] {46};
		// Applied to the query node.
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_QUERY};
	}

	@Override
	public void apply(IXQEQueryNode query, PlanningEnvironment p) {
		((MDXQuery)query).setPropertyValue("nullSuppressionAcrossEdges", Boolean.FALSE);
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode query, PlanningEnvironment p)
	{
		XQETrace trace = p.getTrace();
		if (!super.passesNodeCondition(query, p)) {
			return false;
		}
		
		// if the flag is already set then there is nothing more for us to do.
		if (null != ((MDXQuery)query).getNullSuppressionQueryHint()) {
			traceQueryCondition(false, "The 'nullSuppressionAcrossEdges' flag is already set on the MDXQuery node.", trace);
			return false;
		}
		
		// Compute whether we have both an (a) edge that has nonEmpty = TRUE and (b) an edge that has
		// nonEmpty = FALSE or not specified

		MDXEdge[] edges = ((MDXQuery)query).getEdges();
		boolean bFoundNonEmpty = false;
		boolean bFoundNonEmptyOff = false;
		
		boolean bFoundNonMeasureDim = false;

		MDXHierInfo hierInfo;
		IDimension dim;
		IHierarchy h;
		List<IHierarchy> projectedHierarchies;	
		for (int i = 0; i < edges.length; i++) {
			hierInfo = edges[i].getHierarchyInfo();

			// only edges projecting a non-measure dimension are considered
			projectedHierarchies = hierInfo.getProjectedHierarchies();
			// Reset per edge; an edge that projects only measures counts toward neither flag.
			bFoundNonMeasureDim = false;
			for (IHierarchy hierarchy : projectedHierarchies) {
			    h = hierarchy;
				dim = h.getDimension();
			
				if (!dim.isMeasuresDimension()) {
	    				bFoundNonMeasureDim = true;	
	    				break;
				}
			}
			
			if (bFoundNonMeasureDim) { 
    			boolean bNonEmpty = edges[i].getMDXNonEmptyProperty();
    			if (bNonEmpty) {
    				bFoundNonEmpty = true;
    			}
    			else{
    				bFoundNonEmptyOff = true;
    			}
			}
		}
		// if at least one edge's nonEmpty property is different from what the other edges' non Empty properties are, set the property

		if (bFoundNonEmpty && bFoundNonEmptyOff) {
			traceQueryCondition(true, "The MDXQuery node has the 'nullSuppressionAcrossEdges' flag set to false.", trace);
			return true;
		}
		else {
			// if all of the nonEmpty properties are the same, do not bother adding this property
			traceQueryCondition(true, "The MDXQuery node has the 'nullSuppressionAcrossEdges' flag unset.", trace);
			return false;
		}
	}
}
