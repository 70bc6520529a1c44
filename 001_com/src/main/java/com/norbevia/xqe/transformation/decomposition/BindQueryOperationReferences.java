package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5JoinOperation;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5QueryRef;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * A transformation that marks a query whose query operation or join operation
 * has only OLAP operands, by setting properties on the query.
 */
public class BindQueryOperationReferences extends Transformation
{
  /**
   * Constructor.
   */
  public BindQueryOperationReferences()
  {
    this.mName = "Bind query operation references data items.";
    this.mPassNumbers = new int[]{ 7 };
    this.mTypes = new int[]{ V5NodeTypeEnum.QUERY, };
  }

  /**
   * Check if transformation can be applied on the node.
   * @param node query node that transformation works on
   * @param env planning environment
   * @return a boolean value indicating whether the transformation can be applied
   */
  @Override
  public boolean passesQueryCondition(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    XQETrace tracer = env.getTrace();

    V5Query query = (V5Query) node;
    V5Source source = query.getV5Source();

    V5QueryOperation queryOperation = (V5QueryOperation)source.getFirstChildByType(V5NodeTypeEnum.QUERYOPERATION);
    // Operands are looked up by name in the enclosing query set.
    V5QuerySet querySet = (V5QuerySet) query.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    if (queryOperation != null)
    {
      // Check that all query operands are olap operands.
      IXQEQueryNode[] v5QueryRefOperands = queryOperation.getChildrenOfType(V5NodeTypeEnum.QUERYREF);

      for (IXQEQueryNode iter : v5QueryRefOperands)
      {
        V5QueryRef v5QueryRefOperand = (V5QueryRef) iter;
        String queryName = (String)v5QueryRefOperand.getPropertyValue("refQuery");
        V5Query operand = querySet.getV5Query(queryName);

        // One tabular operand is enough to reject the whole query.
        if (operand.isTabular())
        {
          traceQueryCondition( false, "The query does not have query operation with only olap operands.", tracer );
          return false;
        }
      }
      traceQueryCondition( true, "Bind query operation refs with only olap operands.", tracer );
      return true;
    }

    // Query operations are checked first; join operations are checked only when there is no query
    // operation.
    V5JoinOperation joinOperation = (V5JoinOperation)source.getFirstChildByType(V5NodeTypeEnum.JOINOPERATION);
    if (joinOperation != null)
    {
      // Check that all join operands are olap operands.
      IXQEQueryNode[] v5JoinOperands = joinOperation.getChildrenOfType(V5NodeTypeEnum.JOIN_OPERAND);

      for (IXQEQueryNode iter : v5JoinOperands)
      {
        String joinQueryName = (String)iter.getPropertyValue("queryRef");
        // Join operands use the external lookup, unlike the query operation operands above.
        V5Query joinQuery = querySet.getV5QueryExternal(joinQueryName);
        if (joinQuery.isTabular())
        {
          traceQueryCondition( false, "The query does not have join operation with only olap operands.", tracer );
          return false;
        }
      }
      traceQueryCondition( true, "Bind join operation refs with only olap operands.", tracer );
      return true;
    }

    traceQueryCondition( false, "The query does not have query operation.", tracer );
    return false;
  }

  /**
   * Where the action happens depends on the transformation.
   * @param node query node that transformation works on
   * @param env planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    // This transformation simply sets property on the query to indicate this query has olap as operand.
    V5Query query = (V5Query) node;
    // Apply is not repeated on conditions, because the conditions are checked before it.
    query.setPropertyValue("hasOlapOperand", Boolean.valueOf(true));
    query.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.REL_DECOMPOSITION_FROM_OLAP.getName());
  }
}
