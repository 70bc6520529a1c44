/*
 * Moves the filters an RQP query records under its filterOnUnProjectedItem property into the
 * embedded filter list of the RM query that owns the model identifier each filter refers to. A new
 * RMEmbeddedFilter node takes each filter's former place. passesNodeCondition selects only queries
 * that carry the property, and apply removes it once all filters are moved. Registered for pass
 * 117.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMEmbeddedFilter;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.List;

public class PushFilterOnUnProjectedItem extends RQPTransformation 
{
  public PushFilterOnUnProjectedItem()
  {
    mName   = "PushFilterOnUnProjectedItem.";
    mPassNumbers = new int[] {117};
    mTypes = new int[] {RQPNodeTypeEnum.RQPQUERY}; 
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    RQPQuery rqpQuery  = (RQPQuery)node;
    List<IXQEQueryNode> filters = rqpQuery.getFilterOnUnProjectedItem();
    for (IXQEQueryNode filter : filters)
    {
      // Only the first bound model identifier found in the filter picks the target RM query, so a
      // filter naming several items goes to the first one's RM query.
      V5BoundModelIdentifier  v5Id =  (V5BoundModelIdentifier)filter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false)[0];
      RMQueryList rmList = rqpQuery.getRMQueryList();
      RMQuery rmQuery = rmList.getRMQuery(v5Id);
      IXQEQueryNode filterList = rmQuery.getRMEmbeddedFilterList(environment);
      filterList.addChild(filter);
      
      //change to embedded filter
      RMEmbeddedFilter  emFilter  = (RMEmbeddedFilter)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RMEMBEDDEDFILTER);
      // The filter is added to the RM query's list before the placeholder is exchanged in at its
      // former position.
      filter.exchange(emFilter, true);
    }
    
    // Removing the property makes passesNodeCondition reject this query on later visits, so its
    // filters are not moved twice.
    rqpQuery.removeProperty("filterOnUnProjectedItem");
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    if(!super.passesNodeCondition(node, environment))
    {
      return false;
    }
    
    XQETrace trace = environment.getTrace();
    
    if(null == node.getPropertyValue("filterOnUnProjectedItem"))
    {
      traceNodeCondition(false, "The fact query does not have filter on unprojected item.", trace);
      return false;
    }
    traceNodeCondition(true, "The fact query has filter on unprojected item.", trace);
    return true;
  }
}
