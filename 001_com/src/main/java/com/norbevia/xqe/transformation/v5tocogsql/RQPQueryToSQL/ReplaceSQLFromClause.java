/*
 * In pass 53, each SQL from clause becomes a SQL product holding its children, or it is extracted
 * when it has one child or none. Aggregate range vars are pulled out first, and only when the
 * clause starts with several children. Each is stored in the metadata connection's aggregate
 * awareness under its subject and the resolved macros.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness.IAggregateAwareness;
import com.norbevia.xqe.util.Pair;

import java.util.List;

/**
 * Replaces a SQL from clause with a SQL product when it has several children,
 * otherwise extracts it. Range variables of aggregate query subjects are
 * detached, processed the same way and registered with aggregate awareness.
 */
public class ReplaceSQLFromClause extends Transformation
{
	public ReplaceSQLFromClause()
	{
		mName = "Replace SQLFromClause";
		mPassNumbers = new int[] { 53 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLFROMCLAUSE };
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// Detaching lowers the child count. If the clause has two range vars and one is aggregate,
		// one child is left, so the clause is then extracted instead of becoming a product. A
		// single aggregate range var is never detached.
		if(node.getNumberChildren() > 1)
		{
			IXQEQueryNode[] sqlRangeVars = node.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR);
			for (IXQEQueryNode s : sqlRangeVars)
			{
				  Pair aggrQS = (Pair)s.getPropertyValue("aggregateQuerySubject");
				  if(aggrQS != null)
				  {
					    SQLRangeVar sqlRangeVarForAggregate = (SQLRangeVar)s.detach();
					    List <IXQEQueryNode> froms = sqlRangeVarForAggregate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFROMCLAUSE, false);
					    // The list is gathered before any change and the range var is already
					    // detached, so processing these nested clauses does not touch the outer
					    // clause.
					    for ( int i = froms.size() -1; i>= 0; i--)
					    {
					    	replaceSQLFromClause(froms.get(i),environment);
					    }		
					    IAggregateAwareness aw = environment.getMetadataConnection().getAggregateAwareness();
					    aw.addPlannedSQLRangeVarAggregateQs(aggrQS, environment.getRequestEnvironment().getResolvedMacros(), sqlRangeVarForAggregate);
				  }					
			}	
		}
	replaceSQLFromClause(node,environment);
	}
	
	private void replaceSQLFromClause(IXQEQueryNode node, PlanningEnvironment environment)
	{
		if(node.getNumberChildren() > 1)
		{
			IXQEQueryNode sqlProduct = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLPRODUCT);		
			node.exchange(sqlProduct, true);
		}
		else
			node.extract();			
	}
}
