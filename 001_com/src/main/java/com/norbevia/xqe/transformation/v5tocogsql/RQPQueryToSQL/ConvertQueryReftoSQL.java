package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.Governors;

import java.util.List;
import java.util.Set;

/**
 * This transformation is to convert an RQP query ref to SQL query reference.
 * For example:
 * RQPQuery(Query5)
 * ...RQPColumns
 * .....V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Product line)
 * .....V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Product type)
 * .....V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Revenue)
 * ...V5Source(Query5AsPrimarySource)
 *     .V5Query(Query6)
 *        ......
 *        .RQPSQL
 *         ......
 *     .V5Query(Query9)
 *        ......
 *        .RQPSQL
 *     .V5JoinRelationship(Query6,Query9)
 *   
 * ===>
 * RQPQuery(Query5)
 * .RQPColumns
 *  .V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Product line)
 *  .V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Product type)
 *  .V5BoundDataItemReference()$XQE_ITEM_REFERENCE (Query9.Revenue)
 * .RQPSQL
 *  .SQLQueryBlock()
 *   ......
 *   .SQLFromClause
 *    .SqlRangeVar(Query6)
 *      .RQPSQL(Copy all of the children from RQPSQL for Query6)
 *         ......          
 *    .SqlRangeVar(Query9) ---> copy the reference
 *       .RQPSQL(Copy all of the children from RQPSQL for Query9)
 *          ......
 */
public class ConvertQueryReftoSQL extends RQPTransformation
{
   /**
    * The hiding suppression is kept because this constant shares its name with a field visible
    * from the superclass chain.
    */
   @SuppressWarnings("hiding")
   private static final String  CROSS_JOIN_ERR_FRMT = "%1$s, %2$s";
   /**
    * Property key used to hand the V5Source found in passesNodeCondition over to apply on the same
    * node.
    */
   private static final String PROP_OBJ_V5SOURCE = "v5Source";

   public ConvertQueryReftoSQL()
   {
      mName = "Convert Query Reference to SQL AST.";
      // Runs in pass 29, before the set-operator nesting in pass 30 and the identifier pass 40.
      mPassNumbers = new int[] { 29 };
      mTypes = new int[]{ RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPTABULARQUERY };
      mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
      // Bottom-up, so nested RQP queries are expanded before the queries that enclose them.
      mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
   }
   
   @Override
   public void apply(IXQEQueryNode node, PlanningEnvironment environment)
   {
      // Relies on passesNodeCondition having stored this property; apply is only valid on a node
      // that passed that check.
      V5Source v5Source = (V5Source)node.getPropertyValue(PROP_OBJ_V5SOURCE);
      moveV5QueryRefAsChildOfRangeVar(node, environment, v5Source);
   }

   @Override
   public boolean passesNodeCondition(final IXQEQueryNode node,
                                      final PlanningEnvironment environment)
   {      
      XQETrace xqeTrace = environment.getTrace();
      IXQEQueryNode parent = node.getParent();
      // A parent of type 101002 is a V5 query set; such queries are themselves copied by the
      // enclosing query, not converted here.
      if (parent == null || parent.getType() == V5NodeTypeEnum.QUERYSET)
      {
         traceNodeCondition(false, "The RQP query to convert must not be under a V5 query set.", xqeTrace);
         return false;
      }      
      IXQEQueryNode rqpSQL = node.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
      if (rqpSQL == null)
      {
         traceNodeCondition(false, "The RQP query to convert must be under a RQPSQL node.", xqeTrace);
         return false;
      }
           
      // look up the V5 source referred to by the query
      IXQEQueryNode v5Source = getV5Source(node);
      
      if (v5Source == null)
      {
         traceNodeCondition(false, "No V5 Source for the query.", xqeTrace);
         return false;
      }
      
      // Only references to another V5 query that are not already satisfied by a join or set
      // operator in this query's from clause need moving.
      if (!isQueryReferringToOtherV5Query(node))
      {
         // There is no query to transfer.
         traceNodeCondition(false, "There is no query to transfer", xqeTrace);
         return false;
      }
      
      IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
      // A from clause alone is not proof of expansion; every referenced query name must already
      // have a matching range variable.
      if ( fromClause != null && isQueryRefExpanded(node))
      {
         // The query has already been transferred.
         traceNodeCondition(false, "The query has already been transferred", xqeTrace);
         return false;
      }
      
      // Cached so apply does not have to repeat the ancestor search.
      node.setPropertyValue(PROP_OBJ_V5SOURCE, v5Source);
      traceNodeCondition(true,
                         "Transfer the query under the sqlFrom clause of the current node",
                         xqeTrace);
      return true;
   }
 
