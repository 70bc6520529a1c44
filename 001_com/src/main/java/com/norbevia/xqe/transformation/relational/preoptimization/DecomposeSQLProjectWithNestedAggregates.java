package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Splits a projection whose aggregates wrap non-aggregate expressions: the inner expressions move
 * into a new derived block named D1, and the outer projection reads them back through fids.
 */
public class DecomposeSQLProjectWithNestedAggregates extends
    RQETransformation
{
  static final String DERIVED_TABLE_NAME = "D1";

  public DecomposeSQLProjectWithNestedAggregates()
  {
    super();

    mName = "Decompose Nested Aggregate.";

    // Registered for passes 3 and 14 and indexed on the project node type listed in mTypes.
    mPassNumbers = new int[] { 3, 14 };
    mMode = QTEAbstractTransformation.Mode.INDEXED;
    mTypes = new int[] { SQLNodeTypeEnum.SQLPROJECT };
  }

  @Override
  public void apply(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();

    // locate the sql query block
    SQLQueryBlock parentQueryBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    // locate the projection list
    SQLValueList projectionList = (SQLValueList) node.getChild(1);

    // Find all aggregate nodes that have non-aggregate nodes as descendants.
    List<SQLAggregate> nestedAggregates = SQLPreoptimizerUtil
        .findAggregatesWithNesting(projectionList);

    // find the current child (maybe a group-by or query block)
    SQLQueryNode dfNode = (SQLQueryNode) node.getChild(0);

    // create a new derived query block node
    SQLQueryBlock newQBlock = (SQLQueryBlock) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
    // The derived block shares the parent's data source list so it is planned against the same
    // source and stays foreign.
    newQBlock.setDataSourceList(parentQueryBlock.getDataSourceList());
    newQBlock.setName(DERIVED_TABLE_NAME);
    newQBlock.setForeign(true);

    // insert the new query block as the child
    dfNode.insertParent(newQBlock);

    // get the child derived from each non-nested aggregate, creating
    // a from-derivation entry for each
    List<IXQEQueryNode> excludeList = new ArrayList<IXQEQueryNode>();
    // Nested aggregates are excluded as anchors, so only the expressions beneath them are
    // projected from the derived block.
    excludeList.addAll(nestedAggregates);
    List<IXQEQueryNode> projectableItems = projectionList
        .getProjectableExpressionsExcludingAnchorList(excludeList,
            planningEnvironment);

    // Build a new projection node called newProjection which contains the
    // list of projectable nodes as children.
    SQLValueList newProjection = SQLPreoptimizerUtil.buildProjection(
        planningEnvironment, projectableItems, 0, 0, newQBlock
            .getDataSource());

    // name the new aliases to match the projection
    List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
    // Inner columns get the positional names C0, C1, ...; each fid later picks its name by column
    // number, so this order must match newProjection's child order.
    for (int i = 0; i < newProjection.getNumberChildren(); i++)
    {
      SQLAlias aliasNode = (SQLAlias) nodeFactory
          .createNode(SQLNodeTypeEnum.SQLALIAS);
      aliasNode.setName("C" + i);
      aliasList.add(aliasNode);
    }

    newProjection.setAliasList(aliasList);

    // make sure every fid child of the projection list has a name
    List<SQLAlias> projectionAliases = projectionList.getAliasList();
    // With no alias list, a list of nulls the same length as the projection is built so the index
    // loop below can call get and set on every position.
    if (projectionAliases == null)
    {
      projectionAliases = new ArrayList<SQLAlias>();
      for (int i = 0; i < projectionList.getNumberChildren(); i++)
      {
        projectionAliases.add(null);
      }
      projectionList.setAliasList(projectionAliases);
    }
    for (int i = 0; i < projectionList.getNumberChildren(); i++)
    {
      if (projectionAliases.get(i) == null)
      {
        // Only fid children receive a generated alias, named after the fid itself; other unnamed
        // items stay null.
        if (projectionList.getChild(i).getType() == SQLNodeTypeEnum.SQLFID)
        {
          SQLAlias aliasNode = (SQLAlias) nodeFactory
              .createNode(SQLNodeTypeEnum.SQLALIAS);
          aliasNode.setName(((SQLFid) projectionList.getChild(i)).getName());
          projectionAliases.set(i, aliasNode);
        }
      }
    }

    // fix all fids to reference the proper aliases
    SQLQueryItemList queryItems = new SQLQueryItemList();
    HashSet<String> fidNameList = new HashSet<String>();
    {
      @SuppressWarnings("unchecked")
      List<IXQEQueryNode> fids = node
          .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK);
      // Every fid under node, stopping at nested query blocks, is renamed to the derived column it
      // reads. Example: a fid with column number 2 becomes D1.C2.
      for (int i = 0; i < fids.size(); i++)
      {
        SQLFid fid = (SQLFid) fids.get(i);
        // getColumnNo must be below aliasList.size() or get throws an index error.
        String aliasName = aliasList.get(fid.getColumnNo()).getName();

        fid.setName(aliasName);
        fid.setTableName(DERIVED_TABLE_NAME);

        // The set keeps one query item per derived column even when several fids read the same
        // column.
        if (fidNameList.add(fid.getName()))
        {
          SQLQueryItem qItem = new SQLQueryItem(fid.getName(), fid
              .getDataType(), fid.getColumnNo());
          qItem.setTableName(DERIVED_TABLE_NAME);
          qItem.setSourceNo(0);
          queryItems.add(qItem);
        }
      }
    }
    // The derived block describes its columns through the query item list alone.
    newQBlock.setDerivedColumnList(null);
    newQBlock.setQueryItemList(queryItems);

    // create the project
    SQLProject project = (SQLProject) nodeFactory
        .createNode(SQLNodeTypeEnum.SQLPROJECT);
    // The new project sits between dfNode and the derived block, with newProjection as its second
    // child, so the block selects the inner expressions.
    dfNode.insertParent(project);
    project.setCollapsible(false);
    // add the new projection list as the second child
    project.addChild(newProjection);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node,
      IPlanningEnvironment planningEnvironment)
  {
    XQETrace trace = planningEnvironment.getTrace();
    boolean status = false;

    // locate the projection node
    SQLValueList vList = (SQLValueList) node.getChild(1);

    // locate the sql query block
    SQLQueryBlock qBlock = (SQLQueryBlock) node
        .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);

    // get data source
    IDataSource dataSource = qBlock.getDataSource();

    // look for nested aggregates in the projection
    status = (node.getChild(0).getType() != SQLNodeTypeEnum.SQLSUMMARYFILTER)
        && ((SQLPreoptimizerUtil.findAggregatesWithNesting(vList).isEmpty()) == false);

    List<String> list = new LinkedList<String>();
    // For a relational source the split is skipped when the block is already pushable as it is;
    // list collects the reasons it is not.
    if (status && (dataSource != null) && (dataSource.isRelational()))
    {
      // if the query block can be pushed down as it is,
      // then this transformation does not need to be applied
      status = !(qBlock.isSupported(dataSource, list));
    }

    if (status)
    {
      // list is empty on paths that did not run the capability check.
      super.traceQueryCondition(status, "Projection has to be decomposed."
          + SQLQueryNode.getUnsupportedReason(list), trace);
    }
    else
    {
      super.traceQueryCondition(status, "Projection does not contain a nested aggregate.",
          trace);    
    }
    
    return status;
  }
}
