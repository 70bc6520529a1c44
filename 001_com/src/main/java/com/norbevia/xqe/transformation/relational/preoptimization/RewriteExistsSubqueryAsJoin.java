package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProduct;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns a correlated EXISTS subquery into a derived table in the outer FROM list, joined by its
 * correlated predicates.
 */
public class RewriteExistsSubqueryAsJoin 
	extends RewriteSubqueryAsJoin 
{
  
  private static final String JOIN_METHOD = "joinMethod";
  private static final String SEMI_JOIN   = "'semi'";
  
  public RewriteExistsSubqueryAsJoin()
  {
    mName = "Convert an EXISTS correlated subquery to a join.";
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    mPassNumbers = new int[]{18};
    mTypes = new int[]{SQLNodeTypeEnum.SQLSUBQUERY};
  }
    
  @Override
  public void apply (IXQEQueryNode pSubQueryNode, IPlanningEnvironment env)
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    int contextNo = 0;
    // A nonzero context number marks a subquery nested in another subquery and turns off the
    // semi-join hint below.
    if (((SQLSubQuery)pSubQueryNode).hasParentSubQuery()) {
	    SQLSubQuery parentSubQuery = (SQLSubQuery)pSubQueryNode.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY);
	    contextNo = parentSubQuery.getContextNo();
	}
    
    // detach the EXISTS predicate and the subquery expression
    SQLQueryNode predicate  = (SQLQueryNode)pSubQueryNode.getParent();
    IXQEQueryNode subQueryExpr = pSubQueryNode.detach();
    SQLQueryBlock qBlock = (SQLQueryBlock)subQueryExpr.getChild(0).detach();
    IDataSource dataSource = qBlock.getDataSource();

    // find the output value list of the select statement
    IXQEQueryNode root = qBlock.getChild(0);
    // Descends to the first project node, whose output list becomes the derived table's columns.
    while (!root.isOfCategory(SQLNodeTypeEnum.SQLPROJECT))
      root = root.getChild(0);
    SQLValueList vList = ((SQLProject)root).getOutputList();
    
    // find or generate the FROM list for the unified select statement
    IXQEQueryNode node = predicate.getParent();
    while (node.getType() == SQLNodeTypeEnum.SQLFILTER)
      node = node.getChild(0);
    SQLProduct pNode;
    // With no product node below the filters, one is inserted so the subquery can be added as a
    // further FROM source.
    if (node.getType() != SQLNodeTypeEnum.SQLPRODUCT) {
      pNode = (SQLProduct)nodeFactory.createNode(SQLNodeTypeEnum.SQLPRODUCT);
      node.insertParent(pNode);
    } else
      pNode = (SQLProduct)node;

    // add the subquery to the FROM list
    int sourceNo = pNode.getNumberChildren();
    qBlock.setName(String.format("T_$%d", sourceNo));
    pNode.addChild(qBlock);

    // initialize the alias list of the unified select statement
    List<SQLAlias> aliasList = vList.getAliasList();
    if (aliasList == null) {
      aliasList = new ArrayList<SQLAlias>();
      vList.setAliasList(aliasList);
    } else
      aliasList.clear();
    
    // detach the nodes we do not need anymore
    predicate.getParent().extract();
    predicate.extract();
    vList.detachChildren();

    //
    // Move join predicates to the FROM list and connect the columns of the value list
    // to the FROM list table.
    //
    node = root.getChild(0);
    List<SQLFilter> factorList = new ArrayList<SQLFilter>();
    while (node.getType() == SQLNodeTypeEnum.SQLFILTER) {
      SQLFilter factor = (SQLFilter)node;
      node = node.getChild(0);
      // Only correlated filters become join predicates; the others stay inside the subquery.
      if (factor.isCorrelated() == false)
       continue;
      factorList.add(factor);
    }
      
    //
    // Set the optimizer hint only if this is not part of a larger subquery and
    // only if the data source supports semi-joins.
    //
    boolean addSemiJoinHint = (
    dataSource.getCapabilities().isSupported("performance.semiJoin") &&
        (contextNo == 0));
    
    // Without a semi-join, a node is added above the project, as the type number shows, unless one
    // is already present.
    if (!addSemiJoinHint && (root.getParent().getType() != SQLNodeTypeEnum.SQLDISTINCT))
      root.insertParent(nodeFactory.createNode(SQLNodeTypeEnum.SQLDISTINCT));

    for (SQLFilter factor : factorList) {
      // reconnect the columns in the factor from the parent to the subquery
      List<SQLXid> xidList = CollectionCast.downcast(factor.getPredicate().
          getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLXID, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLXid.class);
      predicate = (SQLQueryNode)factor.getPredicate().detach();

      // connect the factor to the FROM list
      pNode.insertParent(factor.extract());
      factor.addChild(predicate);
      
      if (addSemiJoinHint) {
        // Set the optimizer hint
        Map<String, Object> hints = predicate.getOrAddHints();
        hints.put(JOIN_METHOD, SEMI_JOIN);

        // Move a leading column reference to the end of the predicate.
        if (predicate.getChild(0).getType() == SQLNodeTypeEnum.SQLFID)
          predicate.addChild(predicate.getChild(0).detach()); 
      }

      // connect all the columns referenced in the factor to the new subquery
      // add a column to the value list if necessary
      List<SQLFid> fidList = CollectionCast.downcast(predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLFid.class);
      for (SQLFid outerFid : fidList) {
        // find the column number in the value list
        int columnNo = vList.indexOf(outerFid);
        String name;
        if (columnNo < 0) {
          // append a column to the value list
          columnNo = vList.getNumberChildren();
          SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
          outerFid.copyContentTo(nodeFactory, fid);
          vList.addChild(fid);

          // create a new alias for the column
          name = String.format("C_$%d", columnNo);
          SQLAlias alias = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
          alias.setName(name);
          aliasList.add(alias);
        } else {
          // get the alias name from the existing aliases
          SQLAlias alias = vList.getAliasList().get(columnNo);
          name = alias.getName();
        }

        // replace the FID with an FID that references the column in the unified query
        SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
        fid.setSourceNo(sourceNo);
        fid.setColumnNo(columnNo);
        fid.setTableName(qBlock.getName());
        fid.setName(name);
        fid.setDataType(outerFid.getDataType());
        // The outer column reference now points to the derived table column by source number,
        // column number and alias.
        outerFid.exchange(fid);
      }

      // fix up the correlated columns in the subquery
      for (SQLXid xid : xidList) {
        // replace the XID with an FID
        SQLFid fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
        xid.copyContentTo(nodeFactory, fid);
        xid.exchange(fid);
      }

      // The factor is analysed again, since its predicate now references different columns.
      FactorAnalyzer.analyze(factor);
    }
    // The column count must match the rebuilt value list.
    qBlock.setNumberColumns(vList.getNumberChildren());
  }
 
  @Override
  public boolean passesNodeCondition (
    IXQEQueryNode pNode,
    IPlanningEnvironment env
  )
  {
    XQETrace pTrace = env.getTrace();
    SQLSubQuery subQuery = (SQLSubQuery)pNode;
    SQLQueryBlock qBlock = (SQLQueryBlock)pNode.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
    IXQEQueryNode predicate = subQuery.getParent();
    // Only for an EXISTS predicate that sits directly under a filter in a foreign query block.
    boolean status = (qBlock != null) && qBlock.isForeign() &&
               predicate.getType() == SQLNodeTypeEnum.SQLEXISTS &&
               predicate.getParent().getType() == SQLNodeTypeEnum.SQLFILTER &&
               subQuery.rewriteAsJoin();
    if (status && subQuery.isCorrelatedSubQuery()) {
      // get the factor list from the subquery
      IXQEQueryNode node = subQuery.getChild(0).getChild(0);
      while (!node.isOfCategory(SQLNodeTypeEnum.SQLPROJECT))
        node = node.getChild(0);

      // detect the presence of at least one equijoin predicate
      node = node.getChild(0);
      int nEquiJoins = 0;
      while (node.getType() == SQLNodeTypeEnum.SQLFILTER) {
        SQLFilter factor = (SQLFilter)node;
        node = node.getChild(0);
        if (factor.isCorrelated() == false) 
         continue;
        if (factor.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN)
         nEquiJoins++;
      }

      // A correlated subquery is converted only when it has at least one correlated equijoin
      // factor.
      status = nEquiJoins > 0;
    }

    if (status)
      traceQueryCondition(status, "EXISTS correlated subquery can be converted to a join.", pTrace);
    else
      traceQueryCondition(status, "EXISTS correlated subquery cannot be converted to a join.", pTrace);

    return status;
  }
}
