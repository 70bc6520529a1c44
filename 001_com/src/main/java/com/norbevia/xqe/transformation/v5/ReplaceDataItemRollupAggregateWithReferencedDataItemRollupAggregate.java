package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * <p>ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate</p>
 *
 */
public class ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate extends Transformation
{
   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate()
   {
      mName = "Replace rollup aggregate with referenced data item rollup aggregate";
      mPassNumbers = new int[]{2};
      mTypes = new int[]{V5NodeTypeEnum.DATAITEM};
   }
   
   /**
    * Replace the data item's rollup aggregate with the rollup aggregate
    * of the referenced data item.
    * @param node node that is passed on
    * @param environment environment
    */
   public void apply(final IXQEQueryNode node,final PlanningEnvironment environment)
   {      
      V5DataItem v5DataItem = (V5DataItem) node;
      // Relies on the node condition having confirmed that there is a single referenced data
      // item.
      V5DataItem refDataItem = (V5DataItem) v5DataItem.getChildrenOfType(V5NodeTypeEnum.DATAITEM)[0];

      // take the child's rollupAggregateInfo and put it on yourself
      String refRollupAggregate = refDataItem.getRollupAggregateProperty();
      // Copies the referenced item's value as is; because the condition rejects calculated or
      // unknown values, the copy is always a concrete aggregate.
      v5DataItem.setRollupAggregateProperty(refRollupAggregate);
   }
   
   
   /**
    * passes node condition method
    * @param node node perhaps passed on
    * @param environment environment
    * @return passes node condition
    */
   public boolean passesNodeCondition(final IXQEQueryNode node, final PlanningEnvironment environment)
   {
      XQETrace     trace = environment.getTrace();
      boolean      retVal = false;
      V5DataItem   v5DataItem = (V5DataItem) node;

      // find the query
      V5Query v5Query = (V5Query) v5DataItem.getAncestorOfType(V5NodeTypeEnum.QUERY);
      // Data items outside any V5 query are left unchanged.
      if (v5Query == null)
      {
         traceNodeCondition(retVal, "The node does not belong to an OLAP query", trace);
         return retVal;
      }
      else if (!v5Query.isTabular())
      {
         // Without a rollupAggregate property there is nothing to replace, so the item is skipped.
         if (v5DataItem.getRollupAggregateProperty() == null) 
         {
            traceNodeCondition(retVal, "The node does not belong to an OLAP query.", trace);
            return retVal;
         }
         
         V5RollupAggregateEnum rollupAggregate = 
            V5RollupAggregateEnum.valueOfV5String (v5DataItem.getRollupAggregateProperty());
         // Only items marked calculated inherit; an item with an explicit aggregate keeps its own.
         if (rollupAggregate != V5RollupAggregateEnum.CALCULATED)
         {
            traceNodeCondition(retVal, 
                               "This 'rollupAggregate' property value is not calculated.", trace);
            return retVal;
         }
         
         IXQEQueryNode chd[] = v5DataItem.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
         // Zero or several referenced data items make the source ambiguous, so the item is left
         // unchanged.
         if (chd.length != 1)
         {
            traceNodeCondition(retVal, 
                               "This data item does not reference another data item.", trace);
            return retVal;
         }
         
         V5RollupAggregateEnum refRollupAggregate =
            V5RollupAggregateEnum.valueOfV5String(((V5DataItem)chd[0]).getRollupAggregateProperty());
         // An unreadable referenced aggregate is not copied, so the item never receives an invalid
         // value.
         if (refRollupAggregate == V5RollupAggregateEnum.UNKNOWN)
         {
            traceNodeCondition(retVal, 
                               "The referenced data item's rollup aggregate is invalid.", trace);
            return retVal;
         }
         
         // Copying calculated from a referenced item would change nothing, so a chain of
         // calculated items is not resolved here.
         if (refRollupAggregate == V5RollupAggregateEnum.CALCULATED)
         {
            traceNodeCondition(retVal, 
                               "The referenced data item's rollup aggregate is 'calculated'.", trace);
            return retVal;
         }
         
         retVal = true;
         traceQueryCondition(retVal, "The data item's rollup aggregate can be replaced with the referenced data item's rollup aggregate.", trace);
      }
      else
      {
         // Tabular queries never inherit, so this branch always returns false.
         traceNodeCondition(retVal, "The node does not belong to an OLAP query.", trace);
      }
      return retVal;
   }
   
}
