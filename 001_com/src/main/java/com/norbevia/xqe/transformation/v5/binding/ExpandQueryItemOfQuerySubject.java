/*
 * Replaces a bound reference to a query item of a query subject with that item's own value
 * expression, during pass 26, when the query targets a non-relational cube. passesNodeCondition
 * checks these conditions in order: the node lies inside a V5 query; the query's first model data
 * source has a cube that is not relational; the metadata is a query item of a query subject; that
 * subject has no model filters; and the item's expression still has text once refobj and
 * expression tags are stripped. apply then obtains the value expression, flags multipart
 * identifiers with their origin, and exchanges the result for the node.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItemOfQuerySubject;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;

import java.util.List;

/**
 * Bind to query item of query subject.
 */
public class ExpandQueryItemOfQuerySubject extends Transformation
{

	public ExpandQueryItemOfQuerySubject()
	{
		mName = "Expand query item of query subject"; //$NON-NLS-1$
		mPassNumbers = new int[]
		{ 26 };
		mTypes = new int[]
		{ V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{

		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		IXQEQueryNode exprNode = v5BoundID
				.getV5ValueExpression(environment);
		DMRUtilities.isDMRExpressionHasSummaryFunction(environment, v5BoundID, exprNode);

		// Only multipart identifiers receive the origin flag. Other expression kinds are exchanged
		// without a mark.
		if (exprNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER )
		{
			((V5MultiPartIdentifier)exprNode).setCreatedFromQueryItemOfQuerySubject();
		}
		
		// replace exprNode with current node
		node.exchange(exprNode);
	}

	/**
	 * This regular expression matches opening or closing refobj and expression tags. Removing them
	 * lets the emptiness test see whether any real text is left. For example, "<expression>
	 * </expression>" reduces to a space, trims to length 0, and is rejected.
	 */
	private static final String PREFIX = "</?refobj>" + "|" //$NON-NLS-1$ //$NON-NLS-2$
			+ "</?expression>"; //$NON-NLS-1$

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace xqeTrace = environment.getTrace();
		V5Query query = (V5Query) node
				.getAncestorOfType(V5NodeTypeEnum.QUERY);
		if (query == null)
		{
			traceNodeCondition(false,
					"The query item is not in a v5 query.", xqeTrace);
			return false;
		}
		List<IModelDataSource> dataSources = query
				.getMetadataConnectionMetadataPath(environment)
				.getModelDataSources();
		ICube cube = null;
		// Only the first model data source is consulted. With no data sources, cube stays null and
		// the node is rejected as non-OLAP.
		if (dataSources.size() > 0)
		{
			cube = dataSources.get(0).getCube();
		}

		if (cube == null || cube.getModelDataSource().isRelational())
		{
			traceNodeCondition(false,
					"The query is not against OLAP data source.", //$NON-NLS-1$
					xqeTrace);
			return false;
		}

		V5BoundModelIdentifier v5BoundID = (V5BoundModelIdentifier) node;
		IMetadata metadata = v5BoundID.getMetadata();
		// Both the object type and the interface must match, so a plain query item outside a query
		// subject is left alone.
		if (metadata == null
				|| !(metadata.getObjectType() == MetadataType.QUERY_ITEM && (metadata instanceof IQueryItemOfQuerySubject)))
		{
			traceNodeCondition(false,
					"The not is not a query item of query subject.", xqeTrace);
			return false;
		}

		// See if filtered
		if (!(((IQueryItemOfQuerySubject) metadata).getQuerySubject()
				.getFilters().isEmpty()))
		{
			traceNodeCondition(false,
					"The query item belongs to a query subject that contains model filters.", //$NON-NLS-1$
					xqeTrace);
			return false;
		}
		// See if has an expression
		String expr = ((IQueryItemOfQuerySubject) metadata).getExpression();
		// A null expression is rejected, and so is one made only of whitespace and the stripped
		// tags.
		if (expr != null
				&& expr.replaceAll(PREFIX, "").trim().length() != 0) { //$NON-NLS-1$
			traceNodeCondition(true,
					"Query item of query subject needs to be expanded.", //$NON-NLS-1$
					xqeTrace);
			return true;
		}
		traceNodeCondition(false,
				"Query item of query subject does not have an valid expression.", //$NON-NLS-1$ 
				xqeTrace);
		return false;
	}

}
