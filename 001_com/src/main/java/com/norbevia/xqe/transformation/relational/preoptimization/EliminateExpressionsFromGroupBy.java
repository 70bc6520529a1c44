package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class EliminateExpressionsFromGroupBy extends RQETransformation
{
    /**
     * The name given to every derived table this transformation creates; passesNodeCondition looks
     * for a first child block with this name to avoid applying the transformation twice to the
     * same GROUP BY.
     */
    static final String DERIVED_TABLE_NAME = "D1";
    
    /**
     * Default constructor
     */
    public EliminateExpressionsFromGroupBy()
    {
        mName = "Eliminate Expressions from Group By.";
        // Runs in pass 3, only on nodes of type 301010, which apply casts to SQLGroupBy.
        mPassNumbers = new int[] {
                3
        };
        mTypes = new int[] {
            SQLNodeTypeEnum.SQLGROUPBY
        };
    }

    // Assume node is a SQLGroupBy
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        // The enclosing query block's data sources are shared with the new derived table, so both
        // read from the same sources.
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();

        // Get the node factory
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        
        // Extract all projectable expressions from the group by list.
        SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();
        
        // get the projectable list that has only categorical expressions (no aggregates)
        List <IXQEQueryNode> groupByListExpr = groupByList.getProjectableExpressions();
        
        //Now we need to discern if any aggregates from our projectable expressions
        List<IXQEQueryNode> listOfAggrToKeepInCurrentQuery = new ArrayList<IXQEQueryNode>();
        // Child 1 of the group by is its projection. Child 0 is the input that gets wrapped in the
        // derived table below.
        SQLValueList projection = (SQLValueList)node.getChild(1);
        for (int i = 0; i < projection.getNumberChildren(); i++)
        {
            SQLQueryNode projectedNode = (SQLQueryNode)projection.getChild(i);
            // Aggregates that are not in the group by list must be computed in this query, not in
            // the derived table. They are collected first so they can act as anchors that stop
            // expression extraction.
            listOfAggrToKeepInCurrentQuery.addAll(getAggregatesToKeepInCurrentQuery(projectedNode, groupByListExpr));
        }

        
        //  get the projectable expressions in the group by list that go into the derived table. 
        List<IXQEQueryNode> derivedExpr = new ArrayList<IXQEQueryNode>();
        // The derived table gets the group-by expressions with the kept aggregates excluded, so
        // those aggregates stay above the derived table.
        derivedExpr.addAll(groupByList.getProjectableExpressionsExcludingAnchorList(listOfAggrToKeepInCurrentQuery,environment));

        // Get the projectable expressions of the projection; those that reference any of these
        // node types are added to the derived table.
        final int[] excludeTypes = new int[] {SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLNATIVESQLVALUEEXPRESSION, SQLNodeTypeEnum.SQLNATIVESQL};
        
        List <IXQEQueryNode> derivedExprFromProjections = new ArrayList<IXQEQueryNode>();
        //We also need to get the aggregates to keep in current query from the projection
        // so we can pass it as the anchor point for excluding from the derived list
        derivedExprFromProjections.addAll(projection.getProjectableExpressionsExcludingAnchorList(listOfAggrToKeepInCurrentQuery,environment));
        for (IXQEQueryNode exprNode: derivedExprFromProjections)
        {
            // Expressions with no FID, node of type 301013 or node of type 301012 under them are
            // taken only if they match a group-by expression. Otherwise they belong to a larger
            // group-by expression that is already in the derived list.
            IXQEQueryNode fids[] = exprNode.getDescendantsOfTypes(excludeTypes, true);
            if (fids.length == 0)
            {
                // Make sure that if it doesn't reference any columns, it is projectable from group by.
                // If not, it is part of an expression in the group by.
                for (IXQEQueryNode exprNodeFromGroupBy: groupByListExpr)
                {  
                    if (exprNode.isSameExpression(exprNodeFromGroupBy, false))
                    {
                        derivedExpr.add(exprNode);
                        break;
                    }
                }
            }
            else
            {
                derivedExpr.add(exprNode);
            }
        }
        
        
        // Create derived table (as a SQLQueryBlock) and add it before the SQLGroupBy with the
        // value list we derived.
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setName(DERIVED_TABLE_NAME);
        qBlock.setDataSourceList(dataSources);
        qBlock.setForeign(true);

        // The derived block is inserted between the group by and its input, and a project is then
        // placed directly over that input inside it. Both inserts must happen before any FID is
        // redirected to D1.
        node.getChild(0).insertParent(qBlock);
        SQLProject derived = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        qBlock.getChild(0).insertParent(derived);
        // Both zeros are passed to buildProjection as given; the derived projection is built from
        // derivedExpr in list order, so column i of D1 is derivedExpr[i].
        SQLValueList derivedProjection = SQLPreoptimizerUtil.buildProjection(environment, derivedExpr, 0, 0, qBlock.getDataSource());
        derived.addChild(derivedProjection);
        
        // Since we added the expressions, then the query block should be marked as foreign
        // so that any supported property that get set on these subtypes do not become 
        // screwed up during the build supported property transformation.  For the same
        // reason, we should remove any 'supported' property already set on child nodes.
        clearSupportedProperty(derivedProjection);

        // Give every column of the derived table a generated alias C0, C1, ...
        List<SQLAlias> aliasList= new ArrayList<SQLAlias>();
        // Aliases follow column position, so column 0 is named C0 and column 2 is named C2. The
        // FID rewrite below maps each column number to one of these names.
        for (int i=0; i<derivedProjection.getNumberChildren();i++)
        {
            SQLAlias aliasNode =(SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            aliasNode.setName("C"+i);
            aliasList.add(aliasNode);
        }
        derivedProjection.setAliasList(aliasList);
        
        
        //Now if outer projection had names, push it to out alias if it does not already have one.        
        List<SQLAlias> outerAliasList=projection.getAliasList();
        // A missing outer alias list is filled with one null per column, so that get(i) and set(i)
        // below stay within range.
        if (outerAliasList == null)
        {
            outerAliasList = new ArrayList<SQLAlias>(projection.getNumberChildren());
            for (int i=0;i<projection.getNumberChildren();i++)
            {
                outerAliasList.add(null);
            }
            projection.setAliasList(outerAliasList);
        }
        for (int i = 0; i<projection.getNumberChildren();i++)
        {
            IXQEQueryNode child =projection.getChild(i);
            if (child.getType()==SQLNodeTypeEnum.SQLFID)
            {
                SQLFid fid = (SQLFid)child;
                SQLAlias aliasNode = outerAliasList.get(i);
                // An alias that already exists is kept. A plain FID gets its own name as alias, so
                // the visible column name survives the rename to Cn below.
                if (aliasNode == null && fid.getName() != null)
                {
                    aliasNode = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                    aliasNode.setName(fid.getName());
                    outerAliasList.set(i, aliasNode);
                }                
            }
        }

        // Update all descendants of value list to use the derived table as the source
        List <SQLFid> fids = CollectionCast.downcast(projection.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLFid.class);
        for (SQLFid fid: fids)
        {
            fid.setName(aliasList.get(fid.getColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
        }
        
        // Group-by FIDs are redirected the same way, so grouping refers to D1's columns.
        fids = CollectionCast.downcast(groupByList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLFid.class);
        for (SQLFid fid: fids)
        {
            fid.setName(aliasList.get(fid.getColumnNo()).getName());
            fid.setTableName(DERIVED_TABLE_NAME);
        } 
        
        // set the new query block's query item list
        qBlock.setQueryItemList(SQLPreoptimizerUtil.getQueryItemList(derivedProjection));
        
    }

    // Clears the "supported" property from the given node and all of its descendants.
    private void clearSupportedProperty(IXQEQueryNode node)
    {
        // The whole subtree is cleared recursively, so no descendant keeps a stale flag.
        node.removeProperty("supported");

        for (IXQEQueryNode child: node.getChildren())
        {
            clearSupportedProperty(child);
        }
    }

    // Find the aggregates that were in the project expression and were not in groups by list and return that as a list
    private List<IXQEQueryNode>  getAggregatesToKeepInCurrentQuery(SQLQueryNode projectionNode, List<IXQEQueryNode> groupByExpressions)
    {
        List<IXQEQueryNode> listOfAggrToKeepInCurrentQuery = new ArrayList<IXQEQueryNode>();
        // A bare FID holds no aggregate, so it returns an empty list.
        if (projectionNode.getType() != SQLNodeTypeEnum.SQLFID)
        {
            // is the projectionNode expression found (anywhere) in the group by
            boolean isGroupExpression = false;
            Iterator<IXQEQueryNode> iterator = groupByExpressions.iterator();
            while (iterator.hasNext())
            {
                SQLQueryNode groupByNode = (SQLQueryNode) iterator.next();
                isGroupExpression = projectionNode.isSameExpression(groupByNode, false);
                if (isGroupExpression)
                {
                    break;
                }
            }
            // An aggregate is kept only when the whole projected expression is not itself a
            // group-by expression.
            if (!isGroupExpression)
            {
                // get the aggrs in this expression
                IXQEQueryNode[] descendantAggrList = projectionNode.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, true);           
                for (int j = 0; j < descendantAggrList.length; j++)
                {
                    boolean aggrIsInGroupBy = isAggregateFoundInGroupByList ((SQLAggregate) descendantAggrList[j], groupByExpressions); 
                    if (!aggrIsInGroupBy)
                    {
                        // Aggr is not in the group by, must be added to listOfAggrToKeepInCurrentQuery
                        listOfAggrToKeepInCurrentQuery.add(descendantAggrList[j]);
                    }
                }
            }
        }
        
        return listOfAggrToKeepInCurrentQuery;
    }
      
    private boolean isAggregateFoundInGroupByList(SQLAggregate aggr, List<IXQEQueryNode> groupByExpressions)
    {
        // does the aggr in the value list appear in the groupby list either directly or indirectly (within another sub-node)? 
        boolean aggrIsInGroupBy = false;
        Iterator<IXQEQueryNode> iterator = groupByExpressions.iterator();
        while (iterator.hasNext())
        {
            SQLQueryNode groupByExprNode = (SQLQueryNode) iterator.next(); 
            if (groupByExprNode.isSameExpression(aggr, false))
            {
                // no need to consider the rest if it is.
                aggrIsInGroupBy = true;
                break;
            }
            else
            {
                // is the aggr somewhere within the group by expressions?
               IXQEQueryNode[] ancestorList = aggr.getAncestorsOfTypeWithAnchor(groupByExprNode.getType(),SQLNodeTypeEnum.SQLGROUPBY);
               if (ancestorList != null)
               {
                   for (int k = 0; k < ancestorList.length; k++)
                   {
                       if (ancestorList[k].isSameExpression(groupByExprNode, false))
                       {
                           aggrIsInGroupBy = true;
                           break;
                       }
                   }
               }
            }
        }
        return aggrIsInGroupBy;
    }
    
    /**
     * Return True if node is a group by and contains expressions in the group
     * by list.
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();

        // Avoid applying this transformation more than once for a node
        if (node.getChild(0).getType() == SQLNodeTypeEnum.SQLQUERYBLOCK)
        {
            SQLQueryBlock childQueryBlock = (SQLQueryBlock) node.getChild(0);
            if (DERIVED_TABLE_NAME.equals(childQueryBlock.getName()))
            {
                traceQueryCondition(false, "The transformation has been applied to the node.", trace);
                return false;
            }
        }

        boolean status = false;

        SQLGroupByList groupByList = ((SQLGroupBy) node).getGroupByList();
        if (groupByList != null)
        {
            // First check if the grouping element list contains
            // aggregates. If it does fail with an internal
            // error because this is not allowed by the grammar.
            List <SQLAggregate> aggrNodes = CollectionCast.downcast(groupByList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, true), IXQEQueryNode.class, SQLAggregate.class);
            for (SQLAggregate aggrNode: aggrNodes)
            {
                // Standard aggregates are illegal in a grouping list and raise an internal error.
                // Any other aggregate forces the transformation, but the loop keeps going so that
                // a later standard aggregate still raises the error.
                if (aggrNode.isStandardAggregate())
                {
                    throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidAggregateInGroupingElementList);
                }
                else
                {
                    // At this point, we know the group by has aggregates
                    // and so we push this, but we still need to look for aggregates
                    // that are standard.
                    status = true;
                }
            }
            
            // If not already determined that there are aggregates in the group by list, then
            // we need to go onto the next step and inspect if there are expressions used.
            if (!status)
            {
                IXQEQueryNode child = null;
                boolean isExpression = false;
                // A null data source counts as lacking every capability, so any expression in the
                // group by triggers the transformation.
                boolean nodeIsSupported = dataSource != null && node.isSupported(dataSource);
                boolean supportsExpressionsInGroupBy = dataSource != null && dataSource.getCapabilities().isSupported("supports.expressionsInGroupBy");
                boolean supportsSubqueryInGroupBy = dataSource != null && dataSource.getCapabilities().isSupported("supports.subqueriesInGroupBy");
                
                for (int i = 0; i < groupByList.getNumberChildren(); i++)
                {
                    child = groupByList.getChild(i);
                    
                    // Check for a non-field identifier that is not one of the grouping node types 301056 - 301058.
                    isExpression = child.getType() != SQLNodeTypeEnum.SQLFID;
                    isExpression = isExpression && child.getType() != SQLNodeTypeEnum.SQLROLLUP;
                    isExpression = isExpression && child.getType() != SQLNodeTypeEnum.SQLCUBE;
                    isExpression = isExpression && child.getType() != SQLNodeTypeEnum.SQLGROUPINGSETS;
                    
                    // Determine if the group by expression is not supported by data source used.
                    // It is not supported if data source doesn't have capability 'supports.expressionsInGroupBy'.
                    
                    // Now push expression to mid-tier if it is not supported.
                    // It is also pushed if data source doesn't have capability 'supports.subqueriesInGroupBy' and
                    // the expression contains a node of type 301059.
                    if (isExpression)
                    {
                        // This stops at the first expression the source cannot group by: either
                        // the node is unsupported, expressions in GROUP BY are not supported, or a
                        // node of type 301059 is present and subqueries in GROUP BY are not.
                        if(!nodeIsSupported || !supportsExpressionsInGroupBy || (!supportsSubqueryInGroupBy && child.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLSUBQUERY, false)!= null))
                        {
                            status = true;    
                            break;
                        }
                    }
                }
            }
        }

        if (status)
        {
            traceQueryCondition(status, "GROUP BY specification contains expressions.", trace);
        }
        else
        {
            traceQueryCondition(status, "GROUP BY specification doesn't contain expressions.", trace);
        }

        return status;
    }
}
