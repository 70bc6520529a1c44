/*
 * Rewrites a GROUP BY in which every aggregate is a windowed COUNT (DISTINCT) over one of its own
 * grouping columns, with an empty window, that the data source cannot evaluate.
 * passesNodeCondition selects such nodes through isUnsupportedWindowedCountDistinct. apply then
 * builds a derived query block "D" that groups the original input and holds the grouping columns
 * and the counts, and turns the outer node into a project that applies SUM over the original
 * window to those counts. The helpers keep the derived value list and its alias list
 * index-aligned, so alias "C<n>" always names column n.
 */
package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Rewrites a group by whose aggregates are all unsupported windowed
 * COUNT (DISTINCT) over a grouping column:
 *
 * 1. The grouping columns and the COUNT (DISTINCT) aggregates are
 * moved into a derived table that groups by those columns.
 *
 * 2. The outer query becomes a project that computes a windowed SUM
 * over the counts of the derived table.
 *
 */
public final class RewriteUnsupportedWindowedCountDistinct extends RQETransformation {

    /**
     *
     * Constructor.
     *
     */
    public RewriteUnsupportedWindowedCountDistinct()
    {
        // Runs in pass 1, bottom up, and is offered only GROUP BY nodes.
        mName = "Rewrite unsupported window count distinct.";
        mPassNumbers = new int[] {1};
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mTypes = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    // QTETransformation interface implementation

    @Override
    public void apply( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        // The GROUP BY is assumed to sit directly under a query block; the derived block reuses
        // that block's data sources.
        SQLQueryBlock rootQBlock = (SQLQueryBlock) node.getParent();
        Collection<IDataSource> dataSources = rootQBlock.getDataSourceList();

        // The original input of the GROUP BY becomes the input of the derived grouping.
        IXQEQueryNode relationQBlock = node.getChild( 0 );

        IXQENodeFactory factory = environment.getNodeFactory();
     
        // The new block is named "D", and every outer column reference created below uses this
        // table name.
        SQLQueryBlock qBlock = (SQLQueryBlock) factory.createNode( SQLNodeTypeEnum.SQLQUERYBLOCK );
        qBlock.setForeign( true );
        qBlock.setDataSourceList( dataSources );
        qBlock.setName( "D" );

        SQLGroupBy derivedTab = (SQLGroupBy) factory.createNode( SQLNodeTypeEnum.SQLGROUPBY );
        relationQBlock.move( derivedTab );
        qBlock.addChild( derivedTab );

        // Inserting at index 0 makes the derived block the first child and so the new input of the
        // outer node, replacing the relation moved away above.
        node.addChild( qBlock, 0 );

        // add value list and group by list
        IXQEQueryNode vl = factory.createNode( SQLNodeTypeEnum.SQLVALUELIST );
        // The derived GROUP BY ends up with its input, then its value list, then its group-by
        // list; the helpers read these lists back through the getters.
        derivedTab.addChild( vl );
        IXQEQueryNode gbl = factory.createNode( SQLNodeTypeEnum.SQLGROUPBYLIST );
        derivedTab.addChild( gbl );
     
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        ((SQLValueList) vl).setAliasList( aliasList );

        SQLValueList vList = ((SQLGroupBy) node).getValueList();
        // Only direct FID children count as grouping columns; FIDs inside aggregates are handled
        // through the aggregates.
        IXQEQueryNode[] fids = vList.getChildrenOfType( SQLNodeTypeEnum.SQLFID );
        IXQEQueryNode[] aggrs = vList.getDescendantsOfType( SQLNodeTypeEnum.SQLAGGREGATE, false );

        for ( int i = 0; i < fids.length; i++ ) {
            SQLFid fidToMoveToDerivedTab = (SQLFid) fids[i];
            SQLFid fidToStayInOuterQuery = (SQLFid) factory.deepCopyNode( fidToMoveToDerivedTab );
            fidToStayInOuterQuery.setTableName( qBlock.getName() );

            // The column number is the current size of the derived value list, which is also the
            // index the moved FID will take; with two grouping columns the first gets 0 and the
            // second gets 1.
            fidToStayInOuterQuery.setColumnNo( derivedTab.getValueList().getNumberChildren() );
            fidToStayInOuterQuery.setVirtualColumnNo( fidToStayInOuterQuery.getColumnNo() );

            // The exchange must happen before the move, so that the original FID leaves the outer
            // value list and can be re-parented into the derived table.
            fidToMoveToDerivedTab.exchange( fidToStayInOuterQuery );

            // The alias is "C" plus the same count, so the first grouping column becomes C0, the
            // second C1, matching their column numbers.
            String aliasName = "C".concat( String.valueOf( derivedTab.getValueList().getChildren().length ) );
            fidToStayInOuterQuery.setName( aliasName );
            moveFidToDerivedTable( aliasName, fidToMoveToDerivedTab, derivedTab, factory );
        }

        // Each COUNT (DISTINCT) becomes SUM(fid) OVER the original window outside, while the count
        // itself, now without its window, is computed per group inside.
        for ( int i = 0; i < aggrs.length; i++ ) {
            SQLAggregate aggr = (SQLAggregate) aggrs[i];
            SQLWindow childWin = (SQLWindow) aggr.getFirstChildByType( SQLNodeTypeEnum.SQLWINDOW );
            SQLAggregate sum = (SQLAggregate) factory.createNode( SQLNodeTypeEnum.SQLAGGREGATE );
            sum.setSubType( SQLAggregate.SubType.SUM );

            // The copy of the count's operand, known to be a grouping column, is later renamed to
            // point at the derived count column.
            SQLFid fidForSum = (SQLFid) factory.deepCopyNode( aggr.getChild( 0 ) );
            sum.addChild( fidForSum );
            // Moving the window onto the SUM strips it from the count, so the derived count is a
            // plain grouped aggregate.
            childWin.move( sum );

            aggr.exchange( sum );

            // With two grouping columns already moved, the first count is aliased C2, since the
            // name is taken before the count is added.
            String aliasName = "C".concat( String.valueOf( derivedTab.getValueList().getChildren().length ) );
            fidForSum.setName( aliasName );

            moveAggrToDerivedTable( aliasName, aggr, derivedTab, factory );
            fidForSum.setTableName( qBlock.getName() );
            fidForSum.setName( aliasName );
            // Looks up the alias just added to set the column numbers; for C2 this finds index 2.
            updateFidProperties( fidForSum, (SQLValueList) vl );
        }

        // Query items are derived from the derived value list, and any without a name take the
        // alias at the same index.
        setQueryItemList( qBlock, (SQLValueList) vl );

        ((SQLGroupBy) node).getGroupByList().detach();

        // Grouping now happens inside the derived table, so the outer node is exchanged for a
        // project once its own group-by list is removed.
        IXQEQueryNode project = factory.createNode( SQLNodeTypeEnum.SQLPROJECT );
        rootQBlock.exchangeChildNode( node, project, true );

    }

    /**
     * Accepts the node only if it has at least one aggregate, all of them qualify, and every FID
     * in the value list is a plain output column or a direct aggregate operand.
     */
    public boolean passesNodeCondition( IXQEQueryNode node, IPlanningEnvironment environment )
    {
        boolean status = false;

        SQLValueList vList = ((SQLGroupBy) node).getValueList();
        IXQEQueryNode[] aggrs = vList.getDescendantsOfType( SQLNodeTypeEnum.SQLAGGREGATE, false );
        for ( IXQEQueryNode aggr : aggrs ) {
            status = isUnsupportedWindowedCountDistinct( aggr );
            if ( status == false ) {
                return status;
            }
        }

        // With no aggregates the loop never runs and status stays false, so such GROUP BY nodes
        // are rejected.
        if ( status == false ) {
            return status;
        }

        // A FID under any other parent, such as an arithmetic expression, would not survive the
        // column split, so the node is rejected.
        IXQEQueryNode[] fids = vList.getDescendantsOfType( SQLNodeTypeEnum.SQLFID, false );
        for ( IXQEQueryNode fid : fids ) {
            if ( fid.getParent().getType() != SQLNodeTypeEnum.SQLVALUELIST &&
                    fid.getParent().getType() != SQLNodeTypeEnum.SQLAGGREGATE ) {
                return false;
            }
        }

        return status;
    }

    /**
     * Checks the aggregate in stages, each of which can only keep or clear the result.
     */
    private static boolean isUnsupportedWindowedCountDistinct( IXQEQueryNode node )
    {
        boolean result = false;
        SQLAggregate aggr = (SQLAggregate) node;

        if ( aggr.getSubType() == SQLAggregate.SubType.COUNT &&
                aggr.isDistinct() && aggr.isWindowedAggregate() ) {
            result = true;
        }

        if ( result ) {
            IXQEQueryNode sqlWindow = aggr.getFirstChildByType( SQLNodeTypeEnum.SQLWINDOW );
            // A window with children (partitioning or ordering) is rejected; only an empty OVER
            // clause can be reproduced by the outer SUM.
            if ( sqlWindow.getNumberChildren() != 0 ) {
                result = false;
            }
        }

        // only applies when the operand is also a grouping column
        if ( result ) {
            // The operand matches a grouping column when its name equals that of a direct FID in
            // the enclosing value list.
            SQLFid firstOperand = (SQLFid) aggr.getFirstChildByType( SQLNodeTypeEnum.SQLFID );
            SQLValueList projectionList = (SQLValueList) aggr.getAncestorOfType( SQLNodeTypeEnum.SQLVALUELIST );

            IXQEQueryNode projs[] = projectionList.getChildrenOfType( SQLNodeTypeEnum.SQLFID );
            boolean isGroupingColumn = false;
            for ( IXQEQueryNode proj : projs ) {
                if ( firstOperand.getName().equals( ((SQLFid) proj).getName() ) ) {
                    isGroupingColumn = true;
                    break;
                }
            }
            if ( isGroupingColumn == false ) {
                result = false;
            }
        }

        // only applies for unsupported windowing
        // count (distinct)
        if ( result ) {
            SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
            IDataSource dataSource = null;

            // Without an enclosing query block there is no data source to ask, so the aggregate is
            // rejected.
            if ( qBlock != null ) {
                dataSource = qBlock.getDataSource();
            }
            else {
                result = false;
            }

            // If the block has no data source, the result stays true and the rewrite still
            // applies.
            if ( result && dataSource != null ) {
                result &= !aggr.isSupported( dataSource );
            }
        }

        return result;
    }

    private static void moveFidToDerivedTable( String aliasName, SQLFid fid, SQLGroupBy dTable, IXQENodeFactory factory )
    {
        SQLValueList vList = dTable.getValueList();
        SQLGroupByList gbList = dTable.getGroupByList();

        vList.addChild( fid );

        // The value list keeps the original FID and the group-by list gets a deep copy, so no node
        // has two parents.
        gbList.addChild( factory.deepCopyNode( fid ) );

        SQLAlias alias = (SQLAlias) factory.createNode( SQLNodeTypeEnum.SQLALIAS );
        alias.setName( aliasName );

        // Adding the alias right after the child keeps the alias list aligned with the value list.
        vList.getAliasList().add( alias );
    }

    private static void moveAggrToDerivedTable( String aliasName, SQLAggregate aggr, SQLGroupBy dTable, IXQENodeFactory factory )
    {
        SQLValueList vList = dTable.getValueList();

        vList.addChild( aggr );

        SQLAlias alias = (SQLAlias) factory.createNode( SQLNodeTypeEnum.SQLALIAS );
        alias.setName( aliasName );

        vList.getAliasList().add( alias );
    }

    private static void setQueryItemList( SQLQueryBlock qBlock, SQLValueList vl )
    {
        qBlock.setQueryItemList( SQLPreoptimizerUtil.getQueryItemList( vl ) );

        List<SQLAlias> aliasList = vl.getAliasList();
        SQLQueryItemList qiList = qBlock.getQueryItemList();

        // Only unnamed items are filled, so names already produced by the utility are kept.
        for ( int i = 0; i < aliasList.size(); i++ ) {
            SQLQueryItem qi = qiList.get( i );
            if ( qi.getName() == null ) {
                qi.setName( aliasList.get( i ).getName() );
            }
        }
    }

    /**
     * Linear search by alias name; if no alias matches, the FID keeps its previous column numbers.
     */
    private static void updateFidProperties( SQLFid fid, SQLValueList vList )
    {
        List<SQLAlias> aList = vList.getAliasList();
        for ( int i = 0; i < aList.size(); i++ ) {
            if ( fid.getName().equals( aList.get( i ).getName() ) ) {
                fid.setColumnNo( i );
                fid.setVirtualColumnNo( i );
                break;
            }
        }
    }
}
