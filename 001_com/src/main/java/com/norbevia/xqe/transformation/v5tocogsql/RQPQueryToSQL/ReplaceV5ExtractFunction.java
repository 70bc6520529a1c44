/*
 * Converts a date-time extract function node into a SQL EXTRACT node in pass 44. The node's
 * integer option picks which date or time field the SQL node extracts, and then the SQL node
 * replaces the original in the tree.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExtract;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExtractFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class ReplaceV5ExtractFunction extends RQPTransformation
{
	public ReplaceV5ExtractFunction()
	{
		mName = "Replace V5ExtractFunction node with SQLFunction node.";
		mPassNumbers = (new int[] {
				44 });
		mTypes = (new int[] {
				V5ExpNodeTypeEnum.V5_EXP_EXTRACT_FCN });
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		SQLExtract sqlFunction = (SQLExtract) nodeFactory.createNode(SQLNodeTypeEnum.SQLEXTRACT);

		V5ExtractFunction extractFunction = (V5ExtractFunction) node;
		// The option is one of eight codes: year through second, plus the two timezone parts. Each
		// maps to the matching ExtractField, and any other code leaves the field unset.
		int extractSpec = extractFunction.getOption();

		switch (extractSpec) {
	        case V5ExtractFunction.EXTRACT_YEAR:
	            sqlFunction.setField(SQLExtract.ExtractField.YEAR);
	            break;
	        case V5ExtractFunction.EXTRACT_MONTH:
	            sqlFunction.setField(SQLExtract.ExtractField.MONTH);
	            break;
	        case V5ExtractFunction.EXTRACT_DAY:
	            sqlFunction.setField(SQLExtract.ExtractField.DAY);
	            break;
	        case V5ExtractFunction.EXTRACT_HOUR:
	            sqlFunction.setField(SQLExtract.ExtractField.HOUR);
	            break;
	        case V5ExtractFunction.EXTRACT_MINUTE:
	            sqlFunction.setField(SQLExtract.ExtractField.MINUTE);
	            break;
	        case V5ExtractFunction.EXTRACT_SECOND:
	            sqlFunction.setField(SQLExtract.ExtractField.SECOND);
	            break;
	        case V5ExtractFunction.EXTRACT_TIMEZONE_HOUR:
	            sqlFunction.setField(SQLExtract.ExtractField.TIMEZONE_HOUR);
	            break;
	        case V5ExtractFunction.EXTRACT_TIMEZONE_MINUTE:
	            sqlFunction.setField(SQLExtract.ExtractField.TIMEZONE_MINUTE);
	            break;
		}
		// Swap in the SQL node with the same true flag that the other argument-bearing rewrites
		// here use.
		node.exchange(sqlFunction, true);
	}
}
