package com.norbevia.xqe.transformation.relational.decoration;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5GroupFooter;
import com.norbevia.xqe.ast.v5.result.V5GroupHeader;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.rsapi.RSAPIEdgeRowset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This class provides the logic for creating a default decoration for an ungrouped ValueSet node.
 * 
 */
public final class InitializeUnGroupedV5ValueSetDecoration extends RQPTransformation
{
	/**
	 * Runs in the same pass and on the same node type as the grouped variant; the node conditions
	 * decide which one applies.
	 */
	public InitializeUnGroupedV5ValueSetDecoration()
	{
		mName = "Create ungrouped V5ValueSet decoration."; //$NON-NLS-1$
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
		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset) node.getPropertyValue("RSAPIEdgeRowset"); //$NON-NLS-1$
		// Removed so the rowset is owned only by the decoration from now on.
		node.removeProperty("RSAPIEdgeRowset"); //$NON-NLS-1$
		
		//Create a decoration and insert into the tree
		SQLValueDecoration dNode = (SQLValueDecoration)nodeFactory.createNode(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
		dNode.setRSAPIRowsetProperty(rowset);
		
		// copy over the data item references of the group body, header and footer
		IXQEQueryNode[] groupBody = node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
		// Only the first group body, header or footer child is used; additional ones are ignored.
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
			RSAPIEdgeRowset gfRSAPIRowset = (RSAPIEdgeRowset)gf.getPropertyValue("RSAPIEdgeRowset"); //$NON-NLS-1$
			dNode.setGroupFooterRSAPIRowsetProperty(gfRSAPIRowset);
			
			IXQEQueryNode[] groupFooterDataItemRefs = gf.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
			dNode.setGroupFooterDataItemRefs(groupFooterDataItemRefs);
		}
		
		//if the dataset already has a decoration node, insert the new decoration above it.
		IXQEQueryNode[] existingDecorationNode = dataset.getChildrenOfType(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
		if ((existingDecorationNode != null) && (existingDecorationNode.length > 0))
		{
			// A new decoration goes above any existing one so all decorations of the dataset form
			// a single chain over the RQPSQL node.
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

		//find the closest ancestor of type RQPSQL
		IXQEQueryNode rqpSQL = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
		// apply inserts above this node when no decoration exists, so it must be present before
		// the transformation is allowed to run.
		if (null == rqpSQL)
		{
			traceNodeCondition(false, "The V5ValueSet node is not under an RQPSql node.", trace); //$NON-NLS-1$
			return false;
		}

		// Only process the v5ValueSet node if it does not have a refDataItem property
		if (node.getPropertyValue("refDataItem") != null) //$NON-NLS-1$
		{
			traceNodeCondition(false,"The V5ValueSet node has a refDataItem property.", trace); //$NON-NLS-1$
			return false;
		}

		RSAPIEdgeRowset rowset = (RSAPIEdgeRowset)node.getPropertyValue("RSAPIEdgeRowset"); //$NON-NLS-1$
		// apply moves this rowset onto the decoration; without it the decoration would carry no
		// rowset.
		if (rowset == null)
		{
			traceNodeCondition(false,"The RSAPI rowset information is missing.", trace); //$NON-NLS-1$
			return false;
		}
		
		//ensure each data item ref under the group body has the necessary information
		IXQEQueryNode[] groupBody = node.getChildrenOfType(V5NodeTypeEnum.GROUPBODY);
		// With no group body the node passes without any data item checks.
		if (groupBody != null && groupBody.length > 0)
		{
			V5GroupBody gb = (V5GroupBody)groupBody[0];
			IXQEQueryNode[] dataItemRefs = gb.getChildrenOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF);
			for (int i = 0; i < dataItemRefs.length; i++)
			{
				RSAPIDataItem rsapiRefDataItem = 
					(RSAPIDataItem)dataItemRefs[i].getPropertyValue("RSAPIRefDataItem"); //$NON-NLS-1$

				// A single data item ref without RSAPI reference information rejects the whole
				// value set.
				if (rsapiRefDataItem == null)
				{
					traceNodeCondition(false,"The RSAPI data item reference information is missing.", trace); //$NON-NLS-1$
					return false;
				}
				
				// An OLAP hierarchy decoration on any ref marks the node as already handled, which
				// stops a second decoration from being inserted on a later visit.
				if (((V5DataItemRef)dataItemRefs[i]).getOLAPHierarchyDecorationProperty() != null)
				{
					//this node was already processed
					traceNodeCondition(false,"The V5ValueSet node has already been processed.", trace); //$NON-NLS-1$
					return false;
				}
			}
		}
		traceNodeCondition(true,"The V5ValueSet met the passing conditions.",trace); //$NON-NLS-1$
		return true;
	}
}
