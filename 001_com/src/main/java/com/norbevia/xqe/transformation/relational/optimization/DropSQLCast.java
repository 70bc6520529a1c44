package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLDataType;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * RQE Transformation for removing a cast node whose expression already has
 * exactly the data type it is cast to.
 * 
 * @see com.norbevia.xqe.transformation.relational.RQETransformation
 * 
 */
public final class DropSQLCast extends RQETransformation
{

	public DropSQLCast()
	{
		// This rule runs in pass 1, the same pass as GenerateTypeCastsForSetOperators.
		mName = "Drop SQLCast node.";
		mPassNumbers = new int[] { 1 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLCAST };
	}

	/**
	 * Replace the SQLCastnode with the expression that it ecapsulates.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(
	 *      com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode castNode, IPlanningEnvironment environment)
	{
		// Drop the SQLDataType child node
		castNode.getChild(1).detach();

		// Replace the SQLCast node with the expression child
		castNode.extract();
	}

	/**
	 * Verify that the query block is not foreign and that the expression's
	 * data type is exactly equivalent to the cast data type.
	 * 
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition
	 *      (com.norbevia.xqe.ast.IXQEQueryNode,
	 *      com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode castNode,
			IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		// This assumes every cast node has a parent query block; a null would fail at the
		// isForeign call below.
		SQLQueryBlock qBlock = ((SQLQueryNode) castNode).getParentQueryBlock();

		// Casts inside a foreign block are kept, so the SQL sent to the source still contains
		// them.
		boolean status = !qBlock.isForeign();

		if (status)
		{
			IDataType dType1 =
				((SQLQueryNode) castNode.getChild(0)).getDataType();
			IDataType dType2 = ((SQLDataType) castNode.getChild(1)).getDataType();
			// Only exact equivalence allows the cast to be dropped; types that are merely
			// compatible keep the cast.
			status = dType1.exactlyEquivalent(dType2);
		}

		if (status)
		{
			traceQueryCondition(status, "The cast operator can be removed.",
				trace);
		}
		else
		{
			traceQueryCondition(status,
				"The cast operator cannot be removed.", trace);
		}

		return status;
	}
}
