package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reorders a join node that is the left child of another join node by
 * swapping its right child with the right child of the parent join, together
 * with the join predicates and join types. Right outer joins are not
 * reordered.
 *
 */
public final class ReorderNestedJoin extends RQETransformation
{
  /**
   * Class Constructor
   */
  public ReorderNestedJoin()
  {
    this.mName = "Reorder a nested SQLJoin node.";
    this.mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    this.mPassNumbers = new int[] { 3 };
    this.mTypes = new int[] { SQLNodeTypeEnum.SQLJOIN };
  }

  @Override
  public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
  {
    // The node condition has already checked that node is a join and the left child of a parent
    // join, so these casts and getChild(1) on the parent hold.
    SQLJoin join = (SQLJoin)node;
    IXQEQueryNode parentJoin = node.getParent();
    SQLQueryBlock parentQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    SQLQueryNode leftChild = (SQLQueryNode)node.getChild(0);
    SQLQueryNode hdsNode = (SQLQueryNode)node.getChild(1);
    SQLQueryNode lfsNode = (SQLQueryNode)parentJoin.getChild(1);

    int lfsNumCols = leftChild.getNumberColumns();
    int hdsNumCols = hdsNode.getNumberColumns();
    int lfsJoinPredNumCols = lfsNode.getNumberColumns();

    //Grab the two join predicates
    SQLQueryNode joinNodePredicate = (SQLQueryNode)join.getPredicate();
    SQLQueryNode parentJoinPredicate = (SQLQueryNode)((SQLJoin)parentJoin).getPredicate();

    //Grab the FIDs for the join predicates
    List<SQLFid> joinNodePredFIDs = joinNodePredicate.getFieldIdentifiers();
    List<SQLFid> parentJoinPredFIDs = parentJoinPredicate.getFieldIdentifiers();

    //Adjust the FIDs in each predicate, as they will be in different places after
    //the tree is reordered.
    adjustFIDs(lfsNumCols, 1, lfsJoinPredNumCols, joinNodePredFIDs);
    // Sibling FIDs of source 1 move under the inner join, which now holds the left child and the
    // sibling, so they shift down by the width of the moved-out right child; inner predicate FIDs
    // shift up by the sibling width. Example: left 3, hds 2, lfs 4 columns puts an inner FID at
    // column 3 at 7 and a parent FID at column 5 at 3.
    adjustFIDs(lfsNumCols, 1, -hdsNumCols, parentJoinPredFIDs);

    //Change the FIDs in the query block
    List<SQLFid> queryBlockFIDs = parentQueryBlock.getFieldIdentifiers();
    SQLQueryItemList qItemRightChild = hdsNode.getQueryItemList();
    SQLQueryItemList qItemRightNode = lfsNode.getQueryItemList();

    // If the parent join is itself under a node of type 301014 or a join,
    // the sourceNo's are kept and only the virtual column numbers are adjusted.
    boolean isSourceNumberAdjustNeeded = !(parentJoin.getParent().getNodeType() == SQLNodeTypeEnum.SQLPRODUCT ||
                                           parentJoin.getParent().getType() == SQLNodeTypeEnum.SQLJOIN);

    // This runs before detaching because the query item lists are read from the nodes in their old
    // positions.
    adjustFIDs(qItemRightChild, qItemRightNode, isSourceNumberAdjustNeeded, queryBlockFIDs);

    //Detach nodes
    hdsNode.detach();
    lfsNode.detach();
    joinNodePredicate.detach();
    parentJoinPredicate.detach();

    //Make nodes children of new locations to reorder join tree
    node.addChild(lfsNode);
    node.addChild(parentJoinPredicate);
    parentJoin.addChild(hdsNode);
    parentJoin.addChild(joinNodePredicate);

    // swap the join types between node and parent node
    SQLJoin.SubType joinType = join.getJoinType();
    join.setJoinType(((SQLJoin)parentJoin).getJoinType());
    ((SQLJoin)parentJoin).setJoinType(joinType);

    // update items property on parent items
    SQLQueryItemList items = join.getQueryItemList();
    // The queryItems property is refreshed up the chain of enclosing joins and 301014 nodes, since
    // their column layout depends on the reordered subtree.
    join.setPropertyValue("queryItems", items);
    while (parentJoin.getParent().getType() == SQLNodeTypeEnum.SQLPRODUCT
           || parentJoin.getParent().getType() == SQLNodeTypeEnum.SQLJOIN)
    {
      items = ((SQLQueryNode)parentJoin).getQueryItemList();
      parentJoin.setPropertyValue("queryItems", items);
      parentJoin = parentJoin.getParent();
    }
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
                                     IPlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    IXQEQueryNode parentJoin = node.getParent();
    // Only a join that is the left child of another join qualifies; a right child would need
    // different FID shifts.
    boolean status = (parentJoin.getType() == SQLNodeTypeEnum.SQLJOIN);

    // make sure that we are in the left branch of any valid tree
    if (status)
    {
      status = parentJoin.getPositionOfChild(node) == 0;
    }

    if (status)
    {
      status = candidateForReorder((SQLJoin)node, (SQLJoin)parentJoin);
    }
    else
    {
      traceQueryCondition(status, "Join node doesn't have to be decomposed.", trace);
    }

    return status;
  }

