package com.norbevia.xqe.transformation.relational.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This transformation creates the default decoration for grouped ValueSet node from V5 result.
 * 
 */
public class InitializeGroupedV5ValueSetDecoration extends RQPTransformation
{
	public InitializeGroupedV5ValueSetDecoration()
	{
		mName = "Create grouped V5ValueSet decoration."; //$NON-NLS-1$
		// Shares pass 87 and node type with the ungrouped variant; the two are kept apart only by
		// whether refDataItem is present.
		mPassNumbers = new int[] { 87 };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		// V5 value set nodes
		mTypes = new int[] { V5NodeTypeEnum.VALUESET };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode rqpSQL = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
		//the closest ancestor of type dataset is the root of the data set
		IXQEQueryNode dataset = node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		
		// Move the rowset property from this node to the decoration node.
		RSAPIEdgeRowset rsapiRowset = (RSAPIEdgeRowset) node.getPropertyValue("RSAPIEdgeRowset"); //$NON-NLS-1$
		// Removed so the rowset lives only on the decoration and is not picked up again from the
		// value set node.
		node.removeProperty("RSAPIEdgeRowset"); //$NON-NLS-1$
		
		//Create a decoration and insert into the tree
		SQLValueDecoration dNode = (SQLValueDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
		dNode.setRSAPIRowsetProperty(rsapiRowset);
		
		// copy over the data item references of the group body, header and footer
		IXQEQueryNode[] groupBody = node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
		// Only the first group body, header or footer child is copied; any further ones are
		// ignored.
		if (groupBody != null && groupBody.length > 0)
		{
			V5GroupBody gb = (V5GroupBody)groupBody[0];
			IXQEQueryNode[] groupBodyDataItemRefs = gb.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
			dNode.setGroupBodyDataItemRefs(groupBodyDataItemRefs);
		}
		
		IXQEQueryNode[] groupHeader = node.getChildrenOfType(V5NodeTypeEnum.GROUPHEADER);
		if (groupHeader != null && groupHeader.length > 0)
		{
			V5GroupHeader gh = (V5GroupHeader)groupHeader[0];
			RSAPIEdgeRowset ghRSAPIRowset = gh.getRSAPIEdgeRowset();
			dNode.setGroupHeaderRSAPIRowsetProperty(ghRSAPIRowset);
			
			IXQEQueryNode[] groupHeaderDataItemRefs = gh.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
			dNode.setGroupHeaderDataItemRefs(groupHeaderDataItemRefs);
		}
		
		IXQEQueryNode[] groupFooter = node.getChildrenOfType(V5NodeTypeEnum.GROUPFOOTER);
		if (groupFooter != null && groupFooter.length > 0)
		{
			V5GroupFooter gf = (V5GroupFooter)groupFooter[0];
			// The footer rowset is read from the generic property, while the header uses its typed
			// getter.
			RSAPIEdgeRowset gfRSAPIRowset = (RSAPIEdgeRowset)gf.getPropertyValue("RSAPIEdgeRowset"); //$NON-NLS-1$
			dNode.setGroupFooterRSAPIRowsetProperty(gfRSAPIRowset);
			
			IXQEQueryNode[] groupFooterDataItemRefs = gf.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
			dNode.setGroupFooterDataItemRefs(groupFooterDataItemRefs);
		}
		
		// Checked after the decoration is built, so a missing dataset fails here before anything
		// is inserted into the tree.
		if (null == dataset)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_NotYetSupported_INTERNAL,
					"InitializeGroupedV5ValueSetDecoration requires dataset"); //$NON-NLS-1$
		}
		
		//if the dataset already has a decoration node, insert the new decoration above it.
		IXQEQueryNode[] existingDecorationNode = dataset.getChildrenOfType(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
		if ((existingDecorationNode != null) && (existingDecorationNode.length > 0))
		{
			// Stacking above an existing decoration keeps every decoration of the dataset in one
			// chain above the RQPSQL node.
			existingDecorationNode[0].insertParent(dNode);
		}
		else
		{
			// otherwise insert the decoration above the RQPSQL node.
			rqpSQL.insertParent(dNode);
		}
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		if (!super.passesNodeCondition(node, environment))
		{
			return false;
		}

		XQETrace trace = environment.getTrace();

		// Only process the v5ValueSet node if it has a refDataItem property
		if (node.getPropertyValue("refDataItem") == null) //$NON-NLS-1$
		{
			traceNodeCondition(false,"The V5ValueSet node has no refDataItem property.",trace); //$NON-NLS-1$
			return false;
		}

		// Only process the v5ValueSet node if it has an RQPSQL ancestor
		if (node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL) == null)
		{
			traceNodeCondition(false,"The V5ValueSet node has no RQPSQL ancestor.",trace); //$NON-NLS-1$
			return false;
		}

		traceNodeCondition(true, "Need to create the default decoration for this value set.", trace); //$NON-NLS-1$

		return true;
	}
}
