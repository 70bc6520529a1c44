package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The purpose of this transformation is to decompose an SQLSort having an
 * expression in its SortKeyList. <EM>IF</EM> an external data source supports
 * none of the "expressionsInOrderBy", "orderByAlias" and "orderByOrdinal"
 * capabilities <EM>AND</EM> it does support the "orderByName" capability
 * <EM>THEN</EM> this transformation will generate a derived table query. The
 * sort expressions are moved into the projection list of the derived table
 * query, whose columns are aliased 'Ci', and the outer SQLSort refers to them
 * by name. i.e.
 *
 * <CODE> 
 *
 * SELECT C2 FROM (SELECT ... FROM table WHERE ...) AS D1 ORDER BY C3, C2, C0;
 * </CODE>
 */

public final class DecomposeSQLSortWithExpression extends RQETransformation
{
    static final String DERIVED_TABLE_NAME = "D1";

    /**
     * Creates instance of DecomposeSQLSortWithExpression object.
     */
    public DecomposeSQLSortWithExpression()
    {
        mName = "Decompose SQLSort With Expression.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLSORT };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // The enclosing query block supplies the data sources for the new outer block; the sort's
        // only child becomes the derived table D1.
        SQLQueryBlock queryBlock = (SQLQueryBlock)node
            .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IXQEQueryNode baseQueryBlock = node.getChild(0);
        Collection<IDataSource> dataSources = queryBlock.getDataSourceList();

        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode n;
        int i;
        // Literal sort keys are dropped first; if nothing remains the whole sort key list is
        // detached and the sort is left as is.
        SQLSortKeyList sortKeyList = ((SQLSort)node).getSortKeyList();
        sortKeyList = eliminateLiterals(sortKeyList);
        if (sortKeyList == null)
        {
            return;
        }
        //Get the Project node under the base query block in order to reuse it
        IXQEQueryNode projectNode = baseQueryBlock.getChild(0);
        ((SQLQueryBlock)baseQueryBlock).setName(DERIVED_TABLE_NAME);

        //For a WITH node, take its last child
        if (projectNode.getType() == SQLNodeTypeEnum.SQLWITH)
            projectNode = projectNode.getChild(projectNode.getNumberChildren() - 1);
        //Walk down to the Project or VirtualRow node
        while(projectNode.getType() != SQLNodeTypeEnum.SQLPROJECT && projectNode.getType() != SQLNodeTypeEnum.SQLGROUPBY)
        {
            projectNode = projectNode.getChild(0);
        }
        // Output list of the base block's Project; sort expressions are appended here so the inner
        // query computes them.
        SQLValueList projection = ((SQLProject)projectNode).getOutputList();
        // May be null; when present it is kept index-aligned with the output list, one alias per
        // projected value.
        List<SQLAlias> aList = projection.getAliasList();
        
        //1. Move expressions from SQLSort to SQLProject, that is to move all Ci's such that 
        //   the outer SQLSort can now refer them.
        for (i = 0; i < sortKeyList.getNumberChildren(); i++)
        {
            SQLSortKey sortKey = (SQLSortKey)sortKeyList.getChild(i);
            SQLQueryNode sortKeyExpr = (SQLQueryNode)sortKey.getChild(0);
            if (sortKeyExpr.getType() != SQLNodeTypeEnum.SQLFID)
            {
                //need to move this expression from the SQLSort node to the SQLProject node
                sortKeyExpr.detach();
                //search for this expression in the Project's list
                int index = projection.indexOf(sortKeyExpr);
                if (index < 0)
                {
                    //not found, we are adding the expression to the list, and we need to 
                    //keep the aliasList in step with it by adding a 'null' alias
                    index = projection.getNumberChildren();
                    projection.addChild(sortKeyExpr, index);
                    if (aList != null)
                    {
                        SQLAlias aliasNode = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                        aliasNode.setName("null");
                        aList.add(aliasNode);
                    }
                }
                n = nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
                SQLFid fid = (SQLFid)n;
                // The sort key now refers to the inner projection by position; names are filled in
                // at step 9.
                fid.setVirtualColumnNo(index);
                fid.setDataType(sortKeyExpr.getDataType());
                sortKey.addChild(n);
                // Forces the outer ORDER BY item to be table-qualified, since it must name a
                // column of D1.
                sortKey.setUnrelated(false);//always qualify it
            }
        }
        // Captured before the output list moves to the new Project, so the inner derived
        // projection is built from these same expressions.
        List<IXQEQueryNode> derivedExpr = projection.getProjectableExpressions();

        // 2. Create the new parent node - SQLQueryBlock
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.
            createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setDataSourceList(dataSources);
        // Marked foreign so the new outer block is sent to the same external data source as D1.
        qBlock.setForeign(true);

        // Create the QueryBlock node. Make sure to put the
        // QueryBlock before 'node.getChild(0)' and after
        // the SQLSort node!!!
        node.getChild(0).insertParent(qBlock);

        // 3. Create a Project node under the newly created QueryBlock
        SQLProject newProject = (SQLProject)nodeFactory.
            createNode(SQLNodeTypeEnum.SQLPROJECT);
        // Must not collapse, or the derived table layer would be merged away again.
        newProject.setCollapsible(false);
        qBlock.getChild(0).insertParent(newProject);

        // 4. Move projection list from the old Project node under
        //    the base query block to the newly created Project node
        projection.move(newProject);

        // 5. Create a projection list of derived columns
        //    and add it to the old Project node under the base query block.
        SQLValueList derivedProjection = SQLPreoptimizerUtil
            .buildProjection(environment, derivedExpr,
                             0, 0, qBlock.getDataSource()); 
        // For type 301010 the last child must stay last, so the derived list is inserted before
        // it.
        if (projectNode.getType() == SQLNodeTypeEnum.SQLGROUPBY)
            projectNode.addChild(derivedProjection, projectNode.getNumberChildren() - 1);
        else
            projectNode.addChild(derivedProjection);

        // 6. Add aliases to the Projection list.
        List<SQLAlias> aliasList = new ArrayList<SQLAlias>();
        // Inner columns get positional aliases C0, C1, ...; a projection of four values yields C0
        // to C3.
        for (i = 0; i < derivedProjection.getNumberChildren(); i++)
        {
            SQLAlias aliasNode = (SQLAlias)nodeFactory.
                createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName("C" + i);
            aliasList.add(aliasNode);
        }
        derivedProjection.setAliasList(aliasList);

        // 7. Set query item list into the newly created QueryBlock
        qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(projection));

