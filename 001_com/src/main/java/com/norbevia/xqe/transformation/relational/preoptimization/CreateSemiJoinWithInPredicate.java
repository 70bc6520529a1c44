package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.transformation.relational.optimization.util.JoinMatrix;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Turns join children whose columns are not projected, and that take part in exactly one equijoin,
 * into IN subqueries, then renumbers the remaining sources.
 */
public class CreateSemiJoinWithInPredicate extends RQETransformation {
   public CreateSemiJoinWithInPredicate() {
      super();
      mName = "Create a semi-join query.";
      mPassNumbers = new int[] { 18 };
      mTypes = new int[] {SQLNodeTypeEnum.SQLPRODUCT};
   }

   public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
      IXQENodeFactory nodeFactory = environment.getNodeFactory();
      SQLQueryBlock qBlock = (SQLQueryBlock)node.
                                 getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      List<SQLFilter> factorList = new ArrayList<SQLFilter>();
      List<SQLFilter> inFilterList = new ArrayList<SQLFilter>();
      IXQEQueryNode parent = node.getParent();

      // Collects the filter factors stacked directly above the join, outermost first.
      while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
         factorList.add(0, (SQLFilter)parent);
         parent = parent.getParent();
      }
      //
      // compute the nWay semi-join mask.
      //
      BitMask sjMask = getSemiJoinMask(qBlock, node);
      // The children array is taken before any detach, so sourceNo keeps the original numbering
      // while children are removed.
      IXQEQueryNode[] children = node.getChildren();

      for (int sourceNo = 0; sourceNo < children.length; ++sourceNo) {
         if (sjMask.get(sourceNo)) {
            //
            // insert a filter between node and its parent
            //
            SQLFilter filterNode = (SQLFilter)nodeFactory.
                                      createNode(SQLNodeTypeEnum.SQLFILTER);
            // Each semi-joined source gets its own filter and IN predicate above the join.
            node.insertParent(filterNode);
            //
            // create a IN node and add it to the filter node
            //
            SQLIn inNode = (SQLIn)nodeFactory.createNode(SQLNodeTypeEnum.SQLIN);
            filterNode.addChild(inNode);
            //
            // create the row constructor for the left operand of IN
            //
            IXQEQueryNode rowConstructor = nodeFactory.createNode(
                                              SQLNodeTypeEnum.SQLROWVALUECONSTRUCTOR);
            // The row constructor is the left operand of IN and the subquery the right, so it is
            // added at index 0.
            inNode.addChild(rowConstructor, 0);
            //
            // create the right operand of IN
            //
            IXQEQueryNode subQuery = nodeFactory.createNode(SQLNodeTypeEnum.SQLSUBQUERY);
            inNode.addChild(subQuery);
            //
            // create a query node and add it to the subquery node
            //
            SQLQueryBlock qBlock2 =
               (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
            subQuery.addChild(qBlock2);
            //
            // The semi-join query has a single datasource - the one from node
            //
            SQLQueryNode child = (SQLQueryNode)children[sourceNo].detach();
            qBlock2.setDataSource(child.getDataSource());
            //
            // Create a project node, add it to the query block and add the
            // child to it.
            //
            IXQEQueryNode projNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
            qBlock2.addChild(projNode);
            projNode.addChild(child);
            //
            // create a new value list node for later.
            //
            IXQEQueryNode valueList = nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
            projNode.addChild(valueList);

            //
            // iterate through each factor candidate. those that involve the
            // current iteration sourceNo are moved into the subquery
            //
            Iterator<SQLFilter> fIterator = factorList.iterator();

            while (fIterator.hasNext()) 
            {
               SQLFilter factor = fIterator.next();
               BitSet fIncidence = factor.getIncidence();

               if (fIncidence.get(sourceNo)) {
                  SQLQueryNode predicate = (SQLQueryNode)factor.getPredicate().
                                                            detach();
                  //
                  // detach the factor node from the query block and add it to the proj
                  // node.
                  //
                  factor.extract();

                  // A factor on this source alone becomes a plain filter inside the subquery. A
                  // multi-source factor is dissolved: its fields are spread between the two IN
                  // operands and the factor node is dropped.
                  if (fIncidence.cardinality() == 1) 
                  {
                     projNode.getChild(0).insertParent(factor);
                     factor.addChild(predicate);
                  }
                  else 
                  {
                     //
                     // extract the field identifiers out and assign a new value
                     //
                     List<SQLFid> fidList = predicate.getFieldIdentifiers();

                     for (SQLFid fid : fidList) 
                     {
                        //
                        // A field of another source goes to the row constructor.
                        // A field of the current source is renumbered to the
                        // subquery's single source and added to the value list.
                        //
                        if (fid.getSourceNo() != sourceNo) 
                        {
                           rowConstructor.addChild(fid);
                        }
                        else 
                        {
                           int vColumnNo = fid.getColumnNo();
                           // Inside the subquery the detached child is the only source, so the
                           // field is renumbered to source 0.
                           fid.setSourceNo(0);
                           fid.setVirtualColumnNo(vColumnNo);
                           valueList.addChild(fid);
                        }
                     }
                  }

                  fIterator.remove();
               }
            }

            //
            // analyze IN node for equijoins.
            //
            FactorAnalyzer.analyze(filterNode);
            inFilterList.add(filterNode);
            //
            // set the appropriate flags in various nodes
            //
            qBlock2.setForeign(projNode.isSupported(qBlock2.getDataSource()));
         }
      }

      //
      // map the original sourceNo to the new one.
      //
      int nChildren = 0;
      // Maps old source numbers to the positions left after removal; for example, with sources 0
      // to 3 and source 1 removed, 0, 2 and 3 map to 0, 1 and 2.
      int[] sourceMap = new int[children.length];

      for (int sourceNo = 0; sourceNo < children.length; ++sourceNo) {
         if (!sjMask.get(sourceNo)) {
            sourceMap[sourceNo] = nChildren++;
         }
      }

      //
      // get the number of columns for each child
      //
      int[] nColumns = new int[nChildren];

      // Running column totals; for example, with children of 3 and 4 columns, nColumns is {3, 7},
      // so a field in new source 1, column 2, gets virtual column 5.
      for (int i = 0; i < nChildren; ++i) {
         nColumns[i] = ((SQLQueryNode)node.getChild(i)).getNumberColumns();
         if (i > 0) {
            nColumns[i] += nColumns[i - 1];
         }
      }

      for (SQLFid fid : qBlock.getFieldIdentifiers()) {
         // Entries for semi-joined sources stay 0 in sourceMap; any field still naming such a
         // source would be mapped to source 0.
         int sourceNo = sourceMap[fid.getSourceNo()];
         int vColumnNo = fid.getColumnNo();

         if (sourceNo > 0) {
            vColumnNo += nColumns[sourceNo - 1];
         }

         fid.setSourceNo(sourceNo);
         fid.setVirtualColumnNo(vColumnNo);
      }

      Iterator<SQLFilter> fIterator = factorList.iterator();

      while(fIterator.hasNext()) {
         // The remaining factors are analyzed again because their source numbers have changed.
         FactorAnalyzer.analyze(fIterator.next());
      }

      // The IN filters are analyzed again as well, since their outer fields were renumbered.
      for (SQLFilter inFilter : inFilterList) {
         FactorAnalyzer.analyze(inFilter);
      }

      // With only one child left the join is no longer needed, so the block becomes a
      // single-source block over that child.
      if (node.getNumberChildren() == 1) {
         SQLQueryNode child = (SQLQueryNode)node.getChild(0);
         //
         // There is only one child left. fold the child into the parent
         //
         node.extract();
         qBlock.setBlockType(SQLNodeTypeEnum.SQLRELATION);
         qBlock.setDataSource(child.getDataSource());
      }
   }

   public boolean passesNodeCondition(IXQEQueryNode node,
                                      IPlanningEnvironment environment) {

      XQETrace trace = environment.getTrace();
      SQLQueryBlock qBlock = (SQLQueryBlock)node.
                                 getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
      Collection<IDataSource> dataSources = qBlock.getDataSourceList();
      //
      // the query block must have more than one datasource
      //
      boolean status = dataSources.size() > 1;
      //
      // the query block must have a projection as anchor node
      //
      status = status && qBlock.getParent().getType() == SQLNodeTypeEnum.SQLDISTINCT;
      status = status && qBlock.getChild(0).getType() == SQLNodeTypeEnum.SQLPROJECT;
      status = status && qBlock.appliedTransitiveClosure();
      status = status && getSemiJoinMask(qBlock, node).cardinality() > 0;

      if (status) {
         traceQueryCondition(status, "A semi-join query can be created.",
                             trace);
      }
      else {
         traceQueryCondition(status, "A semi-join query cannot be created.",
                             trace);
      }

      return status;
   }

   /**
    * This method builds the nWay semi-join mask
    *
    * @param qBlock The original query block.
    * @param node The current join node.
    * @return The nWay semi-join mask.
    */
   private BitMask getSemiJoinMask(SQLQueryBlock qBlock, IXQEQueryNode node) {
      int nChildren = node.getNumberChildren();
      SQLValueList outputList =
         ((SQLProject)qBlock.getChild(0)).getOutputList();
      // Starts with every source set, then the xor clears sources whose columns appear in the
      // output list, since those must stay in the join.
      BitSet pMask = outputList.incidence();
      BitMask result = new BitMask(nChildren);
      result.set(0, nChildren, true);
      result.xor(pMask);

      JoinMatrix jMask = new JoinMatrix(nChildren);
      IXQEQueryNode parent = node.getParent();

      while (parent.getType() == SQLNodeTypeEnum.SQLFILTER) {
         SQLFilter factor = (SQLFilter)parent;
         BitMask fIncidence = factor.getIncidence();

         if (factor.getFactorType() ==
             FactorAnalyzer.FactorType.EQUIJOIN) {
            jMask.set(factor.getLeftSourceNo(), factor.getRightSourceNo());
         }
         else if (fIncidence.cardinality() > 1) {
            // A source used by any multi-source factor that is not an equijoin is excluded.
            result.andNot(fIncidence);
         }

         parent = parent.getParent();
      }
      //
      // iterate through each iteration of the mask. if the row incidence is
      // not 1, then zero out the mask
      //
      for (int i = 0; i < nChildren; ++i) {
         // Keeps only sources that take part in exactly one equijoin.
         if (jMask.get(i).cardinality() != 1) {
            result.clear(i);
         }
      }

      return result;
   }
}
