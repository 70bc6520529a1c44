/*
 * Copies the output aliases of the query below a value-decoration node onto the topmost node of a
 * chain of nested value-decoration nodes. passesNodeCondition selects a node whose first child is
 * a SQL query node, and only while the first child of the enclosing dataset still has no alias
 * list. apply reads the aliases from the visited node's query, climbs while the parent is also a
 * value decoration, and stores them there.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.localprocessing.LocalProcessingNodeTypeEnum;
import com.norbevia.xqe.ast.localprocessing.SQLValueDecoration;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.util.List;

/**
 * 
 * Set the aliases on SQLValueDecorationNode.
 * 
 */
public class BindSQLValueDecoration extends RQETransformation {

    /**
     * Uses pass 3 when no pass number is given.
     */
    public BindSQLValueDecoration() {
      this(3);
    }

    public BindSQLValueDecoration(final int passNumber) {
      mName = "Bind SQLValueDecoration node.";
      mPassNumbers = new int[] {passNumber};
      mTypes = new int[] {LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE};
    }

  @Override
  public void apply(IXQEQueryNode node, final IPlanningEnvironment environment) {
    // Aliases are read from the visited node's own query before the climb.
    List <SQLAlias> aliasList = ((SQLQueryNode)node.getChild(0)).getOutputList().getAliasList();
    
    // when there are multiple SQLValueDecoration, find the top level one
    while (node.getParent().getType() == LocalProcessingNodeTypeEnum.SQL_DECORATION_VALUE) {
      node = node.getParent();
    }
    
    ((SQLValueDecoration)node).setAliasList(aliasList);
  }

	@Override
	public boolean passesNodeCondition(final IXQEQueryNode node, final IPlanningEnvironment environment) {
	  XQETrace trace = environment.getTrace();
	  boolean status = node.getChild(0) instanceof SQLQueryNode;
	  if (status) {
      RSAPIDataset dataSet = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
      // The check looks at the dataset's first child, cast to a value decoration, not at this
      // node. Once that child has aliases, no node under the same dataset qualifies.
      status = (((SQLValueDecoration)(dataSet.getChild(0))).getAliasList() == null);
	  }
	  
    if (status) {
      super.traceQueryCondition(status, "Value decoration node has not been bound.", trace);
    } else {
      super.traceQueryCondition(status, "Value decoration node has been bound.", trace);
    }

		return status;
	}
}
