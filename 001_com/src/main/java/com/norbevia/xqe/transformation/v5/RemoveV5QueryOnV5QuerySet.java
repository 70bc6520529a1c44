package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Transformation that removes the V5 query on top of the V5 query set.  Move
 * all the datasets on top of the removed V5 query to the V5 query set
 */
public final class RemoveV5QueryOnV5QuerySet extends Transformation
{

   /**
    * Constructor which sets the name, applicable pass numbers and node types.
    */
   public RemoveV5QueryOnV5QuerySet()
   {
      mName = "Remove V5 Query from V5 Query Set";
      mPassNumbers = new int[]{ 0 };
      mTypes = new int[]{ V5NodeTypeEnum.QUERY };
   }

   /**
    * Detach V5 query node
    *
    * @param node The V5 query node
    * @param environment The planning environment
    */
   public void apply(final IXQEQueryNode node,
                     final PlanningEnvironment environment)
   {
      V5Query query = (V5Query) node;
      // Datasets are rescued only for relational-style or tabular queries; for other styles they
      // go away with the query.
      if (query.isRelStyle() || query.isTabular())
      {
         IXQEQueryNode [] datasets = node.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
         for (IXQEQueryNode dataset : datasets)
         {
            // The query set is looked up before each move; moving a dataset does not change the
            // query's ancestors, so the same set is found every time.
            IXQEQueryNode qset = node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
            dataset.move(qset);
         }
      }
      node.detach();
   }

   /**
    * The V5 Query node can always be removed.
    * 
    * @param node The V5 Query node
    * @param environment The planning environment.
    * @return true if the node can be removed.
    */
   public boolean passesNodeCondition(final IXQEQueryNode node, 
                                      final PlanningEnvironment environment)
   {
      // No guard is needed: the node is always removable, and only its datasets may need keeping.
      return true;
   }
}
