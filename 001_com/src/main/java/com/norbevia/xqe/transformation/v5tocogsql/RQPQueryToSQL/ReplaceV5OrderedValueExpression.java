package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5OrderedValueExpression;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class ReplaceV5OrderedValueExpression extends RQPTransformation
{
	
	public ReplaceV5OrderedValueExpression()
	{
		mName = "Replace V5OrderedValueExpression node with SQLLiteral or SQLWindow node.";
		mPassNumbers = new int[] { 46 };
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
		mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ORDERED_VALUE_EXP };
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}

	@Override
	public void apply( IXQEQueryNode node, PlanningEnvironment env )
	{
		// Get the node factory.
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		if (node.getNumberChildren() == 0) {
			// An ordered value expression without a child has no value to sort by.
			throw new XQERuntimeException(XQEMessageKeys.PLN_MissingArgumentForAggFunc);
		}
		
		SQLAggregate aggregate = (SQLAggregate) node.getParent();
		IXQEQueryNode child = node.getChild(0);
		
		// NTILE keeps no sort key when the child is of type 301031 and the aggregate already has a
		// 301041 child; the node is only removed and no window is created.
		if ((child.getType() == SQLNodeTypeEnum.SQLLITERAL) && aggregate.getSubType() == SQLAggregate.SubType.NTILE && aggregate.getFirstChildByType(SQLNodeTypeEnum.SQLWINDOW) != null){
			// For NTILE in this case just remove the V5OrderedValueExpression node
			node.extract();
			return;
			
		} else {
			// create window if does not exist and put that into the aggregate function
			aggregate.createOrGetWindow(nodeFactory);
			
			//Aggregate statement is RATIO_TO_REPORT then remove the V5OrderedValueExpression
			if (aggregate.getSubType() == SQLAggregate.SubType.RATIO_TO_REPORT) {
				// RATIO_TO_REPORT gets a window but no sort key.
				node.extract();
				return;
			}	
		}
		
		// add the sort key for the aggregates that need it
		// the V5OrderedValueExpression will be discarded
		// null ordering is only set for RANK and DENSE_RANK
		boolean ascending = false;
		SQLSortKey.NullOrdering nullOrdering = SQLSortKey.NullOrdering.UNSPECIFIED;
		// CUME_DIST always sorts ascending; the node's own subtype is ignored.
		if (aggregate.getSubType() == SQLAggregate.SubType.CUME_DIST) {// ordering is important (CUME_DIST)
			ascending = true;
		} else {
			if (aggregate.getSubType() == SQLAggregate.SubType.TERTILE) {// ordering is important (TERTILE)
				// A node subtype of 1 means ascending; any other value leaves the default of
				// descending.
				if (((V5OrderedValueExpression)node).getSubType() == V5OrderedValueExpression.SUBTYPE_ORDER_ASC) {
					ascending = true;
				}
			} else {			
				if ((aggregate.getSubType() == SQLAggregate.SubType.RANK) || (aggregate.getSubType() == SQLAggregate.SubType.DENSE_RANK)) {// ordering is important (RANK, DENSE_RANK)
					if (((V5OrderedValueExpression)node).getSubType() == V5OrderedValueExpression.SUBTYPE_ORDER_ASC) {
						ascending = true;
					}
					// A null ordering of 1 gives NULLS_FIRST and any other value gives NULLS_LAST,
					// so RANK and DENSE_RANK never keep UNSPECIFIED.
					if (((V5OrderedValueExpression)node).getNullOrdering() == 1){
						nullOrdering = SQLSortKey.NullOrdering.NULLS_FIRST;
					} else {
						nullOrdering = SQLSortKey.NullOrdering.NULLS_LAST;
					}
				} else {
					// Aggregate subtypes not listed here still get a sort key, descending with
					// unspecified null ordering.
					if ((aggregate.getSubType() == SQLAggregate.SubType.FIRST_VALUE) || (aggregate.getSubType() == SQLAggregate.SubType.LAST_VALUE)) { //ordering is important (FIRST_VALUE, LAST_VALUE)
						if (((V5OrderedValueExpression)node).getSubType() == V5OrderedValueExpression.SUBTYPE_ORDER_ASC) {
							ascending = true;
						}
					}
				}
			}
		}
		
		// Make a copy of the ordered expression 
		// and add it as a sort key to the SQLAggregate node.
		aggregate.addSortKey(nodeFactory.deepCopyNode(child), ascending, nullOrdering, nodeFactory);
		
		// detach the V5OrderedValueExpression node
		node.detach();
		
	}
	
	@Override
	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment env )
	{
		if (super.passesNodeCondition(node, env) == false){
			return false;
		}
		
		// Get the trace.
		XQETrace xqeTrace = env.getTrace();
		
		// Only a direct SQLAggregate parent passes, since apply casts the direct parent, so the node is
		// expected to sit directly under the aggregate.
		IXQEQueryNode sqlAggregate = node.getParent();
		
		if(!(sqlAggregate instanceof SQLAggregate)) {
			traceNodeCondition( false, "The V5OrderedValueExpression is not a child of SQLAggregate.", xqeTrace);
			return false;
		}
		
		return true;
	}
}