        // 8. Make sure the SQLFid nodes of the outer projection list keep
        // their names as aliases.
        List<SQLAlias> outerAliasList = projection.getAliasList();
        if (outerAliasList == null)
        {
            // Filled with nulls so later set calls by column number stay within bounds.
            outerAliasList = new ArrayList<>(projection.getNumberChildren());
            for (i = 0; i < projection.getNumberChildren(); i++)
            {
                outerAliasList.add(null);
            }
            projection.setAliasList(outerAliasList);
        }
        for (i = 0; i < projection.getNumberChildren(); i++)
        {
            n = projection.getChild(i);
            // Outer FIDs keep their original column names as aliases, because step 9 renames them
            // to Ci.
            if (n.getType() == SQLNodeTypeEnum.SQLFID)
            {
                SQLFid fid = (SQLFid)n;
                SQLAlias aliasNode = outerAliasList.get(fid.getColumnNo());
                if (aliasNode == null && fid.getName() != null)
                {
                    aliasNode = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                    aliasNode.setName(fid.getName());
                    outerAliasList.set(fid.getColumnNo(), aliasNode);
                }
            }
        }

        // 9. Update ALL SQLFid nodes in projection list to reference
        //    the derived table columns, then fix the SQLFid nodes under
        //    the SQLSort node to match the projection list.
        List<SQLFid> fids = CollectionCast.downcast(projection
            .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK), 
                IXQEQueryNode.class, SQLFid.class);
        for (SQLFid fid: fids)
        {
            // The column number indexes the Ci alias list, so column 2 becomes C2 qualified by D1.
            fid.setName(aliasList.get(fid.getColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
        }

        fids = CollectionCast.downcast(sortKeyList
            .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK),
                IXQEQueryNode.class, SQLFid.class);
        for (SQLFid fid: fids)
        {
            // Sort FIDs copy the rewritten name of the projection entry they point to, giving
            // ORDER BY D1.Ci.
            SQLFid projectionFid = (SQLFid)projection.getChild(fid.getVirtualColumnNo());
            fid.setName(projectionFid.getName());
            fid.setTableName(projectionFid.getTableName());
        }
        //Remove duplicate expressions in the sort
        IXQEQueryNode [] children = sortKeyList.getChildren();
        for (i = 0; i < children.length - 1; ++i)
        {
            if (children[i].getChild(0).getNodeType() == SQLNodeTypeEnum.SQLFID)
            {
                SQLFid iChild = (SQLFid)children[i].getChild(0);
                for (int j = i + 1; j < children.length; ++j)
                {
                    if (children[j].getChild(0).getNodeType() == SQLNodeTypeEnum.SQLFID)
                    {    
                        SQLFid jChild = (SQLFid)children[j].getChild(0);
                        // Later keys with the same name and table as an earlier key are redundant
                        // and removed, keeping the first sort direction.
                        if (iChild.getName().equals(jChild.getName()) && 
                            iChild.getTableName().equals(jChild.getTableName()))
                            children[j].detach();
                    }
                }
            }
        }
    }
    
    //Remove non-needed order by elements such as literals    
    private SQLSortKeyList eliminateLiterals(SQLSortKeyList sortKeyList)
    {
        IXQEQueryNode [] children = sortKeyList.getChildren();
        // Iterates over a snapshot array because detaching modifies the live child list.
        for (IXQEQueryNode child : children)
        {
            int type = child.getType();
            if (type == SQLNodeTypeEnum.SQLLITERAL || 
                type == SQLNodeTypeEnum.SQLPARAMETER ||
                type == SQLNodeTypeEnum.SQLNULL)
                child.detach();        
        }
        if (sortKeyList.getNumberChildren() == 0)
        {
            sortKeyList.detach();
            sortKeyList = null;
        }
        return sortKeyList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node,
                                       IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock queryBlock = (SQLQueryBlock)node
            .getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IXQEQueryNode n;
        IDataSource dataSource = queryBlock.getDataSource();
        boolean status = false;
        // Decomposition applies only when ordering by name is the sole ordering form the source
        // accepts.
        if (dataSource != null
                    && !dataSource.getCapabilities().isSupported("supports.expressionsInOrderBy")
                    && !dataSource.getCapabilities().isSupported("supports.orderByAlias")
                    && !dataSource.getCapabilities().isSupported("supports.orderByOrdinal")
                    && dataSource.getCapabilities().isSupported("supports.orderByName"))
        {
            n = node.getChild(0);
            n = n.getChild(0);
            // A 301018 child under the base block is never decomposed.
            if (n.getType() == SQLNodeTypeEnum.SQLSETOPERATOR)
                return status;
            if (n.getType() == SQLNodeTypeEnum.SQLWITH)
                n = n.getChild(n.getNumberChildren() - 1);
            while(n.getType() != SQLNodeTypeEnum.SQLPROJECT && n.getType() != SQLNodeTypeEnum.SQLGROUPBY)
            {
                n = n.getChild(0);
            }
            SQLValueList vList = ((SQLProject)n).
                getOutputList();            
            List<SQLAlias> aliasList = vList.getAliasList();                
            SQLSortKeyList sortKeyList = ((SQLSort)node).getSortKeyList();
            SQLWith with = (SQLWith)node.getAncestorOfType(SQLNodeTypeEnum.SQLWITH);
            boolean isInsideCTEBaseQuery = false;
            // The sort sits in the final query of a WITH, whose last child is the main query.
            if (with != null && (with.getChild(with.getNumberChildren() -1) == queryBlock)) {
            	isInsideCTEBaseQuery = true;
            }
            // Alias checks run only when every sort key could have an alias entry; otherwise only
            // non-FID keys can trigger decomposition.
            for (int i = 0; i < sortKeyList.getNumberChildren() &&
                 aliasList != null && aliasList.size() >= sortKeyList.getNumberChildren(); i++)
            {
                SQLSortKey sortKey = (SQLSortKey)sortKeyList.getChild(i);
                IXQEQueryNode sortKeyExpr = sortKey.getChild(0);
                // Any sort key that is neither a FID nor type 301066 is an expression the source
                // cannot order by.
                if (sortKeyExpr.getType() != SQLNodeTypeEnum.SQLFID &&
                    sortKeyExpr.getType() != SQLNodeTypeEnum.SQLORDINAL)
                {
                    status = true;
                    break;
                }
                /* We have to check if the ORDER BY clause refers to an expression that
                 * is defined in the project node with the same alias name.
                 * 
                 * Example:
                 * 
                 * select col0 + col1 as alias1, col1 + col2 as alias2 from t
                 * order by alias2
                 * 
                 * In this example we have two output expressions (col0 + col1 and col1 + col2) with alias names (alias1 and alias2).
                 * The order by clause references the second output expression by its alias (alias2).
                 * 
                 * We have to figure out which output expression is referenced be the sort item
                 * (we also have to consider the vColumnIndex) and check its type.
                 * 
                 * */
                if (sortKeyExpr.getType() == SQLNodeTypeEnum.SQLFID
                        && ((SQLFid)sortKeyExpr).getVirtualColumnNo() < aliasList.size()
                        && ((SQLFid)sortKeyExpr).getVirtualColumnNo() < vList.getNumberChildren()) {
                    String alias = null;
                    SQLAlias sqlAlias = aliasList.get(((SQLFid)sortKeyExpr).getVirtualColumnNo());
                    IXQEQueryNode value = vList.getChild(((SQLFid)sortKeyExpr).getVirtualColumnNo());
                    if (sqlAlias != null) {
                        alias = sqlAlias.getName();
                    }
                    // The sort key names an alias of a projected value, so that value's type
                    // decides whether a real expression is being ordered.
                    if (alias != null && ((SQLFid)sortKeyExpr).getName() != null &&
                            ((SQLFid)sortKeyExpr).getName().equals(alias)) {
                        if (value.getType() != SQLNodeTypeEnum.SQLFID &&
                            value.getType() != SQLNodeTypeEnum.SQLSUBQUERY) {
                            status = true;
                            break;
                        } else if (value.getType() == SQLNodeTypeEnum.SQLFID && 
                        		   isInsideCTEBaseQuery &&
                        		   n.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION && 
                        		   ((((SQLRelation)n.getChild(0)).isWithClauseQueryRef()))) {
                        	SQLQueryBlock qBlock = with.getQueryByName(((SQLRelation)n.getChild(0)).getName());
                        	if (null != qBlock &&
                        		(qBlock.getBlockType() == SQLNodeTypeEnum.SQLPROJECT ||
                        		 qBlock.getBlockType() == SQLNodeTypeEnum.SQLGROUPBY ||
                        		 qBlock.getBlockType() == SQLNodeTypeEnum.SQLDISTINCT)) {
                        		IXQEQueryNode cteProject = qBlock.getChild(0);
                        		while(cteProject.getType() != SQLNodeTypeEnum.SQLPROJECT && cteProject.getType() != SQLNodeTypeEnum.SQLGROUPBY) {
                                    cteProject = cteProject.getChild(0);
                                }
                                SQLValueList vCTEList = ((SQLProject)cteProject).getOutputList();
                                IXQEQueryNode valueInCTE = vCTEList.getChild(((SQLFid)value).getVirtualColumnNo());
                                if (valueInCTE.getType() != SQLNodeTypeEnum.SQLFID && valueInCTE.getType() != SQLNodeTypeEnum.SQLSUBQUERY) {
                                	status = true;
                                    break;
                                }
                        	}
                        }
                    }
                }
            }
        }
        if (status)
        {
            traceQueryCondition(status, "SORT need to be decomposed.", trace);
        }
        else
        {
            traceQueryCondition(status, "SORT do not need to be decomposed.", trace);
        }
        return status;
    }

}
