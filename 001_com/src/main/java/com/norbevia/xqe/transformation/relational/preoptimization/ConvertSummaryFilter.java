package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Converts a summary filter below a project: a derived table (D1) with its own
 * projection is inserted below the filter, the outer field identifiers are
 * redirected to the derived table's columns and the summary filter node is
 * replaced by a SQLFilter.
 *
 */
public final class ConvertSummaryFilter extends RQETransformation
{

    /**
     * The derived table name is fixed, so outer field identifiers below are all redirected to this
     * name.
     */
    static final String DERIVED_TABLE_NAME = "D1";

    public ConvertSummaryFilter()
    {
        mName = "Convert Summary Filter";
        // Pass 3, INDEXED mode, on summary filter nodes only.
        mPassNumbers = new int[] {3};
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] {SQLNodeTypeEnum.SQLSUMMARYFILTER};
    }

    @Override
	@SuppressWarnings("unchecked")
    public void apply(IXQEQueryNode node, IPlanningEnvironment pe)
    {
        List<IXQEQueryNode> exprList;
        SQLValueList derivedProjection;

        // handle D1
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        IDataSource dataSource = pQueryBlock.getDataSource();

        XQENodeFactory nodeFactory = pe.getNodeFactory();

        // separate the SQL aggregates into two groups: those that get pushed down and those
        // that don't.
        SQLQueryNode predicate = (SQLQueryNode )node.getChild( 1 );

        // Aggregates in the filter predicate must also be exported by the derived table so the new
        // filter can reference them.
        List<IXQEQueryNode> filterAggr = predicate.getDescendantsOfTypeOrdered(
            SQLNodeTypeEnum.SQLAGGREGATE,
            false );
        List<IXQEQueryNode> filterExpr =
            predicate.getProjectableExpressionsIncludingAnchorList( dataSource, filterAggr );

        ArrayList<IXQEQueryNode> pushAggr = new ArrayList<IXQEQueryNode>();
        ArrayList<IXQEQueryNode> dontPushAggr = new ArrayList<IXQEQueryNode>();

        // Find all aggregates that will get pushed and unmark the prefilter flag.
        SQLProject project = (SQLProject)node.getParent();
        SQLValueList vList = (SQLValueList)project.getChild(1);

        IXQEQueryNode[] aggregates = vList.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, true);
        for ( int i = 0; i < aggregates.length; i++ )
        {
            // might be best practices window
            SQLWindow window = (SQLWindow)aggregates[i].getFirstChildByType(
                SQLNodeTypeEnum.SQLWINDOW );

            if( window != null && window.isPrefilter() )
            {
                pushAggr.add( aggregates[i] );
                // Clearing the prefilter flag makes the aggregate count as computed inside D1; the
                // pushed and kept lists decide what the derived projection computes.
                window.setPrefilter( false );
            } else {
                dontPushAggr.add( aggregates[i] );
            }
        }

        //Create the derived table.
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode( SQLNodeTypeEnum.SQLQUERYBLOCK );
        qBlock.setForeign( true );
        qBlock.setName( DERIVED_TABLE_NAME );
        qBlock.setDataSourceList( dataSources );
        // The filter's input (child 0) is wrapped by the derived query block, so D1 sits between
        // the filter and its source.
        node.getChild( 0 ).insertParent( qBlock );

        //Create the SQL Project for the derived table.
        SQLProject derived = (SQLProject)nodeFactory.createNode( SQLNodeTypeEnum.SQLPROJECT );
        // The derived projection goes directly above the block's original input.
        qBlock.getChild( 0 ).insertParent( derived );

        exprList =
            vList.getProjectableExpressions( dataSource, pushAggr, dontPushAggr );
        // Filter expressions are appended after the outer list's expressions, so their column
        // numbers follow those.
        exprList.addAll( filterExpr );

        derivedProjection = SQLPreoptimizerUtil.buildProjection(pe, exprList, 0, 0, dataSource);

        derived.addChild( derivedProjection );

        // build query item list
        qBlock.setQueryItemList
            ( SQLPreoptimizerUtil.getQueryItemList(derivedProjection) );

        //create the names for the columns that the derived projection exports
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();

        // Column i of the derived projection is named "C" + i, e.g. the third column is C2; outer
        // field identifiers map to these by column number.
        for (int i = 0; i < derivedProjection.getNumberChildren(); i++)
        {
            SQLAlias aliasNode = (SQLAlias)nodeFactory.createNode( SQLNodeTypeEnum.SQLALIAS );
            aliasNode.setName( "C" + i );
            aliasList.add( aliasNode );
        }
        derivedProjection.setAliasList( aliasList );

        //Adjust the alias list of the outer projection.
        List<SQLAlias> outerAliasList = vList.getAliasList();
        if ( outerAliasList == null )
        {
            outerAliasList = new ArrayList<SQLAlias>( vList.getNumberChildren() );
            vList.setAliasList( outerAliasList );
        }

        for( int i = 0; i < vList.getNumberChildren(); i++ )
        {
            IXQEQueryNode child = vList.getChild(i);
            if ( child.getType() == SQLNodeTypeEnum.SQLFID )
            {
                // make sure the alias list has a slot for this column
                while ( outerAliasList.size() <= ((SQLFid)child).getColumnNo() )
                {
                    outerAliasList.add( null );
                }
                SQLAlias aliasNode = outerAliasList.get( ((SQLFid)child).getColumnNo() );
                // Existing aliases are kept; only missing ones take the field's current name,
                // which is about to be renamed to a C-name below.
                if ( aliasNode == null )
                {
                    aliasNode = (SQLAlias)nodeFactory.createNode( SQLNodeTypeEnum.SQLALIAS );
                    aliasNode.setName( ((SQLFid)child).getName() );
                    outerAliasList.set( ((SQLFid)child).getColumnNo(), aliasNode );
                }
            }
        }

        //Adjust the field identifiers below the outer projection.
        List<SQLFid> fids = project.getFieldIdentifiers();

        for( int i = 0; i < fids.size(); i++ )
        {
            SQLFid fid = fids.get( i );
            // Assumes every field identifier's column number is within the derived projection's
            // column count.
            fid.setName( aliasList.get( fid.getColumnNo() ).getName() );
            fid.setTableName( DERIVED_TABLE_NAME );
        }

        // Convert the filter node into SQLFilter on top of the SQLQueryBlock
        SQLFilter filter = (SQLFilter) nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
        // The summary filter is swapped for a plain filter keeping its children: D1 as input, the
        // predicate as condition.
        node.exchange(filter, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment pe)
    {
    	// Check if node is child of groupby; in that case this transformation does not apply.
    	XQETrace trace = pe.getTrace();
		boolean status = false;
		// A summary filter directly under a group-by is never converted.
		if (node.getParent().getType() ==SQLNodeTypeEnum.SQLGROUPBY)
		{
			return status;
		}
    	
    	IXQEQueryNode project = node.getAncestorOfType(SQLNodeTypeEnum.SQLPROJECT);

		if (project != null) 
		{			
			// A prefilter window in the enclosing project's output list is enough to convert, even
			// with no aggregate in the predicate.
			IXQEQueryNode[] windows = project.getChild(1).getDescendantsOfType( SQLNodeTypeEnum.SQLWINDOW, false );
			for ( int i = 0; i < windows.length; i++ )
			{
				if ( ((SQLWindow)windows[i]).isPrefilter() )
				{
					status = true;
					break;
				}    
			}
		}

		if (status == false)
		{
			// Check filter predicate for aggregates.
			IXQEQueryNode[] aggregates = node.getChild( 1 ).getDescendantsOfType( SQLNodeTypeEnum.SQLAGGREGATE, false );
			if ( aggregates.length > 0 )
			{
				status = true;
			}
		}

        if (status == true) {
            traceQueryCondition(status, "The query contains summary filter.", trace);
        } else {
            traceQueryCondition(status, "The query doesn't contain summary filter.", trace);
        }

        return status;
    }
}
