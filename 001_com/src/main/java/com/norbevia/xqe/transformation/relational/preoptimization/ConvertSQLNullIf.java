package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNull;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSearchedCase;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWhen;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/***
 *  This transformation converts a SQLNullIf node
 *  with Date and Timestamp operands to a SQLSearchedCase.  Timestamp membervalue always
 *  includes the time so if this qualifies then convert it to a Case.
 *
 **/
/**
 *
 * ***** Example:
 *
 * NULLIF(timestamp_col, date_col) .
 *
 * ==> CASE WHEN timestamp_col = date_col THEN NUll
 *          ELSE timestamp_col.
 *
 * ************
 *
 **/

public class ConvertSQLNullIf extends RQETransformation
{
    /**
     * Runs in pass 0 on nodes of the type listed in mTypes; passesNodeCondition narrows this to
     * date/timestamp operand pairs.
     */
    public ConvertSQLNullIf()
    {
        mName = "Convert SQLNullIf expression.";
        mPassNumbers = new int[] { 0 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLNULLIF };

    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        IXQENodeFactory factory = environment.getNodeFactory();
        // The CASE node gets the WHEN list as child 0 and the ELSE value as child 1, so the order
        // of the addChild calls below matters.
        SQLSearchedCase searchedCaseNode = (SQLSearchedCase)factory.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);

    	SQLValueList newVList = (SQLValueList)factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
    	searchedCaseNode.addChild(newVList);

    	SQLWhen whenNode = (SQLWhen)factory.createNode(SQLNodeTypeEnum.SQLWHEN);
    	newVList.addChild(whenNode);

		// Create a new comparison node.
		SQLComparison comparisonNode = (SQLComparison)factory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
		comparisonNode.setSubType(SQLComparison.SubType.EQUAL);
		whenNode.addChild(comparisonNode);

		// Move the NULLIF operands under the "Equal" node.
		IXQEQueryNode[] children = node.getChildren();
		// Operands must be detached before being re-added under the comparison, since a node
		// cannot have two parents.
		node.detachChildren();
		// Both operands keep their original order, so child 0 of the comparison is still the first
		// NULLIF operand.
		comparisonNode.addChildren(children, 0);

		SQLNull nullNode = (SQLNull)factory.createNode(SQLNodeTypeEnum.SQLNULL);
		// Index 1 places NULL after the comparison, making it the THEN result of this WHEN.
		whenNode.addChild(nullNode, 1);

		// The ELSE value is a copy of the first operand.
		SQLQueryNode thenNode = (SQLQueryNode)factory.deepCopyNode(comparisonNode.getChild(0));
		searchedCaseNode.addChild(thenNode, 1);

		// The CASE replaces the NULLIF in its parent, so the rewritten expression keeps the
		// NULLIF's position.
		node.exchange(searchedCaseNode);

    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        // Assumes exactly two operands; a NULLIF with fewer children would fail here.
        SQLQueryNode child0 = (SQLQueryNode)node.getChild(0);
        SQLQueryNode child1 = (SQLQueryNode)node.getChild(1);
        // Only mixed date/timestamp pairs qualify, in either order; two dates or two timestamps
        // are left as NULLIF.
        boolean status = (      (child0.getDataType().isDate() && child1.getDataType().isTimestamp()) ||
       		      			    (child0.getDataType().isTimestamp() && child1.getDataType().isDate())
                         );
        if (status == true) {
            traceQueryCondition(status, "NULLIF expression needs to be converted.", trace);
        } else {
            traceQueryCondition(status, "NULLIF expression does not need to be converted.", trace);
        }
        return status;
    }
}
