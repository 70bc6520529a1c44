package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueExpression;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Replace RATIO_TO_REPORT aggregate function call with SUM function.
 * 
 */
public class ConvertRatioToReport
    extends RQETransformation {
  /**
   * The constructor.
   */  
  public ConvertRatioToReport() {
    mName = "Convert RATIO_TO_REPORT aggregate.";
    // Runs in pass 24, later than the pass 0 conversions in this package.
    mPassNumbers = new int[] {24};
    mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
  }

  /**
   * Replace RATIO_TO_REPORT aggregate function call with SUM function.
   * 
   * <pre class="syntax">
   * SQLAggregate
   *     |                                   SQLValueExpression (DIVIDE)
   *     |                                         |
   *     |                                         |
   *     +-- SQLValueExpression   --->    +--- SQLValueExpression (copy)
   *                                      |
   *                                      +--- SQLAggregate
   *                                           | subtype == SUM
   *                                           |
   *                                           +--- SQLValueExpression
   * </pre>
   * 
   * Because RATIO_TO_REPORT can have multiple arguments and sort specifications simultaneously,
   * such as
   * <pre>
   * SELECT RATIO_TO_REPORT(b, c ORDER BY b DESC) FROM Sheet
   * </pre>
   * we just care about the first argument. So we can replace it as follows:
   * RATIO_TO_REPORT(b, c) -> b / SUM(b, c)
   * 
   * If the division needs an optional cast, the GenerateCastOverExactNumericDivision
   * transformation is applied to the divide node.
   * 
   * @param node
   *          The SQLAggregate node.
   * @param environment
   *          The planning environment.
   */
  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
     IXQENodeFactory nodeFactory = environment.getNodeFactory();
    // The new SUM aggregate takes over the children of the RATIO_TO_REPORT node through exchange,
    // so its first child is the original first argument.
    SQLAggregate sqlNode = (SQLAggregate) nodeFactory.createNode(SQLNodeTypeEnum.SQLAGGREGATE);

    sqlNode.setSubType(SQLAggregate.SubType.SUM);
    node.exchange(sqlNode, true);

    SQLValueExpression divNode = (SQLValueExpression) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLVALUEEXPRESSION);
    divNode.setSubType(SQLValueExpression.SubType.DIVIDE);
    
    // The divide node is placed above the SUM before the numerator is added, so the SUM ends up as
    // the divisor.
    sqlNode.insertParent(divNode);
    // Index 0 makes the copied first argument the numerator; the copy is deep because the same
    // expression is also still under the SUM.
    divNode.addChild(nodeFactory.deepCopyNode(sqlNode.getChild(0)), 0);
    
    // Exact numeric operands may need a cast so the quotient is not truncated, e.g. 3 / 10 giving
    // 0 instead of 0.3.
    if (GenerateCastOverExactNumericDivision.optionalCastIsNeeded(divNode)) {
		GenerateCastOverExactNumericDivision.doTransformation(divNode, environment);
    }
  }

  /**
   * Check if node condition is satisfied.
   * <ul>
   * <li>Query block is foreign.</li>
   * <li>SQLAggregate has the RATIO_TO_REPORT aggregate function and the data source doesn't support it.</li>
   * </ul>
   * 
   * @param node
   *          SQLAggregate node.
   * @param environment
   *          the planning environment.
   * @return true if the qualifying SQLAggregate query node is found.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    SQLAggregate sqlNode = (SQLAggregate) node;
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    // isForeign is checked first; getDataSource is then called without a null check, so a foreign
    // block is expected to have a data source.
    boolean status = pQueryBlock.isForeign()
        && sqlNode.getSubType() == SQLAggregate.SubType.RATIO_TO_REPORT
        && !SQLAggregate.isOlapFeatureSupported(
            pQueryBlock.getDataSource().getCapabilities(),
            SQLAggregate.SubType.RATIO_TO_REPORT,
            sqlNode.getNumberParameters());

    if (status) {
      traceQueryCondition(status, "RATIO_TO_REPORT aggregate needs to be converted.", trace);
    } else {
      traceQueryCondition(status, "RATIO_TO_REPORT aggregate doesn't need to be converted.", trace);
    }

    return status;
  }
}
