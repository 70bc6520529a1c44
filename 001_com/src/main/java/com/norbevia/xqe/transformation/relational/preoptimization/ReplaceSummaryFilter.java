package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Replace the SQLSummaryFilter node with an SQLFilter node.
 *
 */
public final class ReplaceSummaryFilter extends RQETransformation
{

  /**
   * Class Constructor
   */
  public ReplaceSummaryFilter()
  {
    this.mName = "Replace Summary Filter";
    this.mPassNumbers = new int[] { 3 };
    this.mMode = QTEAbstractTransformation.Mode.INDEXED;
    this.mTypes = new int[] { SQLNodeTypeEnum.SQLSUMMARYFILTER };
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
  {
    // Create a replacement SQLFilter
    IXQEQueryNode filter = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFILTER);

    node.exchange(filter, true);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
                                     IPlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    boolean status = true;

    // A summary filter under a 301010 parent is in the having clause and is never replaced.
    if (node.getParent().getType() != SQLNodeTypeEnum.SQLGROUPBY)
    {
      // check if the project has a window function with prefilter
      IXQEQueryNode project = node.getAncestorOfType(SQLNodeTypeEnum.SQLPROJECT);
      // Any prefilter window in the project's child 1 blocks the swap, because turning it into a
      // detail filter would change what the window sees.
      IXQEQueryNode[] windows = project.getChild(1).getDescendantsOfType(SQLNodeTypeEnum.SQLWINDOW, false);
      for (int i = 0; i < windows.length; i++)
      {
        if (((SQLWindow)windows[i]).isPrefilter())
        {
          status = false;
          break;
        }
      }

      // check if the filter is on an aggregate, we only want to promote filters on
      // non-aggregates
      if (status)
      {
        // Aggregates in the condition (child 1) keep it a summary filter.
        IXQEQueryNode[] aggregates = node.getChild(1).getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false);
        if (aggregates.length > 0)
        {
          status = false;
        }
      }
    }
    else
    {
      // make sure that filter is not in the having clause
      status = false;
    }

    if (status)
    {
      traceQueryCondition(status, "The summary filter is a detail filter.", trace);
    }
    else
    {
      traceQueryCondition(status, "The summary filter is not a detail filter.", trace);
    }

    return status;
  }
}