  /**
   * Determine if the nodes are candidate for reorder transformation.
   * @param node    First join node to consider.
   * @param parentJoin  Second join node to consider.
   * @return    True for candidates.
   */
  boolean candidateForReorder(SQLJoin node, SQLJoin parentJoin)
  {
    boolean status = false;

    // filter out right outer joins
    if ((node.getJoinType() != SQLJoin.SubType.RIGHT_OUTER)
        && (parentJoin.getJoinType() != SQLJoin.SubType.RIGHT_OUTER))
    {
      // at this point, each node has exactly two children
      SQLQueryNode leftChild = (SQLQueryNode)node.getChild(0);
      SQLQueryNode rightChild = (SQLQueryNode)node.getChild(1);
      SQLQueryNode rightSibling = (SQLQueryNode)parentJoin.getChild(1);

      // check that the data sources exist
      IDataSource leftChildDS = null;
      // A left child that is itself a join counts only when its whole subtree uses exactly one
      // data source; otherwise leftChildDS stays null and the candidate is rejected.
      if (leftChild.getNodeType() == SQLNodeTypeEnum.SQLJOIN)
      {
        ArrayList<IDataSource> dsList = new ArrayList<IDataSource>();
        leftChild.getDataSourceList(dsList);
        if (dsList.size() == 1)
        {
          leftChildDS = dsList.get(0);
        }
      }
      else
      {
        leftChildDS = leftChild.getDataSource();
      }
      IDataSource rightChildDS = rightChild.getDataSource();
      IDataSource rightDS = rightSibling.getDataSource();
      if (leftChildDS == null ||
          rightChildDS == null || rightDS == null)
      {
        return status;
      }

      // the left child and the parent's right node must use the same data source
      if (Objects.equals(leftChildDS.getCMDataSourceName(), rightDS.getCMDataSourceName()) &&
          // left and right child use the same data source
          ((Objects.equals(leftChildDS.getCMDataSourceName(), rightChildDS.getCMDataSourceName())
           // and right child node is not supported by its data source
           && !rightChild.isSupported(rightChildDS)
           // but the parent's right node is
           && parentJoin.getChild(1).isSupported(rightDS))
          // ... or left child and right child use different data sources
          || !Objects.equals(leftChildDS.getCMDataSourceName(), rightChildDS.getCMDataSourceName())))
      {
        // finally, make sure that all FIDs that are not part of the lhs
        // subtree are not referenced in the parent's predicate
        SQLQueryNode predicate = (SQLQueryNode)parentJoin.getPredicate();
        List<SQLFid> fids = predicate.getFieldIdentifiers();
        // The parent predicate must not use source-0 columns at or beyond the left child's width,
        // because those columns come from the right child that moves away.
        status = referencedFIDs(leftChild.getNumberColumns(), fids);
      }
    }
    return status;
  }

