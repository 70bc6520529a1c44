/*
 * Splits a projection whose list contains windowed aggregates into steps the vectorization engine
 * can run, in pass 12. apply first marks the node so it is not processed twice. It collects the
 * aggregate-free subexpressions, and if any of them is more than a bare fid, it pushes them into a
 * new project below the node. If the top-level list still holds other expressions, the list moves
 * to a new project above the node. The node keeps a list of only fids and aggregates, and the
 * moved list refers to it through virtual column numbers.
 */
package com.norbevia.xqe.transformation.relational.optimization.vqe;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.preoptimization.SQLPreoptimizerUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/** 
 * Ensure that the vectorization engine can process project (SQLProject).
 */
public final class VectorizeSQLProject extends RQETransformation {
	/**
	 * Property key that apply sets on a processed project; passesNodeCondition rejects nodes that
	 * carry it.
	 */
	private static final String NORMALIZED = "Normalized";
	
	public VectorizeSQLProject() {
		mName = "Vectorize a SQLProject node.";
		mMode = QTEAbstractTransformation.Mode.INDEXED;
		mPassNumbers = new int [] {12};
		mTypes = new int [] {SQLNodeTypeEnum.SQLPROJECT};
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{ 
		IDataSource dataSource = null;
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLValueList projectList = (SQLValueList)node.getChild(1);
		List<IXQEQueryNode> exprList = new ArrayList<IXQEQueryNode>();
		for (IXQEQueryNode child : projectList.getChildren()) {
			getExpressions(child, exprList);
		}
		boolean notRequired;
		// The mark is set before any tree change so the rewrite is not applied again to this node.
		node.setPropertyValue(NORMALIZED, true);
		notRequired = true;
		// If every collected expression is a bare fid, no lower projection is needed.
		for (IXQEQueryNode child : exprList) {
			if (child.getType() != SQLNodeTypeEnum.SQLFID)
			{
				notRequired = false;
				break;
			}
		}
		if(!notRequired) {
			IXQEQueryNode pNode = nodeFactory.createNode(
					SQLNodeTypeEnum.SQLPROJECT);
			// Otherwise a project built from the collected expressions is inserted between the
			// node and its input, child 0.
			node.getChild(0).insertParent(pNode);
			SQLValueList projectionList = SQLPreoptimizerUtil.buildProjection(
					environment, exprList, 0, 0, dataSource);
			pNode.addChild(projectionList);
		}
		notRequired = true;
		// When the top-level list already holds only fids and aggregates, the node is left as is.
		for (IXQEQueryNode exprNode : projectList.getChildren()) {
			if (exprNode.getType() != SQLNodeTypeEnum.SQLFID 
					&& exprNode.getType() != SQLNodeTypeEnum.SQLAGGREGATE)
			{
				notRequired = false;
				break;
			}
		}
		if(notRequired)
		{
			return;
		}
		IXQEQueryNode sqlProject = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		// The original list moves to a new project above the node, and the node gets a fresh list
		// as its new last child.
		node.insertParent(sqlProject);
		projectList.move(sqlProject);
		SQLValueList  valueList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		node.addChild(valueList);
		// Fids under aggregates are not collected. Each collected fid is swapped for a new fid of
		// the same type, and the original is appended to the node's list. The new fid points at
		// the index found, or at the list size, which is where the append puts it: fids a and b
		// map to 0 and 1.
		List<IXQEQueryNode> fidList = projectList.getDescendantsOfTypeOrdered(
				SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLAGGREGATE);
		for (IXQEQueryNode fid : fidList) {
			int columnNo = valueList.indexOf(fid);
			if (columnNo < 0) {
				columnNo = valueList.getNumberChildren();
			}
			SQLFid newFid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
			newFid.setVirtualColumnNo(columnNo);
			newFid.setDataType(((SQLFid)fid).getDataType());
			fid.exchange(newFid);
			valueList.addChild(fid);
		}
		List<IXQEQueryNode> aggrList = projectList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
		for (IXQEQueryNode aggrNode : aggrList) {
			int columnNo = valueList.indexOf(aggrNode);
			if (columnNo < 0) {
				columnNo = valueList.getNumberChildren();
			}
			SQLFid newFid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
			// The number is the list size before the append, so after a and b an aggregate maps to
			// 2.
			newFid.setVirtualColumnNo(valueList.getNumberChildren());
			newFid.setDataType(((SQLQueryNode)aggrNode).getDataType());
			aggrNode.exchange(newFid);
			valueList.addChild(aggrNode);
		}
	}
	
	private void getExpressions(IXQEQueryNode node, List<IXQEQueryNode> exprNodeList) {
		// Subqueries are neither collected nor entered.
		if (node.getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
			return;
		}
		// The outermost projectable or cast subexpression without windowed aggregates is collected
		// whole. Anything else is searched child by child, so the aggregate-free parts around a
		// windowed aggregate are gathered separately.
		if (((((SQLQueryNode)node).isProjectable()) 
				|| (node.getType() == SQLNodeTypeEnum.SQLCAST)) 
				&& !((SQLQueryNode)node).hasWindowedAggregates()) 
		{
			exprNodeList.add(node);
		} else {
			for (IXQEQueryNode child : node.getChildren()) {
				getExpressions(child, exprNodeList);
			}
		}
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLValueDecoration value_decoration_node = 
			(SQLValueDecoration)node.getAncestorOfType(LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE);
		boolean status = value_decoration_node != null 
			&& value_decoration_node.isVectorizedQueryExecutionEnabled();
		if (status)
			this.traceQueryCondition(status, "Vectorized query execution is applicable.", trace);
		else
			this.traceQueryCondition(status, "Vectorized query execution is not applicable.", trace);
		return status;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = 
			(SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		SQLValueList valueList = (SQLValueList)node.getChild(1);
		// Applies outside foreign query blocks, only once per node, and only when the projection
		// list has windowed aggregates.
		boolean status = ((qBlock == null || !qBlock.isForeign()) 
				&& !((XQEQueryNode)node).getBooleanPropertyValue(NORMALIZED, false)
				&& valueList.hasWindowedAggregates());
		if (status)
			this.traceQueryCondition(status, "Projection needs to be vectorized.", trace);
		else
			this.traceQueryCondition(status, "Projection does not need to be vectorized.", trace);
		return status;
	}
}