   /**
    * Get the V5Source of the V5 query referred to by this node, or by the closest
    * ancestor RQP query that has a referenced query.
    * V5Query5
    * \.V5Source
    * \. \.V5Query
    * \. \. \.V5QuerySet(TvQueryRef)
    * 
    * \.RQPQuery
    * \. \.RQPColumns
    * \. \. \.V5BoundDataItemReference(Q1.Revenue)
    * \. \. \.V5BoundDataItemReference(Q2.Revenue)
    * \. \.RQPFilter
    * \. \. \.V5Filter
    * \. \. \. \.V5FunctionInvocation(greater-than)
    * \. \. \. \. \.V5BoundDataItemReference(Q1.Revenue)
    */
   private V5Source getV5Source(IXQEQueryNode node)
   {      
      // The node's own v5ref wins; only when it is absent are enclosing RQP queries searched.
      V5Query v5RefQuery = (V5Query)node.getPropertyValue("v5ref");
      if ( v5RefQuery == null )
      {
         RQPQuery ancestorRQPQuery = (RQPQuery) node;
         String refQueryName = null;
         //Lookup for the closest RQP parent with a refQuery property to see if it has the 'v5ref' property
         while (refQueryName == null)
         {
            // Stops at the first ancestor that has a refQuery property, even if its v5ref is null;
            // in that case the method returns null below.
            ancestorRQPQuery = (RQPQuery) ancestorRQPQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if ( ancestorRQPQuery == null )
            {
               return null;
            }
            refQueryName = (String) ancestorRQPQuery.getPropertyValue("refQuery");
            if( refQueryName != null )                    
            {
               v5RefQuery = (V5Query) ancestorRQPQuery.getPropertyValue("v5ref");
            }
         }
      }
      
      if(v5RefQuery != null)
      {
         IXQEQueryNode source = v5RefQuery.getFirstChildByType(V5NodeTypeEnum.SOURCE);
         if(source != null)
         {
            // A source is returned only if it directly holds a query set; a source without one has
            // nothing to copy.
            IXQEQueryNode querySet = source.getFirstChildByType(V5NodeTypeEnum.QUERYSET);           
            if(querySet != null)
            {
               return (V5Source)source;
            }
         }
      }
      return null;
   }

