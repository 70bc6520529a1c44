/*
 * Turns a comparison expression node into a SQL comparison node during pass 44. The comparison
 * operator is translated subtype by subtype. Two optional properties are copied across while the
 * source node is still at hand. Only then is the new node swapped into the tree in place of the
 * old one.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class ReplaceV5ComparisonExpression extends RQPTransformation
{
	public ReplaceV5ComparisonExpression()
	{
		mName = "Replace V5ComparisonExpression node with SQLBinary node.";
		mPassNumbers = (new int[] { 
				44 });
		mTypes = (new int[] { 
				V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP });
		// This rewrite may fire in an unlimited number of iterations of its pass.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();

		V5ComparisonExpression expr = (V5ComparisonExpression) node;

                SQLComparison sqlNode = (SQLComparison) nodeFactory.createNode(SQLNodeTypeEnum.SQLCOMPARISON);
                // Each of the six comparison subtypes maps one-to-one, so SUBTYPE_LESSEQUAL
                // becomes LESSEQUAL. A subtype outside these six leaves subType null when it is
                // set below.
                SQLComparison.SubType subType = null;
                switch(expr.getSubType()) {
                        case V5ComparisonExpression.SUBTYPE_LESS: subType = SQLComparison.SubType.LESS;
                                break;
                        case V5ComparisonExpression.SUBTYPE_LESSEQUAL: subType = SQLComparison.SubType.LESSEQUAL;
                                break;
                        case V5ComparisonExpression.SUBTYPE_EQUAL: subType = SQLComparison.SubType.EQUAL;
                                break;
                        case V5ComparisonExpression.SUBTYPE_NOTEQUAL: subType = SQLComparison.SubType.NOTEQUAL;
                                break;
                        case V5ComparisonExpression.SUBTYPE_GREATEREQUAL: subType = SQLComparison.SubType.GREATEREQUAL;
                                break;
                        case V5ComparisonExpression.SUBTYPE_GREATER: subType = SQLComparison.SubType.GREATER;
                                break;
                }
                sqlNode.setSubType(subType);
                // Query-reuse and master-detail-link properties are copied only when present, so
                // the SQL node gets no entry for a property the source lacked.
                Object prop = node.getPropertyValue("useQueryReuse");
                if(prop != null) {
                        sqlNode.setPropertyValue("useQueryReuse", prop);
                }

                prop = node.getPropertyValue("masterDetailLinkName");
                if(prop != null) {
                        sqlNode.setPropertyValue("masterDetailLinkName", prop);
                }

		node.exchange(sqlNode, true);
	}
}
