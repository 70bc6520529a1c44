package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.FloatValue;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * <p>
 * Replace MEDIAN aggregate function call with PERCENTILE_CONT function.
 * 
 */
public class ConvertMedianAggregate
    extends RQETransformation {
  /**
   * Number 0.5.
   */
  private static final double ONE_HALF = 0.5;

  /**
   * The constructor.
   */
  public ConvertMedianAggregate() {
    // The transformation runs in pass 0 and only on SQLAggregate nodes; the node condition narrows
    // it to MEDIAN.
    mName = "Convert MEDIAN aggregate.";
    mPassNumbers = new int[] {0};
    mTypes = new int[] { SQLNodeTypeEnum.SQLAGGREGATE };
  }

  /**
   * Replace MEDIAN aggregate function call with PERCENTILE_CONT function.
   * 
   * <pre class="syntax">
   * SQLAggregate
   *     |                                    SQLAggregate
   *     |                                         |
   *     |                                         |
   *     +-- SQLValueExpression   --->    +-- (SQLSortKeyList)
   *                                      |         |         
   *                                      |         |         
   *                                      |   SQLSortKey 
   *                                      |         |         
   *                                      |         |         
   *                                      |  SQLValueExpression   
   *                                      |
   *                                      +-- SQLLiteral(0.5)
   * 
   * 	SQLAggregate.mSubType->PERCENTILE_CONT
   * 	SQLAggregate.mSortSpecs: -- SQLSortKey.mAscending: TRUE 
   * </pre>
   * 
   * PERCENTILE_CONT aggregate function supports only one sort specification,
   * but SQLAggregate node allows multiple.
   * 
   * <pre>
   * SELECT QUANTILE MEDIAN(Sheet.Three ORDER BY Sheet.Three, -Sheet.Three, Sheet.Four, -Sheet.Four) FROM Sheet
   * </pre>
   * 
   * We just care about the first sort specification.
   * 
   * @param node
   *          The SQLAggregate node.
   * @param environment
   *          The planning environment.
   */
  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    SQLAggregate sqlNode = (SQLAggregate) node;

    // It doesn't require deep copy here, because whether <expression> or <value
    // specification>, or <column name>, we don't need to preprocess them in this
    // transformation.

    // Change sub type.
    sqlNode.setSubType(SQLAggregate.SubType.PERCENTILE_CONT);

    // Add a new sort specification to SQLSortKeyList.
    IXQEQueryNode sortKeyList = nodeFactory
        .createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
    // The sort key is created ascending so PERCENTILE_CONT at 0.5 yields the median of the values
    // in increasing order.
    SQLSortKey sortKey = (SQLSortKey) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLSORTKEY);
    sortKey.setAscending(true);
    // The existing first argument becomes the child of the sort key and the sort key becomes the
    // child of the new list, so the value expression is moved, not copied.
    node.getChild(0).insertParent(sortKey);
    sortKey.insertParent(sortKeyList);

    // Add a new argument of a fixed value 0.5 to its argument list
    SQLLiteral literalNode = (SQLLiteral) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLLITERAL);
    // The fraction is a float literal 0.5, meaning halfway through the ordered group; for values
    // 1, 2, 3, 4 PERCENTILE_CONT interpolates to 2.5.
    FloatValue percentileValue = DataValueFactory.createFloatValue();
    percentileValue.set(ONE_HALF);
    literalNode.setValue(percentileValue);

    // Index 0 places the literal ahead of the sort key list, matching the shape shown in the
    // method comment.
    node.addChild(literalNode, 0);
  }

  /**
   * Condition:
   * <ul>
   * <li>SQLAggregate has the MEDIAN aggregate function.</li>
   * <li>There is no data source or SQLAggregate is not supported on it.</li>
   * </ul>
   * 
   * @param node
   *          SQLAggregate node.
   * @param environment
   *          the planning environment.
   * @return true if the qualifying SQLAggregate query node is found.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();

    SQLAggregate sqlNode = (SQLAggregate) node;
    // Assumes every SQLAggregate sits under a query block; a null ancestor would throw here.
    SQLQueryBlock pQueryBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IDataSource dataSource = pQueryBlock.getDataSource();

    // Conversion happens when no data source is known, or when the source cannot run this
    // aggregate as MEDIAN.
    boolean status = sqlNode.getSubType() == SQLAggregate.SubType.MEDIAN
        && (dataSource == null || !sqlNode.isSupported(dataSource));

    if (status) {
      traceQueryCondition(status, "MEDIAN aggregate needs to be converted.",
          trace);
    } else {
      traceQueryCondition(status, "MEDIAN aggregate doesn't need to be converted.", trace);
    }

    return status;
  }

}
