/*
 * Replaces the input of a query block with an empty table function when a filter inside it has a
 * constant predicate that evaluates to false or null at planning time, so the block yields no rows
 * but keeps its columns. passesNodeCondition evaluates the predicate and limits the rule to
 * filters with a factor type inside non-foreign projection or group-by blocks that have a query
 * item list. apply then detaches the block's first child, with the filter inside it, and adds the
 * table function, whose row type and column descriptions are both derived from the block's query
 * items.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Iterator;

/**
 * Collapses parts of the execution tree that have constant
 *  false filters..
 *
 */
public final class CollapseNoDataExpressions extends RQETransformation
{
  public CollapseNoDataExpressions()
  {
    super();
    mName = "Collapses parts of the execution tree that have constant false filters.";
    mPassNumbers = new int[]{ 18 };
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
    mTypes = new int[]{ SQLNodeTypeEnum.SQLFILTER };
  }

  public void apply( IXQEQueryNode node, IPlanningEnvironment env )
  {
    IXQENodeFactory nodeFactory = env.getNodeFactory();
    SQLQueryBlock pQueryBlock = ( SQLQueryBlock )node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );

  // Replace the block's input with an empty table function.
  pQueryBlock.getChild( 0 ).detach();

    SQLTableFunction function = ( SQLTableFunction )nodeFactory.createNode( SQLNodeTypeEnum.SQLTABLEFUNCTION );

    // The function is added only after the old input is detached, so the block never holds both
    // inputs.
    pQueryBlock.addChild( function );

    SQLQueryItemList qil = pQueryBlock.getQueryItemList();

    function.setSubType( SQLTableFunction.SubType.EMPTY );
    // The row type and the ColumnInfo entries below come from the same query item list, one
    // ColumnInfo per item.
    function.setDataType( SQLBinderUtil.makeRowTypeFromQueryItems( qil ));
    IRowsetInfo ri = new RowsetInfo();
    for( Iterator iterator = qil.iterator(); iterator.hasNext(); )
    {
      SQLQueryItem sqlQueryItem = ( SQLQueryItem )iterator.next();
      ColumnInfo ci = new ColumnInfo(sqlQueryItem);
      ri.addColumnInfo(ci);
    }
    // The rowset description reaches the table function as an object-typed literal, its only
    // child.
    Value value = DataValueFactory.createObjectValue( ri );
    SQLLiteral literal = (SQLLiteral) nodeFactory.createNode( SQLNodeTypeEnum.SQLLITERAL ); 
    literal.setDataType( DataTypeFactory.getObjectType());
    literal.setValue( value );

    function.addChild( literal );
  }

  public boolean passesNodeCondition( IXQEQueryNode node, IPlanningEnvironment env )
  {
    XQETrace trace = env.getTrace();
    // The null test runs before getBoolean, so the boolean is read only from a non-null result of
    // executing the predicate with a null argument.
    SQLExpression predicate = ( ( SQLFilter )node ).getPredicate();
    // Only a constant predicate that can be evaluated at planning time and is false or null
    // qualifies, since apply drops every row.
    boolean status = predicate.isConstantValue()   && predicate.isExecutable(true)
                     && ( predicate.execute( null ).isNull() || !( ( Value )predicate.execute( null ) ).getBoolean() );
    
    status = status && ((SQLFilter )node).getPropertyValue( "factorType" )!=null; // We only work on filters that were created for filtering
    SQLQueryBlock pQueryBlock = ( SQLQueryBlock )node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
    status = status && !pQueryBlock.isForeign();
    // Only applies to these two block types.
    int blockType = pQueryBlock.getBlockType();
    status = status && ((blockType == SQLNodeTypeEnum.SQLPROJECT) || 
                        (blockType == SQLNodeTypeEnum.SQLGROUPBY ));
    // Make sure we have a query item list.
	status = status && pQueryBlock.getQueryItemList()!=null;

    if( status )
      traceQueryCondition( status, "Filter is a known constant", trace );
    else
      traceQueryCondition( status, "Filter is not a known constant", trace );

    return status;
  }
}
