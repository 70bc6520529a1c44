package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPJoin;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultsets.tabular.Join;
import com.norbevia.xqe.resultsets.tabular.Relation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.Planner;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a select whose predicate is an IN over a sub-select into a hash
 * semi-join plan. The left operand of the IN is either a single field
 * identifier or a list of field identifiers; each of them becomes one
 * join relation against the matching column of the sub-select.
 */
public class CreateSemiJoinPlan extends RQETransformation {

  /**
   * Removes the IN predicate, builds the join relations from its field
   * identifiers and exchanges the select node with a semi-join plan.
   *
   * @param aNode the select node to transform
   * @param aContext transformation environment
   */
  @Override
  public void apply(IXQEQueryNode       aNode,
                    IPlanningEnvironment aContext) {

    Planner  planner   = new Planner(aContext);
    // Node type 901015 is the plan type that is set up as a semi-join here.
    QEPJoin  joinPlan  = (QEPJoin) planner.createPlan(QEPNodeTypeEnum.QEPHASHJOIN);
    SQLIn    sqlIn     = (SQLIn) aNode.getChild(1);    
    IXQEQueryNode  lField  = sqlIn.getChild(0);
    List<Join>     joins   = new ArrayList<Join>();
    
    if (lField.getType() == SQLNodeTypeEnum.SQLFID) {
        SQLFid   lFid  = (SQLFid) lField.extract();

        // A single field identifier joins against column 0 of the sub-select.
        joins.add(new Join(new Relation(lFid.getVirtualColumnNo()), new Relation(0)));
    }
    else {
        int nChildren = lField.getNumberChildren();
    
        for (int i = 0; i < nChildren; i++) {
            // Extracting child 0 shifts the remaining children forward, so the loop always takes
            // the first one; item i joins sub-select column i.
            SQLFid   lFid  = (SQLFid) lField.getChild(0).extract();

            joins.add(new Join(new Relation(lFid.getVirtualColumnNo()), new Relation(i)));
        }
        lField.extract();
    }
    // After the left operand is removed, child 0 of the IN is the sub-select, which is moved out
    // before the IN is dropped.
    sqlIn.getChild(0).extract();
    sqlIn.extract();
    joinPlan.setJoinType(SQLJoin.SubType.SEMI);
    joinPlan.setJoins(joins);
    aNode.exchange(joinPlan, true);
    // A semi-join outputs only the columns of its left input.
    joinPlan.setNumberColumns(((ISQLQueryNode) joinPlan.getChild(0)).getNumberColumns());
  }

  /**
   * Constructor
   */
  public CreateSemiJoinPlan() {
    mName        = "Create a hash semi-join plan.";
    mPassNumbers = new int[] {1};
    mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
    mTypes       = new int[] {SQLNodeTypeEnum.SQLFILTER};
  }

  /**
   * Process the node constraints.
   *
   * @param aNode the candidate node
   * @param aContext transformation environment
   * @return the eligibility status of the node under investigation
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode        aNode,
                                     IPlanningEnvironment aContext) {
    XQETrace      trace   = aContext.getTrace();
    SQLQueryBlock qblock = (SQLQueryBlock) aNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    
    boolean  status = false;
    
    if (! qblock.isForeign()) {
        IXQEQueryNode  wNode = aNode.getChild(1);

        // Only an IN predicate (301076) qualifies.
        if (wNode.getType() == SQLNodeTypeEnum.SQLIN) {
            SQLIn           inNode = (SQLIn) wNode;
            IXQEQueryNode   lNode  = inNode.getChild(1);

            // The right operand must be a sub-select (301059).
            if (lNode.getType() == SQLNodeTypeEnum.SQLSUBQUERY) {
                IXQEQueryNode  fields = inNode.getChild(0);

                if (fields.getType() == SQLNodeTypeEnum.SQLFID) {
                    status = true;
                }
                else if (fields.getType() == SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR) {
                    status = true;
                    for (IXQEQueryNode f : fields.getChildren()) {
                        if (f.getType() != SQLNodeTypeEnum.SQLFID) {
                            status = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    if (status) {
      traceQueryCondition(status, "Semi-join plan can be created.", trace);
    }
    else {
      traceQueryCondition(status, "Semi-join plan cannot be created.", trace);
    }

    return status;
  }
}
