package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.ILiteralNode;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLiteral;

/**
 * An SQLLiteral node is created for every literal node in the XQE tree.
 */
public class ConvertLiteralToSQLLiteral extends SQLQueryRule {
  /**
   * Constructor
   */
  public ConvertLiteralToSQLLiteral() {
    mName = "Convert a literal node to an SQLLiteral node."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    // No mode is set here, so the visiting order is whatever the base rule defaults to.
    mTypes = new int[] { QueryNodeTypeEnum.LITERAL };
  }

  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    traceNodeCondition(true,
        "Literal needs to be converted to SQLLiteral.", trace); //$NON-NLS-1$
    // Every literal under a relational data source is converted, whatever its parent.
    return true;
  }

  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates new SQL literal node and replaces the original node
    // (ILiteralNode) with this node.
    XQENodeFactory nodeFactory = environment.getNodeFactory();

    SQLLiteral literal = (SQLLiteral) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLLITERAL);
    // The value is carried over as is, with no quoting or type conversion done by this rule.
    literal.setValue(((ILiteralNode) node).getValue());
    node.exchange(literal, true);
  }
}
