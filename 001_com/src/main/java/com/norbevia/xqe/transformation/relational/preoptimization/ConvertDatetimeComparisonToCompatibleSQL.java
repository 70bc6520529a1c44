/*
 * Adds a CAST to TIMESTAMP around the DATE operand of a comparison between a DATE and a TIMESTAMP,
 * in pass 3. It does this when no data source is found, or when the source lacks the
 * "supports.nonStandardDatetimeComparison" capability. passesNodeCondition establishes that
 * exactly one side is DATE and the other TIMESTAMP, and apply relies on that to pick the side to
 * cast.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLCast;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.types.TimestampType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

public class ConvertDatetimeComparisonToCompatibleSQL extends RQETransformation {

	public ConvertDatetimeComparisonToCompatibleSQL() {
		mName = "convert comparison between DATE and TIMESTAMP to Standard SQL";
		mPassNumbers = new int[] { 3 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLCOMPARISON };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
		IXQENodeFactory factory = environment.getNodeFactory();
		// Starts with the left child and moves to the right when the left is the TIMESTAMP. Given
		// the node condition, this always lands on the DATE operand.
		SQLQueryNode child = (SQLQueryNode) node.getChild(0);
		if (child.getDataType().isTimestamp()) {
			child = (SQLQueryNode) node.getChild(1);
		}

		// add cast to type TIMESTAMP
		// operand defaults to the original operand
		SQLCast castNode = (SQLCast) factory.createNode(SQLNodeTypeEnum.SQLCAST);
		// insertParent puts the cast between the comparison and the operand, so the operand
		// becomes the cast's first child. The target type is then added after it.
		child.insertParent(castNode);

		// set cast to type TIMESTAMP
		SQLDataType dType = (SQLDataType) factory.createNode(SQLNodeTypeEnum.SQLDATATYPE);
		dType.setDataType(TimestampType.TIMESTAMPTYPE);
		castNode.addChild(dType);

		// The new cast node's support must be computed fresh now that it has its operand and
		// target type.
		castNode.invalidateSupportCache();
	}
	
	/*
	 * Node conditions:
	 * 1. Comparison is between DATE and TIMESTAMP
	 * 2. Second operand is not of node type 301055 or 301059.
	 * 3. Source does not support non-standard datetime comparison.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
		XQETrace trace = environment.getTrace(); 
		SQLQueryNode child0 = (SQLQueryNode) node.getChild(0);
		SQLQueryNode child1 = (SQLQueryNode) node.getChild(1);
		// A quantifier or subquery in the right position is excluded, since the cast would
		// otherwise be wrapped around that node.
		boolean status = (
			((child0.getDataType().isDate() && child1.getDataType().isTimestamp()) ||
			(child0.getDataType().isTimestamp() && child1.getDataType().isDate()))
			&& child1.getType() != SQLNodeTypeEnum.SQLQUANTIFIER && child1.getType() != SQLNodeTypeEnum.SQLSUBQUERY);

		if (status) {
			// no conversion needed if the source supports non-standard datetime comparison
			SQLQueryBlock qb = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK); 
			IDataSource dataSource = qb.getDataSource();
			// A missing data source counts as not supporting the non-standard comparison, so the
			// cast is still added.
			status = dataSource == null || !dataSource.getCapabilities().isSupported("supports.nonStandardDatetimeComparison");
		}
		
		if (status) {
			traceQueryCondition(status, "Expression needs to be converted.", trace);
		}
		else {
			traceQueryCondition(status, "Expression does not need to be converted.", trace);
		}

		return status;
	}
}