   /**
    * Adds a range variable named after the referenced query and fills it with deep copies of the
    * query set's children other than the V5Query nodes of type 101006.
    */
   private void copyV5QueryToFromClause(IXQEQueryNode node, 
                                        PlanningEnvironment environment, 
                                        IXQEQueryNode querySet,
                                        String queryName)
   {                        
      // copy the reference of the query in the query set
      SQLRangeVar rangeVar = (SQLRangeVar) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);
      rangeVar.setName(queryName);                                    
      IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
      // Reuses an existing from clause so repeated calls append range variables to a single
      // clause.
      if (fromClause == null)
      {
         // Make sure there is only one empty from clause
         fromClause = environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
         node.addChild(fromClause);
      }
      fromClause.addChild(rangeVar);
      IXQEQueryNode[] querySetChildren = querySet.getChildren();
      // and also copy the subtree of the nested queries into the current query
      for (int i = 0; i < querySetChildren.length; i++)          
      {
         if (querySetChildren[i].getType() != V5NodeTypeEnum.QUERY)
         {
            // Deep copies keep the query set under the V5Source intact for other queries that
            // refer to it.
            IXQEQueryNode clonedQuerySetChild = environment.getNodeFactory().deepCopyNode(querySetChildren[i]);
            rangeVar.addChild(clonedQuerySetChild);
         }
      }
   }

   /**
    * For each query name recorded on the V5Source, copies its query set into this node's from
    * clause if the projection list or, failing that, the detail filters reference it.
    */
   private void moveV5QueryRefAsChildOfRangeVar(final IXQEQueryNode node, 
                                                final PlanningEnvironment environment,                                          
                                                final V5Source v5Source)
   {        
      IXQEQueryNode projectionList = node.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
      IXQEQueryNode detailFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
      // Assumes the V5Source carries a non-null queryRef set; a missing set would fail with a
      // NullPointerException in the loop.
      Set <String> queryNames = (Set<String>) v5Source.getPropertyValue("queryRef");
      Governors governors = node.getGovernors();
      RQPQuery rqpQuery = (RQPQuery)node;
      // if a V5Query is referred by this RQPQuery for its projection list, 
      // copy the reference to the from clause of this query and 
      // update the reference in the projection list through the 
      // encapsulating V5Source for this RQPQuery.
      IXQEQueryNode fromClause =  node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
      for (String queryName : queryNames)
      {    
         boolean queryMovedToFromClause = false;
         // May be null if no query set holds a V5Query of that name; copyV5QueryToFromClause would
         // then fail.
         final IXQEQueryNode querySet = getQuerySetByQueryName(v5Source, queryName);
         if (projectionList != null)
         {
            IXQEQueryNode[] dataItemReferences = projectionList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
            for(IXQEQueryNode q : dataItemReferences)            
            {      
               V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
               String[] parts = v5DataItemRef.getNameParts();
               if (queryName.equals(parts[0]))
               {
                  // Adding a second range variable beside existing ones with no join produces a
                  // cross product, so the governor decides.
                  if (fromClause != null)    // One of the subquery has been merged.
                  {
                     // if we already have range vars under the from clause and merge in one more.
                     // then have to check the cross join attribute setting.
                     if (governors.getCrossProdAllowed() == Governors.GovernorPermission.DENY)
                     {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted,
                              String.format(CROSS_JOIN_ERR_FRMT, rqpQuery.getName(), queryName));
                     }
                     else if (governors.getCrossProdAllowed() == Governors.GovernorPermission.WARN)
                     {
                        // Record a warning
                        ExecutionEnvironment ee = environment.getExecutionEnvironment();
                        ee.addNag(XQEMessageKeys.PLN_CrossJoinsDetected.toString());
                     }
                  }  
                  copyV5QueryToFromClause(node, environment, querySet, queryName);
                  fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);

                  queryMovedToFromClause = true;
                  // One matching reference is enough; the query is copied once per name.
                  break;
               }               
            }
         }
         // Filters are searched only when the projection list did not already cause the copy, so a
         // query is never added twice.
         if (!queryMovedToFromClause && detailFilterList != null)
         {
            // Descendants under type 301059 are excluded from the search.
            IXQEQueryNode[] dataItemReferences = detailFilterList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
                  false, SQLNodeTypeEnum.SQLSUBQUERY);
            for(IXQEQueryNode q : dataItemReferences)
            {
               V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
               String[] parts = v5DataItemRef.getNameParts();
               if (queryName.equals(parts[0]))
               {
                  if (fromClause != null)    // One of the subquery has been merged.
                  {
                     // if we already have range vars under the from clause and merge in one more.
                     // then have to check the cross join attribute setting.
                     if (governors.getCrossProdAllowed() == Governors.GovernorPermission.DENY)
                     {
                        throw new XQERuntimeException(XQEMessageKeys.PLN_CrossJoinsNotPermitted,
                              String.format(CROSS_JOIN_ERR_FRMT, rqpQuery.getName(), queryName));
                     }
                     else if (governors.getCrossProdAllowed() == Governors.GovernorPermission.WARN)
                     {
                        // Record a warning
                        ExecutionEnvironment ee = environment.getExecutionEnvironment();
                        ee.addNag(XQEMessageKeys.PLN_CrossJoinsDetected.toString());
                     }
                  }  
                  copyV5QueryToFromClause(node, environment, querySet, queryName);
                  fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
                  break;
               }
            }
         } 
      }
   }

   /**
    * check if there is a range variable under the from clause also exists in the 
    * same SqlQueryBlock, or in a child SqlQueryBlock.  if the current node is a RQPQuery, and
    * there is a default tabular query, look in that one instead.
    * 
    * @param node the RQP query to check
    * @param queryName the name of the referenced query
    * @return true if a range variable with the query name is found
    */
   private boolean isQueryRefExpanded(IXQEQueryNode node, String queryName)
   {
      RQPQuery rqpQuery = (RQPQuery) node;
      // When a default tabular query with a from clause exists, its from clause is the one
      // inspected.
      RQPTabularQuery tabQuery = rqpQuery.getDefaultTabularQuery();
      if (tabQuery != null && tabQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE) != null)
         rqpQuery = tabQuery;
      
      IXQEQueryNode fromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
      if (fromClause == null)
      {
         return false;
      }
      // check if target table is already in the current query block;
      // if it is, the current query node has already be transferred
      IXQEQueryNode[] rangeVars = fromClause.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR);
      for (IXQEQueryNode v : rangeVars)
      {
         SQLRangeVar rv = (SQLRangeVar) v;
         if (rv.getName().equals(queryName))
         {
            return true;
         }
      }   
      // check if target table is in any sub-query
      for (IXQEQueryNode v : rangeVars)
      {
         // The first child is either a RQPQuery.RQPTabularQuery node.or a query set
         IXQEQueryNode child = v.getChild(0);
         // Recursion only descends into RQP queries; query-set children are not searched.
         if (child.getType() == RQPNodeTypeEnum.RQPQUERY && isQueryRefExpanded(child, queryName))
         {
            return true;
         }
      }                                                      
      return false;
   }

   /**
    * True only when every query-reference item in projections and detail filters is already
    * expanded; true as well when there are none.
    */
   private boolean isQueryRefExpanded(IXQEQueryNode node)
   {
      IXQEQueryNode projectionList = node.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
      IXQEQueryNode detailFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
      if (projectionList != null)
      {
         IXQEQueryNode[] v5DataItemRefs = projectionList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);                  
         for (IXQEQueryNode q : v5DataItemRefs)
         {
            V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
            if(v5DataItemRef.isQueryRefItem())
            {
               // determine if the query name can be matched an aliased name
               String[] parts = v5DataItemRef.getNameParts();
               if (!isQueryRefExpanded(node, parts[0]))
               {
                  return false;
               }
            }
         }
      }
      if (detailFilterList != null)
      {
         IXQEQueryNode[] v5DataItemRefs = detailFilterList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
               false, SQLNodeTypeEnum.SQLSUBQUERY);
         for (IXQEQueryNode q : v5DataItemRefs)
         {
            V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
            if(v5DataItemRef.isQueryRefItem())
            {
               String[] parts = v5DataItemRef.getNameParts();
               if (!isQueryRefExpanded(node, parts[0]))
               {
                  return false;
               }
            }
         }
      }            
      return true;
   }
   
   /**
    * Find if any reference of a V5 query refers to other V5 query nodes.
    * If so, the query reference needs to be transferred into the correct position.
    */
   private boolean isQueryReferringToOtherV5Query(IXQEQueryNode node)
   {
      IXQEQueryNode projectionList = node.getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
      IXQEQueryNode detailFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
      
      if (projectionList != null)
      {
         IXQEQueryNode[] v5BoundIdentifiers = projectionList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
         for (IXQEQueryNode q : v5BoundIdentifiers)
         {
            V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
            if ((v5DataItemRef.isQueryRefItem() || v5DataItemRef.isNestedQuerySetRefItem())
                     && !isReferringToJoinOrQueryOpInSameQuery(v5DataItemRef, node))
            {
               return true;
            }         
         }
      }
      
      if (detailFilterList != null)
      { 
         // Ordered search that does not descend past nested RQP queries of type 801017.
         List<IXQEQueryNode> v5BoundIdentifiers = detailFilterList.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, 
               RQPNodeTypeEnum.RQPQUERY);
         for (IXQEQueryNode q : v5BoundIdentifiers)
         {
            V5BoundDataItemReference v5DataItemRef = (V5BoundDataItemReference) q;
            if ( (v5DataItemRef.isQueryRefItem() || v5DataItemRef.isNestedQuerySetRefItem())
                     && !isReferringToJoinOrQueryOpInSameQuery(v5DataItemRef, node))
            {
               return true;
            }
         }
      }
      
      return false;
   }

   /**
    * True when the referenced query is already a range variable inside this query's join (301011)
    * or set operator (301018), so no transfer is needed.
    */
   private boolean isReferringToJoinOrQueryOpInSameQuery(V5BoundDataItemReference v5DataItemRef, IXQEQueryNode query)
   {
      IXQEQueryNode fromClause = query.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
      if (fromClause == null) return false;
      // A join is looked for first; a set operator is used only when no join exists.
      IXQEQueryNode joinOrQueryOp = fromClause.getFirstChildByType(SQLNodeTypeEnum.SQLJOIN);
      if (joinOrQueryOp == null)
      {
         joinOrQueryOp = fromClause.getFirstChildByType(SQLNodeTypeEnum.SQLSETOPERATOR);
      }
      if (joinOrQueryOp == null) return false;
    
      IXQEQueryNode[] queriesInvolvedInJoinOrSetOp = joinOrQueryOp.getChildrenOfType(SQLNodeTypeEnum.SQLRANGEVAR);
      if (queriesInvolvedInJoinOrSetOp == null || queriesInvolvedInJoinOrSetOp.length == 0) return false;
      
      String[] parts = v5DataItemRef.getNameParts();
      if (parts == null || parts.length == 0) return false;
      
      String refQueryName = parts[0];      
      for (IXQEQueryNode queryInvolvedInJoinOrSetOp : queriesInvolvedInJoinOrSetOp)
      {
         SQLRangeVar rv = (SQLRangeVar) queryInvolvedInJoinOrSetOp;
         if (rv.getName().equals(refQueryName))
         {
            return true;
         }
      }
      return false;
   }
   
   /**
    * Returns the first query set anywhere under the source that directly contains a V5Query with
    * this name, or null.
    */
   private IXQEQueryNode getQuerySetByQueryName(V5Source v5Source, String queryName)
   {
      final boolean includeSelf = false;
      IXQEQueryNode[] querySets = v5Source.getDescendantsOfType(V5NodeTypeEnum.QUERYSET, includeSelf);
      for (IXQEQueryNode querySet : querySets)
      {
         IXQEQueryNode[] querySetChildren = querySet.getChildren();
         for (IXQEQueryNode qsChild : querySetChildren)
         {
            if (qsChild.getType() == V5NodeTypeEnum.QUERY)
            {
               if (( (V5Query) qsChild).getV5QueryName().equals(queryName))
               {
                  return querySet;
               }
            }
         }
      }
      return null;
   }
}
