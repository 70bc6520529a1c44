package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLFunction;

/**
 * An SQLNode is created for each IScalarFunction with an equivalent SQL action.
 */
public class ConvertScalarFunctionToSQLFunction extends SQLQueryRule {
  public ConvertScalarFunctionToSQLFunction() {
    mName = "Convert a scalar function node to an SQLFunction node."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    // Type 13 nodes are scalar functions; pass 1, on every relational node of that type.
    mTypes = new int[] { QueryNodeTypeEnum.SCALAR_FUNCTION };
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
        "ScalarFunction needs to be converted to SQLFunction.", trace); //$NON-NLS-1$
    return true;
  }

  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates new SQL function node and replaces the original node
    // (class IScalarFunction) with this node. The subtype of the new SQL node
    // is set to the function type of the IScalarFunction node.
    XQENodeFactory nodeFactory = environment.getNodeFactory();

    SQLFunction fNode = (SQLFunction) nodeFactory
        .createNode(QueryNodeTypeEnum.SQLFUNCTION);
    // The function type is passed through as the subtype unchanged; this rule maps no function
    // names.
    fNode.setSubType(((IScalarFunction) node).getFunctionType());
    // The SQL function takes the original node's place in its parent.
    node.exchange(fNode, true);
  }
}
