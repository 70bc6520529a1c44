/*
 * Runs the same join path transfer as TransferJoinPathToFromClause, but in pass 12 and for a SQL
 * FROM clause nested under an RMSqlCalcFilter node. passesNodeCondition requires such an ancestor,
 * no join path already on the FROM clause, and a non-empty join path on the ancestor. apply then
 * takes the join path from the nearest RMSqlCalcFilter ancestor and hands it to the shared
 * transferJoinPath.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

public class TransferJoinPathToFromClauseForRMSqlCalcFilter extends RQPTransformation {
	
    public TransferJoinPathToFromClauseForRMSqlCalcFilter() {
        mName = "Build Join Path For RMSqlCalcFilter";
        mPassNumbers = new int[]{12};
        mTypes = new int[] { SQLNodeTypeEnum.SQLFROMCLAUSE };
    }
	
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
    	// passesNodeCondition has already rejected FROM clauses without such an ancestor, so the
    	// result is not null-checked here.
    	IXQEQueryNode rmSqlCalcFilter = node.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);
        RQPJoinPath rqpJoinPath = (RQPJoinPath) rmSqlCalcFilter.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
		TransferJoinPathToFromClause.transferJoinPath(nodeFactory, node, rqpJoinPath);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
      if (!super.passesNodeCondition(node, environment)) {
        return false;
      }
      XQETrace xqeTrace = environment.getTrace();
      RQPJoinPath rqpJoinPath = null;

      rqpJoinPath = (RQPJoinPath) node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
      if (rqpJoinPath != null) {
        traceNodeCondition(false, "Join path already transferred.", xqeTrace);
        return false;
      }
      
      IXQEQueryNode rmSqlCalcFilter = node.getAncestorOfType(RQPNodeTypeEnum.RMSQLCALCFILTER);
      // Without an RMSqlCalcFilter ancestor the rule does not apply, and no trace entry is written
      // for this case.
      if (rmSqlCalcFilter == null) {
    	  return false;
      }
      String reasonForTrace = "";
      boolean result = TransferJoinPathToFromClause.canTransferJoinPath(reasonForTrace, rmSqlCalcFilter);
      traceNodeCondition(result, reasonForTrace, xqeTrace);
      return result;
    }
}