  /**
   * Checks that no FID of source 0 references a column at or above the given
   * column number.
   *
   * @param columnNo The first column number that must not be referenced
   * @param fids A list of field identifiers to check against
   * @return True if no such FID is found
   */
  boolean referencedFIDs(int columnNo, List<SQLFid> fids)
  {
    for (SQLFid fid : fids)
    {
      // only check left child references
      if (fid.getSourceNo() == 0)
      {
        // The column check is zero-based: with 3 left columns, column 3 or higher belongs to the
        // right child.
        if (fid.getVirtualColumnNo() >= columnNo)
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Shifts the virtual column numbers of the FIDs of the given source that
   * are at or above the given column number.
   *
   * @param columnNo first column number to be adjusted
   * @param sourceNo source number of the FIDs to be adjusted
   * @param columnNoAdjust Amount the column numbers are adjusted by
   * @param fids List of FID's that may be adjusted to new levels in the tree
   */
  void adjustFIDs(int columnNo, int sourceNo, int columnNoAdjust,
                  List<SQLFid> fids)
  {
    for (SQLFid fid : fids)
    {
      // only adjust right child nodes
      if (fid.getSourceNo() == sourceNo)
      {
        // The shift can be negative; nothing here keeps the result from dropping below zero.
        if (fid.getVirtualColumnNo() >= columnNo)
        {
          fid.setVirtualColumnNo(fid.getVirtualColumnNo() + columnNoAdjust);
        }
      }
    }
  }

  /**
   * Adjusts the source numbers and virtual column numbers of the FIDs that
   * match the moved query items.
   *
   * @param childJoinQueryItems List of query items on the child join
   * @param siblingQueryItems List of query items on the sibling join
   * @param tableFIDs List of FID's referenced in the query block
   * @param isSourceNumberAdjustNeeded Whether or not the source number needs to be adjusted
   */
  void adjustFIDs(SQLQueryItemList childJoinQueryItems, SQLQueryItemList siblingQueryItems, boolean isSourceNumberAdjustNeeded, List<SQLFid> tableFIDs)
  {
    int childJoinItemListNumCols = childJoinQueryItems.size();
    int siblingItemListNumCols = siblingQueryItems.size();

    for (SQLFid fid : tableFIDs)
    {
      //Check the children
      if (adjustVirtualColumnNo(childJoinQueryItems, siblingItemListNumCols, fid))
      {
        if (isSourceNumberAdjustNeeded)
        {
          // The right child's items move under the parent join's right side and become source 1;
          // the sibling's items move into the inner join and become source 0.
          fid.setSourceNo(1);
        }
        continue;
      }

      //Check the siblings
      if (adjustVirtualColumnNo(siblingQueryItems, -childJoinItemListNumCols, fid))
      {
        if (isSourceNumberAdjustNeeded)
        {
          fid.setSourceNo(0);
        }
      }
    }
  }

  /**
 * Adjusts the FID with new virtual column numbers
 *
 * @param qItemList  A query item list to use in resolving the FID
 * @param columnNoAdjust The number of columns being adjusted
 * @param fid The FID to resolve
 * @return Whether or not this FID was in the given query item list
 */
  boolean adjustVirtualColumnNo(SQLQueryItemList qItemList,
                                int columnNoAdjust,
                                SQLFid fid)
  {
    for (SQLQueryItem item : qItemList)
    {
      //An item matches the FID by table name and column number
      if (item.getTableName().equals(fid.getTableName())
          && item.getColumnNo() == fid.getColumnNo())
      {
        fid.setVirtualColumnNo(fid.getVirtualColumnNo() + columnNoAdjust);
        return true;
      }
    }

    return false;
  }

}
