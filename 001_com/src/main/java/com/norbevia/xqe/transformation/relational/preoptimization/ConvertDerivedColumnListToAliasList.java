/*
 * Removes a query block's derived column list by turning its names into an alias list on the
 * block's projected value list. This applies to relational sources without the
 * "supports.derivedColumnLists" capability. It runs bottom-up in the pass given to the
 * constructor, which defaults to pass 3. apply pushes the same names into each branch of set
 * operators and steps through WITH and DISTINCT. It wraps native-SQL blocks in a new projecting
 * block, then clears the list so the block no longer passes the condition.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;

public class ConvertDerivedColumnListToAliasList extends RQETransformation {

	/**
	 * The pass number is supplied by the caller; the mode and node type are fixed.
	 */
	public ConvertDerivedColumnListToAliasList(final int passNumber)
	{
		mName = "Decompose derived column list.";
    mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mPassNumbers = new int[] { passNumber };
		mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK }; 
	}

	
	public ConvertDerivedColumnListToAliasList()
	{
		this(3);
	}
	
	/**
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#apply(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
     SQLQueryBlock qBlock = (SQLQueryBlock)node;
		 List<String> derivedColumnsList =  qBlock.getDerivedColumnList();
     setValueListAliasFromDerivedColumnList(environment, qBlock, derivedColumnsList);
		 // Clearing the list after the aliases are set makes passesNodeCondition false for this
		 // block afterwards.
		 qBlock.setDerivedColumnList(null);
	}
	
  /**
   * For a set operator, both operands get the same name list, and nested set operators are handled
   * by recursion. Any other child goes straight to the per-block step.
   */
  private void setValueListAliasFromDerivedColumnList(IPlanningEnvironment environment, IXQEQueryNode qBlock, List<String> derivedColumnsList) {
    IXQEQueryNode child = qBlock.getChild(0); 
    if (child.getNodeType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
      setValueListAliasFromDerivedColumnList(environment, child.getChild(0), derivedColumnsList);
      setValueListAliasFromDerivedColumnList(environment, child.getChild(1), derivedColumnsList);
    }
    else {
      setValueListAliasFromDerivedColumnList2(environment, qBlock, derivedColumnsList);
    }
  }
	
	/**
	 * Finds the block to alias. For a WITH it is the last child; for a DISTINCT it is that child's
	 * first child; otherwise it is the given node. The cast below requires the result to be a
	 * query block.
	 */
	private void setValueListAliasFromDerivedColumnList2(IPlanningEnvironment environment, IXQEQueryNode node, List<String> derivedColumnsList)
	{
    IXQENodeFactory factory = environment.getNodeFactory();
    IXQEQueryNode child = node.getChild(0); 
    if (child.getType() == SQLNodeTypeEnum.SQLWITH) {
      node = child.getChild(child.getNumberChildren() - 1);
    }
    if (child.getType() == SQLNodeTypeEnum.SQLDISTINCT) {
      node = child.getChild(0);
    }
    SQLQueryBlock qBlock = (SQLQueryBlock)node;
    
    // wrap native SQL blocks in a new query block projecting their columns
    if (qBlock.getBlockType()  == SQLNodeTypeEnum.SQLNATIVESQL) {
      SQLQueryBlock newqBlock = (SQLQueryBlock) factory.copyNode(qBlock);
      newqBlock.setPropertyValue("derivedColumnList", null);
      qBlock.insertParent(newqBlock);     
      SQLProject newProject = (SQLProject)factory.createNode(SQLNodeTypeEnum.SQLPROJECT);      
      qBlock.insertParent(newProject);
      SQLValueList newvList = (SQLValueList)factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
      SQLNativeSql nativeNode = (SQLNativeSql) qBlock.getChild(0);
      SQLQueryItemList qItems = nativeNode.getDescQueryItemList();
      for (int i = 0; i < qItems.size(); i++) {
        SQLQueryItem item = qItems.get(i);
        SQLFid fid = (SQLFid) factory.createNode(SQLNodeTypeEnum.SQLFID);
        fid.setName(item.getName());
        fid.setVirtualColumnNo(i);
        fid.setColumnNo(item.getColumnNo());
        fid.setSourceNo(item.getSourceNo());
        fid.setTableName(qBlock.getName());
        fid.setDataType(item.getDataType());
        newvList.addChild(fid);
      }
      newProject.addChild(newvList);
      // From here on the aliases go to the new outer block's value list, not to the native block.
      qBlock = newqBlock;
    }
    // One alias per derived name in list order. Names are matched to value-list columns by
    // position, and no count check is made.
    List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
    for (String derivedColumnName : derivedColumnsList) {
      SQLAlias alias = (SQLAlias) factory.createNode(SQLNodeTypeEnum.SQLALIAS);
      alias.setName(derivedColumnName);
      aliasList.add(alias);
    }     
    // Expects the block's first child to hold the value list as its second child. This is the
    // first shape accepted in passesNodeCondition, and it is also the shape built for native SQL
    // above.
    SQLValueList vList = (SQLValueList)qBlock.getChild(0).getChild(1); 
    vList.setAliasList(aliasList);
	}

	/**
	 * @see com.norbevia.xqe.transformation.relational.RQETransformation#passesNodeCondition(com.norbevia.xqe.ast.IXQEQueryNode, com.norbevia.xqe.query.engine.IPlanningEnvironment)
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) 
	{
    boolean status = false;
    SQLQueryBlock qBlock = (SQLQueryBlock)node;
    IDataSource dataSource = qBlock.getDataSource();
    if (dataSource == null) {
      status = false;
    }
    else {
      // The block must carry a derived list, and its source must be relational and lack
      // derived-column-list support. A block without a data source never passes.
      status =  (qBlock.getDerivedColumnList() != null 
          && dataSource.isRelational() 
          && !dataSource.getCapabilities().isSupported("supports.derivedColumnLists"));
      if (status) {
        IXQEQueryNode child = qBlock.getChild(0); 
        // Accepts three shapes of the block's first child. The first is a node whose second child
        // is a value list. The second is a set operator whose two operands are both query blocks.
        // The third is native SQL that is not pass-through.
        status = (child.getNumberChildren() > 1 && child.getChild(1).getType() == SQLNodeTypeEnum.SQLVALUELIST) || 
                 (child.getNodeType()  == SQLNodeTypeEnum.SQLSETOPERATOR && child.getChild(0).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && child.getChild(1).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK) ||
                 ((child.getNodeType()  == SQLNodeTypeEnum.SQLNATIVESQL) && !((SQLNativeSql)child).isPassThrough());
      }
    }
		XQETrace trace = env.getTrace(); 
		if (status) {
			// Only the trace text differs between outcomes; the status is returned as computed.
			traceQueryCondition(status, "Derived column lists are not supported.", trace);
		}
		else {
			traceQueryCondition(status, "Derived column lists are either supported or not present.", trace);
		}
		
		return status;
	}

}
