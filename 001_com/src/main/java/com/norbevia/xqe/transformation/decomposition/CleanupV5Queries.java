package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * CleanupV5Queries
 * Removes the queries of a query set that no query result definition of that set references.
 */
public class CleanupV5Queries extends Transformation
{
  /**
   * Constructor.
   */
  public CleanupV5Queries()
  {
    this.mName = "Remove V5Query Node if not refereneced by QRD.";
    this.mPassNumbers = new int[]{ 10, };
    this.mTypes = new int[]{ V5NodeTypeEnum.QUERYSET , };
  }

  /**
   * Apply the transformation on query node
   * @param node query node that transformation works on
   * @param env planning environment
   */
  @Override
  public void apply(final IXQEQueryNode node, final PlanningEnvironment env)
  {
    // The list is collected before any removal, so detaching a query does not disturb the loop.
    IXQEQueryNode[] queries = node.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);
    for (IXQEQueryNode query : queries)
    {
      String queryName = (String)query.getPropertyValue("name");
      IXQEQueryNode querySet = query.getParent();
      if (querySet.getType() != V5NodeTypeEnum.QUERYSET)
      {
        // only queries directly under a query set are considered
        continue;
      }

      IXQEQueryNode[] qrds = querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
      // A set with no result definitions keeps all its queries.
      if (qrds.length == 0)
      {
        continue;
      }

      // If no QRD references this query, detach it.
      boolean queryIsReferencedByQRD = false;
      for (IXQEQueryNode qrd : qrds)
      {
        V5QueryResultDefinition q = (V5QueryResultDefinition)qrd;
        String refQuery = q.getRefQueryProperty();
        if (refQuery.equals(queryName))
        {
          queryIsReferencedByQRD = true;
        }

      }
      if (!queryIsReferencedByQRD)
      {
        // Queries are detached, not deleted; queries nested deeper than directly under a set are
        // never removed.
        query.detach();
      }
    }

    // This marker stops the condition from passing again, so the cleanup runs only once per tree.
    node.setPropertyValue( PROPERTY_CLEANUP, Boolean.TRUE );
  }

  /**
   * Applies once, to a query set that is the root of the tree.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    Object property = node.getPropertyValue( PROPERTY_CLEANUP );
    if (property != null && ((Boolean)property).booleanValue())
    {
      return false;
    }

    if (node.getParent() == null)
    {
      return true;
    }

    return false;
  }

  /** the property name. */
  public static final String PROPERTY_CLEANUP = "cleanup";
}
