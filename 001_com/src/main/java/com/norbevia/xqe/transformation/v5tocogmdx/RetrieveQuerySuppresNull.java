/*
 * Copies the suppress hint of the referenced V5 query onto the MDX query's suppress-nulls query
 * hint. getV5Query resolves that V5 query from the MDX query's refQuery property within the
 * enclosing query set, and both methods use it. passesNodeCondition rejects a query that already
 * has the hint, whose data source capabilities report "v5.suppress.queryhint.ignore" as supported,
 * or whose V5 query or suppress hint is missing.
 */
package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class RetrieveQuerySuppresNull extends Transformation{

  public RetrieveQuerySuppresNull(){
    mName = "Retrieve the query null suppression and add it to the MDX Query.";
    mPassNumbers = new int[]{2};
    mTypes = new int[]{OLAPNodeTypeEnum.MDX_QUERY};
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment){
    MDXQuery mdxQuery = (MDXQuery)node;
    // The value is copied as is; passesNodeCondition has ensured that the V5 query exists and that
    // the hint is non-null.
    mdxQuery.setSuppressNullsQueryHint((String) getV5Query(node).getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName()));
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment){
    XQETrace trace = environment.getTrace();
    MDXQuery mdxQuery = (MDXQuery)node;

    // Checked first, so a hint that is already set stops the rule before the capability and query
    // lookups.
    if (mdxQuery.getSuppressNullsQueryHint() != null){
      traceQueryCondition(false, "The the query hint suppress nulls has been set on this MDXQuery node.", trace);
      return false;
    }

    IDataSourceCapabilities capabilities = mdxQuery.getCapabilities();
    if (capabilities.isSupported("v5.suppress.queryhint.ignore")){
      traceQueryCondition(false, "The provider property file marked to ignore the the suppress query hint.", trace);
      return false;
    }

    V5Query v5Query = getV5Query(node);
    if (v5Query == null) {
      traceQueryCondition(false, "Can't find V5Query.", trace);
      return false;
    }

    String suppress = (String)v5Query.getPropertyValue(V5Query.QueryHint.SUPPRESS.getPropertyName());
    if (suppress == null) {
      traceQueryCondition(false, "The V5Query does not have a null suppression specified.", trace);
      return false;
    }

    traceQueryCondition(true, "Propagate the query hint suppress null.", trace);
    return true;
  }

  /**
   * Not private, and the class is not final, so a subclass can change how both methods find the V5
   * query; the node must be an MDX query under a query set.
   */
  protected V5Query getV5Query(IXQEQueryNode node) {
    MDXQuery mdxQuery = (MDXQuery)node;
    String refQueryName = mdxQuery.getRefQueryProperty();
    V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    return v5QuerySet.getV5Query(refQueryName);
  }
}
