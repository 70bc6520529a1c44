/*
 * In pass 12, walked top-down in fast mode, turns a SQLFlatten node into an XFlatten run-tree
 * node. apply first marks the enclosing RSAPI dataset as a relational OLAP query and extracts the
 * flatten's first child as a dataset. It then exchanges the node, drops any XV5SORT child from the
 * result, and finally sets the columns from edge 0 of the extracted dataset.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFlatten;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Transformation rule that generates XFlatten node from SQLFlatten node.
 */
public final class GenerateXFlatten extends RQETransformation
{

	/**
	 * Constructs the transformation rule.
	 */
	public GenerateXFlatten()
	{
		mName = "Generate XFlatten node."; //$NON-NLS-1$
		mPassNumbers = new int[] {12};
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[] { SQLNodeTypeEnum.SQLFLATTEN };
	}
	
	@Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQEQueryNode parentNode = node.getParent();
		// When the flatten sits directly under a query block, the first child of the block's
		// parent is extracted, so that parent must exist.
		if (parentNode.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
		{
			parentNode.getParent().getChild(0).extract();
		}
		
		RSAPIDataset relationalDatasetNode=(RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
		relationalDatasetNode.setForRelationalOLAPQuery(true);
		
		// Child 0 must be an RSAPIDataset. It is taken out before the exchange and read only at
		// the end, for its columns and metadata mode.
		RSAPIDataset dataset=(RSAPIDataset)node.getChild(0).extract();
		
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		XFlatten xNode = (XFlatten)nodeFactory.createXNode(XNodeTypeEnum.XFLATTEN);
		
		node.exchange(xNode, true);
		IXQEQueryNode sortNode = xNode.getFirstChildByType(XNodeTypeEnum.XV5SORT);
		if(sortNode != null)
		{
			sortNode.extract();
		}
		
		xNode.setColumns(dataset.getEdge(0),dataset.isNoMetadataMode());
    }
}
