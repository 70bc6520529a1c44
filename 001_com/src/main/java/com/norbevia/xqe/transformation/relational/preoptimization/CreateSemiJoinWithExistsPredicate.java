/*
 * Turns a two-input product into an EXISTS semi-join: the product's second input moves into a new
 * query block under an EXISTS predicate, in a new filter above the product. apply first gathers
 * the chain of filters directly above the product, outermost first, and moves each filter whose
 * incidence is not the first input alone into the subquery, replacing some field identifiers with
 * parameters. The subquery projects the literal 0, two ancestors of the outer block are removed,
 * and the outer block becomes a relation. passesNodeCondition always returns false and traces that
 * a semi-join cannot be created.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class CreateSemiJoinWithExistsPredicate extends RQETransformation 
{

   public CreateSemiJoinWithExistsPredicate() {
      super();
      mName = "Create a semi-join query.";
      mPassNumbers = new int[] { 3 };
      mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
      // Bottom-up mode visits inner products before outer ones.
      mTypes = new int[] {SQLNodeTypeEnum.SQLPRODUCT};
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
   {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      SQLQueryBlock qBlock = (SQLQueryBlock)node.
                                 getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      List<SQLFilter> factorList = new ArrayList<SQLFilter>();
      IXQEQueryNode parent = node.getParent();

      // Inserting at the front leaves the list ordered from the outermost filter down to the one
      // just above the product.
      while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
         factorList.add(0, (SQLFilter)parent);
         parent = parent.getParent();
      }
      //
      // insert a filter between node and its parent
      //
      IXQEQueryNode filterNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
      node.insertParent(filterNode);
      //
      // create a EXISTS node and add it to the filter node
      //
      IXQEQueryNode existsNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLEXISTS);
      filterNode.addChild(existsNode);
      //
      // create a query node and add it to the EXISTS node
      //
      SQLQueryBlock qBlock2 =
         (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
      existsNode.addChild(qBlock2);
      //
      // The semi-join query has a single datasource - the one from node
      //
      SQLQueryNode child = (SQLQueryNode)node.getChild(1).detach();
      qBlock2.setDataSource(child.getDataSource());
      //
      // Create a project node, add it to the query block and add the child to it.
      //
      IXQEQueryNode projNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
      qBlock2.addChild(projNode);
      projNode.addChild(child);
      
      // The product is removed once its second input is gone.
      node.extract();

      Iterator<SQLFilter> fIterator = factorList.iterator();

      while (fIterator.hasNext()) 
      {
         SQLFilter factor = fIterator.next();
         BitSet fIncidence = factor.getIncidence();

         // Example: a filter touching only source 0 stays in the outer query; one touching only
         // source 1, or both 0 and 1, moves into the subquery; one touching no source also moves,
         // since its cardinality is 0.
         if (fIncidence.cardinality() != 1 || fIncidence.get(1)) 
         {
            IXQEQueryNode predicate = factor.getPredicate().detach();
            IXQEQueryNode parentNode = projNode.getChild(0);
            //
            // detach the factor node from the query block and add it to the proj
            // node.
            //
            parentNode.insertParent(factor.extract());
            // The predicate is detached before the filter is moved and re-added afterwards, so it
            // stays the filter's child.
            factor.addChild(predicate);
            fIterator.remove();

            //
            // replace the field identifiers with parameters
            //
            if (fIncidence.cardinality() > 1) 
            {
               BitMask mask = new BitMask();

               // The mask has only bit 0 set; it picks which field identifiers become parameters.
               mask.set(0);

               List<SQLFid> fidList = null;
               // This runs only for filters touching more than one source.
               fidList = factor.getPredicate().getFieldIdentifiers(null, mask);
               for (SQLFid fid : fidList) 
               {
                  SQLParameter parameter = (SQLParameter)nodeFactory.
                                                    createNode(SQLNodeTypeEnum.SQLPARAMETER);

                  // Each selected field identifier is swapped for a fresh parameter node.
                  fid.exchange(parameter);
               }
            }
         }
      }
      
      IXQEQueryNode valueList = nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
      projNode.addChild(valueList);

       SQLLiteral literal = (SQLLiteral)nodeFactory.
                            createNode(SQLNodeTypeEnum.SQLLITERAL);
      literal.setValue(DataValueFactory.createIntegerValue(0));
      // The literal 0 is the only projected value, so the subquery tests only whether rows exist.
      valueList.addChild(literal);

      //
      // Remove the select and the output query block nodes
      //
      qBlock.getParent().extract();
      // The parent is read again on each call, so the two calls remove two successive ancestors of
      // the outer block.
      qBlock.getParent().extract();
      //
      // set the appropriate flags in various nodes
      //
      qBlock2.setForeign(projNode.isSupported(qBlock2.getDataSource()));
      qBlock.setBlockType(SQLNodeTypeEnum.SQLRELATION);
   }

   public boolean passesNodeCondition(IXQEQueryNode node,
                                      IPlanningEnvironment environment) 
   {

      XQETrace trace = environment.getTrace();
      boolean status = false;
      traceQueryCondition(status, "A semi-join query cannot be created.",
                            trace);

      return status;
   }
}
