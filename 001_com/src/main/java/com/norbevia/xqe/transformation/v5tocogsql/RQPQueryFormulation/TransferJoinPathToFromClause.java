/*
 * Moves a query's join path onto its SQL FROM clause in pass 28. passesNodeCondition accepts a
 * FROM clause only when it has no join path child yet, its parent is an RQPQuery, and that parent
 * holds a join path with a non-empty metadata list. apply then hands the parent's join path to
 * transferJoinPath, which the RMSqlCalcFilter variant also uses.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.List;

public class TransferJoinPathToFromClause extends RQPTransformation {

    public TransferJoinPathToFromClause() {
        mName = "Build Join Path";
        mPassNumbers = new int[]{28};
        mTypes = new int[] { SQLNodeTypeEnum.SQLFROMCLAUSE };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        // The cast relies on passesNodeCondition having checked that the parent is an RQPQuery;
        // transferJoinPath also accepts a null join path.
        RQPQuery rqpQuery = (RQPQuery) node.getParent();
        RQPJoinPath rqpJoinPath = (RQPJoinPath) rqpQuery.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);

        transferJoinPath(nodeFactory, node, rqpJoinPath);
    }
    
    /**
     * Creates a fresh RQPJoinPath child under sqlFromClause that holds a copy of the source's
     * metadata list, then calls move on the source with the new node. A null source does nothing;
     * a source with a null list is only detached, so the FROM clause gets no join path.
     */
    public static void transferJoinPath(IXQENodeFactory nodeFactory, 
    		IXQEQueryNode sqlFromClause, 
    		RQPJoinPath rqpJoinPath) {

    	if(rqpJoinPath != null) {
            List<IMetadata> goodJoinPath = rqpJoinPath.getJoinPath();
            if (goodJoinPath == null) {
                rqpJoinPath.detach();
                return;
            }

            RQPJoinPath joinPath = (RQPJoinPath) nodeFactory.createNode(RQPNodeTypeEnum.RQPJOINPATH);
            sqlFromClause.addChild(joinPath);
            // Copied into a new ArrayList so the two join path nodes hold separate lists.
            List<IMetadata> newJoinPath = new ArrayList<IMetadata>(
                    goodJoinPath);
            joinPath.setJoinPath(newJoinPath);
            rqpJoinPath.move(joinPath);
    	}
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
      if (!super.passesNodeCondition(node, environment)) {
        return false;
      }
      XQETrace xqeTrace = environment.getTrace();
      RQPJoinPath rqpJoinPath = null;

      // A join path child on the FROM clause means apply has already run here, which stops the
      // rule from firing twice on one node.
      rqpJoinPath = (RQPJoinPath) node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
      if (rqpJoinPath != null) {
        traceNodeCondition(false, "Join path already transferred.", xqeTrace);
        return false;
      }

      IXQEQueryNode rqpQuery = node.getParent();
      if (!(rqpQuery instanceof RQPQuery)) {
        traceNodeCondition(false, "Only applicable for RQPQuery.", xqeTrace);
        return false;
      }

      String reasonForTrace = "";
      boolean result = canTransferJoinPath(reasonForTrace, rqpQuery);
      traceNodeCondition(result, reasonForTrace, xqeTrace);
      return result;
    }

	/**
	 * Returns true only when parentWithJoinPath has an RQPJoinPath child whose metadata list is
	 * non-null and non-empty; a list of two entries passes, an empty list fails.
	 */
	public static boolean canTransferJoinPath(String reasonForTrace,
			IXQEQueryNode parentWithJoinPath) {
		RQPJoinPath rqpJoinPath = null;

		rqpJoinPath = (RQPJoinPath) parentWithJoinPath
		  .getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
		if (rqpJoinPath == null) {
		  reasonForTrace = "No join path to transfer.";
		  return false;
		}

		List<IMetadata> goodJoinPath = rqpJoinPath.getJoinPath();
		if (goodJoinPath == null || goodJoinPath.size() == 0) {
		  reasonForTrace = "Empty Join path.";
		  return false;
		}

		reasonForTrace = "Transfer the join path.";
		return true;
	}
}
