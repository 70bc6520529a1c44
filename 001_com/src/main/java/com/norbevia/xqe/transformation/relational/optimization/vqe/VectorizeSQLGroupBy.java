/*
 * Normalizes a group-by node in pass 12 so that its value list holds only plain columns and
 * aggregates, which the vectorization engine needs. apply moves the original projection list into
 * a new SQLPROJECT above the group-by. It then gives the group-by a new list made of the group
 * columns, the referenced fids and the aggregates. References in the moved list are replaced by
 * fids whose virtual column numbers point into that new list. The two condition methods gate this
 * on vectorized execution being enabled and on the list holding other expressions.
 */
package com.norbevia.xqe.transformation.relational.optimization.vqe;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.qep.QEPGroupBy;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

/** 
 * Ensure that the vectorization engine can process a group by node.
 */
public final class VectorizeSQLGroupBy extends RQETransformation {
	public VectorizeSQLGroupBy() {
		mName = "Vectorize a SQLGroupBy node.";
		mMode = QTEAbstractTransformation.Mode.INDEXED;
		mPassNumbers = new int [] {12};
		mTypes = new int [] {QEPNodeTypeEnum.QEPGROUPBY, QEPNodeTypeEnum.QEPHASHGROUPBY};
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) { 
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// Child 1 is the projection list; moving it under a new project above the group-by makes
		// its expressions evaluate over the group-by's output.
		SQLValueList projectList = (SQLValueList)node.getChild(1);
		IXQEQueryNode sqlProject = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
		node.insertParent(sqlProject);
		projectList.move(sqlProject);
		SQLValueList  valueList = (SQLValueList) nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
		// The new list takes position 1 and starts with the group-by columns in their order.
		node.addChild(valueList,1);
		SQLGroupByList groupByList = ((QEPGroupBy)node).getGroupByList();
		if (groupByList != null) {
			for (IXQEQueryNode gColumn : groupByList.getChildren()) {
				valueList.addChild(gColumn);
			}
		} 
		// Fids inside aggregates or subqueries are left where they are; only fids evaluated by the
		// new project are redirected.
		List<IXQEQueryNode> fidList = projectList.getDescendantsOfTypeOrdered(
				SQLNodeTypeEnum.SQLFID, new int[]{SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY});
		for (IXQEQueryNode fid : fidList) {
			SQLFid newFid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
			newFid.setDataType(((SQLFid)fid).getDataType());
			// Each fid is swapped for a new fid of the same type. That fid points at the
			// original's existing index in the new list, or at the index it gets when appended.
			// For example, with group columns g1 and g2 already present, an absent fid is appended
			// and mapped to 2.
			fid.exchange(newFid);
			int columnNo = valueList.indexOf(fid);
			if (columnNo < 0) {
				columnNo = valueList.getNumberChildren();
				valueList.addChild(fid);
			}
			newFid.setVirtualColumnNo(columnNo);
		}
		List<IXQEQueryNode> aggrList = projectList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
		for (IXQEQueryNode aggrNode : aggrList) {
			SQLFid fid = (SQLFid) nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
			// The number is read before the append, so it equals the aggregate's new index: with
			// three columns present, the aggregate lands at 3.
			fid.setVirtualColumnNo(valueList.getNumberChildren()); 
			fid.setDataType(((SQLQueryNode)aggrNode).getDataType());
			aggrNode.exchange(fid);
			valueList.addChild(aggrNode);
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
		SQLValueList valueList = (SQLValueList)node.getChild(1);
		boolean status = false;
		if (node.getType() != SQLNodeTypeEnum.SQLPROJECT 
				|| valueList.hasWindowedAggregates()) {
			// Only top-level expressions are checked, and the first one that is neither a fid nor
			// an aggregate makes normalization necessary.
			for (IXQEQueryNode exprNode : valueList.getChildren()) {
				if (exprNode.getType() != SQLNodeTypeEnum.SQLFID && exprNode.getType() != SQLNodeTypeEnum.SQLAGGREGATE)
				{
					status = true;
					break;
				}
			}
		}
		if (status)
			this.traceQueryCondition(status, "Group By needs to be normalized.", trace);
		else
			this.traceQueryCondition(status, "Group By does not need to be normalized.", trace);
		return status;
	}
}
