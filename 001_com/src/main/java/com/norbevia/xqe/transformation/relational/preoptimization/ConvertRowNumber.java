package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * Replace ROW_NUMBER aggregate function call with SUM function.
 * 
 */
public final class ConvertRowNumber
    extends RQETransformation {
  
  /**
   * Create a new ConvertRowNumber transformation.
   */
  public ConvertRowNumber() {
    mName = "Convert ROW_NUMBER aggregate.";
    mPassNumbers = new int[] {24};
    mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
  }
  
  /**
   * Replace ROW_NUMBER aggregate function call with SUM function.
   * <pre class="syntax">
   * SQLAggregate
   *     |                                            SQLAggregate
   *     |                                    +---------------+---------------+
   *     |                                    |               |               |
   *     +---SQLSortKeyList    --->        SUM(1)        SQLWindow      mResultAlias
   *     |                                                    |
   *     +---mResultAlias                                     |
   *                                                          +--- mUpperBound: 0
   *                                                          |
   *                                                          +--- mLowerBound: Integer.MIN_VALUE
   *                                                          |
   *                                                          +--- mUnits: ROWS
   * </pre>
   * 
   * @param node
   *          The SQLAggregate node.
   * @param environment
   *          The planning environment.
   */
  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    // The same node is changed in place, so its sort keys, window and result alias stay attached.
    SQLAggregate shapeshifter = (SQLAggregate) node;

    // Change sub type.
    shapeshifter.setSubType(SQLAggregate.SubType.SUM);    
    
    // Create argument '1' for the SUM function.
    SQLLiteral literal = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
    // Summing the constant 1 over a running frame counts rows up to and including the current one,
    // which equals the row number.
    literal.setDataType(IntegerType.INTEGERTYPE);
    literal.setValue("1");
    shapeshifter.addChild(literal, 0);
    
    // Generate Window clause for the SUM aggregate.
    IXQEQueryNode[] windows = shapeshifter.getChildrenOfType(SQLNodeTypeEnum.SQLWINDOW);
    // Assumes the aggregate already owns at least one SQLWindow; an empty array would throw here.
    SQLWindow window = (SQLWindow) windows[0];    
    // Integer.MIN_VALUE stands for an unbounded preceding bound and 0 for the current row, giving
    // ROWS UNBOUNDED PRECEDING to CURRENT ROW.
    window.setWindowFrameLowerBound(Integer.MIN_VALUE);
    window.setWindowFrameUpperBound(0);
    window.setWindowFrameUnits("ROWS");
    
    // Recalculate cached values.
    shapeshifter.invalidateSupportCache();    
  }

  /**
   * Check if node condition is satisfied.
   * <ul>
   * <li>Query block is foreign.</li>
   * <li>SQLAggregate has function ROW_NUMBER and the data source doesn't support it.</li>
   * </ul>
   * 
   * @param node
   *          the SQLAggregate node.
   * @param environment
   *          the planning environment.
   * @return true if the qualifying SQLAggregate query node is found.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    SQLAggregate sqlNode = (SQLAggregate) node;
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    // Same gate as RATIO_TO_REPORT: only foreign blocks whose source lacks the OLAP feature for
    // this parameter count.
    boolean status = pQueryBlock.isForeign()
        && sqlNode.getSubType() == SQLAggregate.SubType.ROW_NUMBER
        && !SQLAggregate.isOlapFeatureSupported(
            pQueryBlock.getDataSource().getCapabilities(),
            SQLAggregate.SubType.ROW_NUMBER,
            sqlNode.getNumberParameters());

    if (status) {
      traceQueryCondition(status, "ROW_NUMBER aggregate needs to be converted.",
          trace);
    } else {
      traceQueryCondition(status,
          "ROW_NUMBER aggregate doesn't need to be converted.", trace);
    }

    return status;
  }
  
}
