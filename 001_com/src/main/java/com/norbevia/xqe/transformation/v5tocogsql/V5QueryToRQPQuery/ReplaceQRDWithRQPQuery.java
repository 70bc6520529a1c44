package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5.util.V5QueryTypeCheck;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 *  This class is a pass 6 transform which replaces a QRD node in the tree
 *  with an RQPQuery node.
 *   
 *  @see RQPQuery
 */
public class ReplaceQRDWithRQPQuery extends Transformation
{
  /**
   * Apply the transform to node type 101055.
   */
  public ReplaceQRDWithRQPQuery(){
    mName = "Replace QRD with RQPQuery.";
    mPassNumbers = new int[] { 6 };
    mTypes = new int[] { V5NodeTypeEnum.QUERYRESULTDEFINITION };
    // Runs top-down in pass 6 on QRD nodes of type 101055.
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
  }

  /**
   * This method is a replace operation which removes QRD and rewrites
   * it to an RQP Query. The top level query is annotated with a reference to the
   * top level V5 query.
   * 
   * @param node
   * @param env
   */
  public void apply (IXQEQueryNode node, PlanningEnvironment env)
  {
    IXQENodeFactory rqpNodeFactory = env.getNodeFactory();
    RQPQuery rootQuery = (RQPQuery)rqpNodeFactory.createNode(RQPNodeTypeEnum.RQPQUERY);
    RQPSql rqpSQL = null;

    // We only introduce the RQPSqlNode if the node has a V5DataSet parent.
    if (node.getParent().getType() == RSAPINodeTypeEnum.DATASET)
    {
      rqpSQL = (RQPSql)rqpNodeFactory.createNode(RQPNodeTypeEnum.RQPSQL);
      rqpSQL.setPropertyValue("dumped", false);
      node.insertParent(rqpSQL);
    }
        
    //copy the refQuery property value to the rqp query
    String sRefQuery = (String)node.getPropertyValue("refQuery");    
    rootQuery.setPropertyValue("refQuery", sRefQuery);
    if (rqpSQL != null) {
      // The RQPSql node, the RQP query and the refQuery property all share the same refQuery name.
      rqpSQL.setName(sRefQuery);
      String topNRows = (String)node.getPropertyValue("topNRows");
      if (topNRows != null) {
        rqpSQL.setPropertyValue("topNRows", topNRows);        
      }
    }

    rootQuery.setName(sRefQuery);
    
    // Swapping has to come before getRefV5Query and the create calls, because they work on the RQP
    // query in the tree and may look up ancestors.
    node.exchange(rootQuery, true);    
    V5Query refV5Query = rootQuery.getRefV5Query();
    MetadataConnectionContext mc = null;
    try
    {
      // Enable per-query metadata access
      if (env.isMultiModelForQueryEnabled())
      {
        V5Query v5query = refV5Query;
        if (v5query == null)
        {
          // Falls back to finding the V5 query through the tree when the RQP query holds no
          // reference.
          v5query = RQPNode.getV5Query(rootQuery);
        }
        if (v5query != null)
        {
          mc = env.pushMetadataConnectionContext(v5query.getMetadataPath());
        }
      }

      // The order of these calls follows the order in which the query parts are built.
      rootQuery.createDefaultTabularQuery(env);
      rootQuery.createDefaultSummaryQuery(env);      
      rootQuery.createRMQueryList(env);
      rootQuery.createFactManager(env);
      rootQuery.createJoinInfo(env);
      if (refV5Query != null){
        rootQuery.setPropertyValue("v5ref", refV5Query);
      }

      // Without a referenced V5 query there is nothing further to copy.
      if (refV5Query == null)
        return;
      V5Selection v5Selection = refV5Query.getV5Selection();

      if (refV5Query.getDistinct())
        rootQuery.setDistinct(true);

      Boolean oAutoSummary = v5Selection.getBooleanPropertyValue(
                                                      "autoSummary");
      boolean bAutoSummary =
          oAutoSummary == null ? true
                               : oAutoSummary.booleanValue();      
      rootQuery.setPropertyValue("autoSummary", bAutoSummary);

      Boolean oOriginalAutoSummary = (Boolean)v5Selection.getPropertyValue(
          "originalAutoSummary");
      if (oOriginalAutoSummary != null) {
        rootQuery.setPropertyValue("originalAutoSummary", oOriginalAutoSummary);
      }

      //copy that root query
      V5Query rootDSQSQuery = (V5Query)refV5Query.getPropertyValue("rootDSQSQuery");
      if (rootDSQSQuery != null){
        rootQuery.setPropertyValue("rootDSQSQuery", rootDSQSQuery);
      }

      // Only a top-level RQP Query under an RQPSql node is marked as referenced by a QRD.
      if (rqpSQL == null)
        return;

      rootQuery.setPropertyValue("isReferencedByQRD", Boolean.TRUE);

      IXQEQueryNode dataSet = rootQuery.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
      if (dataSet == null)
        return;

      Object subquerySource = refV5Query.getPropertyValue("relationalSubquerySource");
      if (subquerySource != null)
      {
        rqpSQL.setPropertyValue("relationalSubquerySource", subquerySource);
      }

      // Any one of these conditions marks the SQL node as a relational subquery: an explicit flag,
      // an OLAP operand, a cross-tab property, or a non-tabular query in the set.
      if (refV5Query.getPropertyValue("relationalSubquery") != null)
      {
        rqpSQL.setPropertyValue("relationalSubquery", true);
      }
      else if (refV5Query.getPropertyValue("hasOlapOperand") != null)
      {
        // Relational subqueries that reference OLAP objects are also marked as
        // relational subqueries.
        rqpSQL.setPropertyValue("relationalSubquery", true);
      }
      else
      {
        // See if we're a relational cross tab subquery.
        Object crossTabQuery = node.getPropertyValue("relationalCrossTab");
        if (crossTabQuery == null)
        {
          // Otherwise check the parent query set for non-tabular queries.
          IXQEQueryNode v5QuerySet = dataSet.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

          if (v5QuerySet != null)
            {
            IXQEQueryNode[] v5Queries = v5QuerySet.getChildrenOfType(V5NodeTypeEnum.QUERY);

            for (IXQEQueryNode subQuery : v5Queries)
            {
              // Checks by identity against Boolean.FALSE, so a missing property counts as tabular.
              if (subQuery.getPropertyValue("isTabular") == Boolean.FALSE)
              {
                rqpSQL.setPropertyValue("relationalSubquery", true);
                break;
              }
            }
          }
        }
        else
        {
          rqpSQL.setPropertyValue("relationalSubquery", true);
        }
      }
    }
    finally
    {
      if (mc != null)
      {
        // Closed on every path, including the early returns above, so the pushed context does not
        // outlast this query.
        mc.close();
      }
    }
  }

  /**
   * The query condition in case the V5 Query is relational.
   * @param node
   * @param env
   * @return true if the V5 Query is a relational query
   */
  public boolean passesQueryCondition(IXQEQueryNode node, PlanningEnvironment env)
  {
    XQETrace trace = env.getTrace();
    boolean status = false;
    // Only relational queries get an RQP query; other QRD nodes are left to other transforms.
    if (V5QueryTypeCheck.isRelationalQuery(node))
    {
      status = true;
      traceQueryCondition(status,"The V5 Query is a relational query.", trace);
    }
    else
    {
      status = false;
      String notRelationalQuery = "The V5 Query is not a relational query.";
      traceQueryCondition(status, notRelationalQuery, trace);
    }
    return status;
  }
}

// vim:ts=4:sts=4:sw=4:et:wrap:
