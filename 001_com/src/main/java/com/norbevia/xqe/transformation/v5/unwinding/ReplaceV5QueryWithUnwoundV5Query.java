package com.norbevia.xqe.transformation.v5.unwinding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberSetReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decides whether the unwound copy takes the place of its original query, and in every case
 * removes the temporary unwind node.
 */
public class ReplaceV5QueryWithUnwoundV5Query extends Transformation 
{
  public ReplaceV5QueryWithUnwoundV5Query()
  {
    mName = "ReplaceV5QueryWithUnwoundV5Query";
    mPassNumbers = new int[] {6};
    mTypes = new int[] {V5NodeTypeEnum.QUERY};
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }
  
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // The unwind node is read before node.move, which changes the node's parent.
    IXQEQueryNode v5Unwind = node.getParent();

    if(needToReplaceV5Query((V5Query)node, environment))
    {
      V5QuerySet queries = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
      V5Query unwoundQuery = (V5Query) node;
      // Finds the original by name in the query map, before addQueryInQueryMap puts the copy under
      // that same name.
      V5Query originalQuery = queries.getV5Query(unwoundQuery.getV5QueryName());
      
      // child data items in other queries which are referring to the data items in originalQuery's selection need to rebind
      // to the data items in unwoundQuery=node's selection
      reBindReferences(queries, originalQuery, unwoundQuery);
      // rebind the data items in unwoundQuery's selection to which the memberset bound model expression refers
      reBindDataItemsInMemberSetReference(unwoundQuery);
      
      // put unwoundQuery in the query map in V5QuerySet so that the new unwoundQuery will be the one that will be used
      queries.addQueryInQueryMap(unwoundQuery.getV5QueryName(), unwoundQuery);
            
      // detach the original query
      originalQuery.detach();
      // Detaching alone leaves the original in the index, so it is removed from the index as well.
      originalQuery.removeFromIndex();
      
      // replace originalQuery with the unwoundQuery(=node)
      node.move(queries);
      // add a boolean property to indicate that this query has been unwound
      node.setPropertyValue("unwound", Boolean.TRUE);
    }
    
    // remove V5Unwind: it is not needed anymore
    v5Unwind.detach();
    // Runs whether or not the query was replaced; when it was not, the copy is thrown away along
    // with the unwind node.
    v5Unwind.removeFromIndex();
  }
  
  private boolean needToReplaceV5Query(V5Query query, PlanningEnvironment environment)
  {
    // If the query is ROLAP then the original query needs to be replaced by the new query that might be unwound
    if(Boolean.TRUE.equals((Boolean)query.getPropertyValue("isROLAP")))
      return true;
    
    // If the query is not DMR then no query is unwound at this point, so the original query does not need to be replaced
    if(!query.isDMR())
      return false;
    
    // if the query is already unwound, then we need to make sure that the unwound query becomes the query in the query set
    if(query.getPropertyValue("containsRelationalExprUnwoundToDMR") != null) 
      return true;
    
    // if the query has to be forced, we need to know whether it should be forced to relational. The check for that is done
    // by using the relational status of the referenced query
    // with no referenced query the original query is replaced with the unwound one; with multiple referenced queries it is not
    Boolean forceToRQP = query.getBooleanPropertyValue("forceDMRtoRQP");
    // With no referenced query the copy replaces the original; with more than one it never does;
    // with exactly one, that query's forced-to-relational flag decides.
    if(Boolean.TRUE.equals(forceToRQP))
    {
      Set<String> queryRefs = query.getSubQueryNames(environment);
      if(queryRefs.isEmpty())
        return true;
      if(queryRefs.size() > 1)
        return false;
      
      String refQueryName = (String)queryRefs.toArray()[0];
      V5QuerySet qs = V5QuerySet.getRootQuerySet(environment, query);
      V5Query refQuery = qs.getV5Query(refQueryName);
      // if the referenced query is not handled with the DMR route, then the query to test is the
      // query that was unwound from it
      if(refQuery.getPropertyValue("isDMR")==null)
      {
        IXQEQueryNode[] v5UnwoundNodes = qs.getDescendantsOfType(V5NodeTypeEnum.V5UNWIND, false);
        for(IXQEQueryNode n:v5UnwoundNodes)
        {
          V5Query unWoundQuery = (V5Query)n.getChild(0);
          if(refQueryName.equals(unWoundQuery.getV5QueryName()))
          {
            refQuery = unWoundQuery;
            break;
          }
        }
      }
      if(refQuery.getForcedDMRToRelational())
        return false;
      return true;
    }
    // A DMR query that is neither marked as unwound nor forced is still replaced.
    return true;
  }
  
  
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    return true;
  }
  
  // references from other queries to data items of the original query are rebound
  // to the data items of the same name in the new query
  protected void reBindReferences(V5QuerySet queries, V5Query originalQuery, V5Query newQuery)
  {
    V5Selection originalQueryS = originalQuery.getV5Selection();
    V5Selection newQueryS = newQuery.getV5Selection();

    // find references (within other queries) to dataitems originating from the query to be replaced
    // rebind those references to dataitems originating from the new query that take the originating query's place
    int[] types = {V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE};
    IXQEQueryNode[] refQueries = queries.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);

    for(IXQEQueryNode query : refQueries)
    {
      // The new query is skipped, so only references from other queries, including the original,
      // are rebound.
      if(query == newQuery) 
        continue;
      
      IXQEQueryNode[] dataRefs = query.getDescendantsOfTypes(types, false);
      for(IXQEQueryNode ref:dataRefs)
      {
        V5DataItem refItem = null;
        if(ref.getType()==V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
        {
          V5BoundDataItemReference ditemRef = (V5BoundDataItemReference)ref;
          if(ditemRef.isQueryRefItem())
            refItem = ((V5BoundDataItemReference)ref).getRefDataItem();
        }
        else
          refItem = ((V5BoundQueryItemReference)ref).getRefDataItem();

        if(refItem==null)
          continue;
        
        String refItemName = refItem.getNameProperty();
        // Only references that point at the original's exact data item are rebound, and only when
        // the new query has an item with the same name.
        if(refItem == originalQueryS.getDataItemByRefName(refItemName)
           && newQueryS.getDataItemByRefName(refItemName)!=null)
        {
          if(ref.getType()==V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
            ((V5BoundDataItemReference)ref).setRefDataItem(newQueryS.getDataItemByRefName(refItemName));
          else
            ((V5BoundQueryItemReference)ref).setRefDataItem(newQueryS.getDataItemByRefName(refItemName));
        }
      }
    }
    return;
  }
  
  // the data items referenced by member set references in the new query are rebound
  // to the data items of the same name in the new query's selection
  protected void reBindDataItemsInMemberSetReference(V5Query newQuery)
  {
    V5Selection newSel = newQuery.getV5Selection();
    IXQEQueryNode[] memberSets=newQuery.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE, false);
    
    for(IXQEQueryNode ms : memberSets)
    {
      V5BoundMemberSetReference msRef = ((V5BoundMemberSetReference)ms);
      HashMap<V5DataItem, HashSet<String>> mp = msRef.getRefDataItemsToValueSets();
      if(mp==null || mp.isEmpty())
        continue;
      HashMap<V5DataItem, HashSet<String>> newMap = new HashMap<V5DataItem, HashSet<String>>();
      for(Map.Entry<V5DataItem, HashSet<String>> e:mp.entrySet())
      {
        V5DataItem aItem = e.getKey();
        String name = aItem.getNameProperty();
        // If the new selection has no item with this name the original item is kept as the key.
        V5DataItem newItem = newSel.getDataItemByRefName(name);
        newMap.put(newItem != null ? newItem : aItem, e.getValue());
      }
      msRef.setRefDataItemsToValueSets(newMap);
    }
    return;
  }
    
}
