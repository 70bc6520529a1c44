/*
 * Maps each operator node of a relational query to its SQL counterpart in pass 1.
 * passesNodeCondition accepts every operator under a relational data source. apply then picks the
 * SQL node type from the operator type. IN and BETWEEN get dedicated nodes, arithmetic and
 * concatenation become an SQLValueExpression, AND and OR become an SQLLogical, and the six
 * comparisons become an SQLComparison. For those last three groups, the operator type is copied as
 * the subtype. The new node replaces the operator in place.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.sql;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.IOperator;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.ISQLQueryNode;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLComparison;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLLogical;
import com.ibm.cognos.aurora.qls.query.planner.ast.sql.SQLValueExpression;

/**
 * An SQLNode is created for each operator node with an equivalent SQL action.
 */
public class ConvertOperatorToSQLOperator extends SQLQueryRule {
  public ConvertOperatorToSQLOperator() {
    mName = "Convert an operator node to an equivalent SQL node."; //$NON-NLS-1$
    mPassNumbers = new int[] { 1 };
    mTypes = new int[] { QueryNodeTypeEnum.OPERATOR };
  }

  /**
   * Every operator type passes this condition; an operator with no SQL mapping is rejected only
   * later, inside apply.
   */
  public boolean passesNodeCondition(IXQEQueryNode node,
      PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    if (!hasRelationalDataSource(node)) {
      traceNodeCondition(false,
          "Node is not associated with a relational data source.", trace); //$NON-NLS-1$
      return false;
    }

    traceNodeCondition(true,
        "Operator needs to be converted to SQLOperator.", trace); //$NON-NLS-1$
    return true;
  }

  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    // This rule creates new SQL node of the correct type and replaces the
    // original node (IOperator) with this node. The subtype of the
    // new SQL node is set to the subtype of its operator node's subtype.

    XQENodeFactory nodeFactory = environment.getNodeFactory();
    ISQLQueryNode qNode = null;
    IOperator oprNode = (IOperator) node;

    // Example: a GREATER_THAN operator becomes an SQLComparison with subtype GREATER_THAN, while
    // an IN operator becomes an SQLIN node with no subtype set.
    switch (oprNode.getOperatorType()) {
      case IN:
        qNode = (ISQLQueryNode) nodeFactory.createNode(QueryNodeTypeEnum.SQLIN);
        break;

      case BETWEEN:
        qNode = (ISQLQueryNode) nodeFactory
            .createNode(QueryNodeTypeEnum.SQLBETWEEN);
        break;

      case MULTIPLY:
      case DIVIDE:
      case MINUS:
      case PLUS:
      case NEGATE:
      case CONCAT: {
        SQLValueExpression vExpr = (SQLValueExpression) nodeFactory
            .createNode(QueryNodeTypeEnum.SQLVALUEEXPRESSION);
        vExpr.setSubType(oprNode.getOperatorType());
        qNode = vExpr;
        break;
      }

      case AND:
      case OR: {
        SQLLogical logical = (SQLLogical) nodeFactory
            .createNode(QueryNodeTypeEnum.SQLLOGICAL);
        logical.setSubType(oprNode.getOperatorType());
        qNode = logical;
        break;
      }

      case EQUALS:
      case NOT_EQUALS:
      case GREATER_THAN:
      case LESS_THAN:
      case GREATER_THAN_OR_EQUAL:
      case LESS_THAN_OR_EQUAL: {
        SQLComparison comparison = (SQLComparison) nodeFactory
            .createNode(QueryNodeTypeEnum.SQLCOMPARISON);
        comparison.setSubType(oprNode.getOperatorType());
        qNode = comparison;
        break;
      }

      // Any operator type not listed above throws an IllegalArgumentException with no message, so
      // exchange is never reached for that node.
      default:
        throw new IllegalArgumentException();
    }

    // The same exchange call serves every branch, because each branch leaves its new node in
    // qNode.
    node.exchange(qNode, true);
  }
}
