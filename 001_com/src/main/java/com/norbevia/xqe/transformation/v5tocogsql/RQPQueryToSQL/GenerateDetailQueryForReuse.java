/*
 * Turns a detail query that is filtered by master-detail comparisons into a reusable subquery, so
 * that the inner query no longer holds those comparisons and an outer filter applies them to the
 * subquery's columns. The transformation runs bottom-up on SQL filter nodes. passesNodeCondition
 * first checks that the filter has at least one comparison carrying the useQueryReuse property and
 * that the local cache policy's parameter and group-by rules are met. apply then detaches those
 * comparisons, turns each into an IS NOT DISTINCT FROM test and prunes what is left of the
 * original filter. It then wraps the query under a range variable named after the RQP query plus
 * "_reusableDQ" and records the new name in the root query set's dependency map.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.MDOLogger;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.QueryReuseManager;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Rewrites a matching SQL filter so that its master-detail comparisons are applied outside a
 * reusable copy of the detail query.
 */
public class GenerateDetailQueryForReuse extends RQPTransformation
{
    
    /**
     * Registers the transformation for pass 55 on SQL filter nodes only, visited bottom-up.
     */
    public GenerateDetailQueryForReuse()
    {
        mName = "Generate Detail Query For Reuse.";
        mPassNumbers = new int[]{ 55 };

        mTypes = new int[]{ SQLNodeTypeEnum.SQLFILTER };

        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The cast relies on mTypes, which limits this transformation to SQLFILTER nodes.
        SQLFilter filter = (SQLFilter) node;
        IXQENodeFactory factory = environment.getNodeFactory();
        
        //get all masterDetailFilters
        List<IXQEQueryNode> masterDetailFilters = getMasterDetailFiltersAndDetach(filter);
        // The projection node and the RQP query name are read while the filter is still in the
        // tree, because the filter may be extracted a few steps below.
        IXQEQueryNode projectionNode = findProjectionNode(filter);
        
        RQPQuery rqpQuery = (RQPQuery) filter.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        String origSqlRangeVarName = rqpQuery.getName();
        String newSqlRangeVarName = origSqlRangeVarName + "_reusableDQ";
        
        //change EqualTo to SQLIsNotDistinctFrom
        transformEqualToSQLIsNotDistinctFrom(masterDetailFilters, factory);
        
        //see if there is any invalid node, remove it.
        extractsInvalidFilterExpressionNodes(filter);
        
        //create filter node with master detail filters
        IXQEQueryNode newFilter = createSQLFilterNodeWithMasterDetailFilters(factory, masterDetailFilters, newSqlRangeVarName, projectionNode);
        
        //turn DetailQuery into Reusable Subquery
        makeReusableSubquery(factory, projectionNode, newSqlRangeVarName, newFilter);
        
        // This runs after makeReusableSubquery because it looks up the root query set from
        // newFilter, which is only attached to the tree at that point.
        updateQueryDependencyMap(newFilter, origSqlRangeVarName, newSqlRangeVarName);
        
        // The dataset is found from newFilter, which is attached by now.
        setPropertyForNorbeviaSQLMessage(environment, newFilter);
    }

    /**
     * update queryDependencyMap, the new select query will depend on the one which it is reused. 
     * @param node
     * @param origQueryName
     * @param newQueryName
     */
    @SuppressWarnings("unchecked")
    private void updateQueryDependencyMap(IXQEQueryNode node, String origQueryName, String newQueryName)
    {
        // Copies the original query's dependency set under the new subquery name. If the original
        // name has no entry, the map is left unchanged. Both keys then refer to the same TreeSet
        // object, so a later change made through either key shows under both.
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(node);
        TreeMap<String, TreeSet<String>> queryDependencyMap = (TreeMap<String, TreeSet<String>>)rootQuerySet.getPropertyValue("queryDependencyMap");
        TreeSet<String> dependList = queryDependencyMap.get(origQueryName);
        if(dependList != null)
        {
            queryDependencyMap.put(newQueryName, dependList);
        }
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // The base transformation's checks run first, and any failure there ends the test before
        // the master-detail checks.
        if (!superPassesNodeCondition(node, environment)) return false;
        
        final XQETrace trace = environment.getTrace();

        SQLFilter filter = (SQLFilter) node;
        
        // Must have at least one master-detail filter to apply this optimization
        if (!hasAtLeastOneMasterDetailFilter(filter))
        {
         	traceQueryCondition(false, "No master-detail filters to process.", trace);
        	return false;
        }
        RQPQuery rqpQuery = (RQPQuery) filter.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        IXQEQueryNode rqpSqlNode = filter.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if(rqpSqlNode!=null)
        {
            RQPSql rqpSql = (RQPSql)rqpSqlNode;
            // A null value means reusability was never decided, and that does not block the
            // transformation. Only an explicit false rejects it.
            Object isQueryReusable = rqpSql.isQueryReusable();
            if (isQueryReusable != null && !(Boolean)isQueryReusable) 
            {
                traceQueryCondition(false, "No UDF can exist in the QRD.", trace);
                MDOLogger.logMDODisabledUDF(environment, rqpSqlNode);
                return false;
            }
        }
        
        Governors.LocalCachePolicy localCachePolicy = RQPUtilities.getLocalCachePolicyFromGovernors(environment, filter);
        // When the reuse manager allows parameterized queries, every parameter check below is
        // skipped.
        boolean allowReuseOfParameterizedQueries = QueryReuseManager.getInstance().isReuseOfParameterizedQueriesAllowed();
        // Under this policy parameters are searched in the whole RQP SQL node, while the other
        // policies search only the RQP query. When rqpSqlNode is null, the parameter check is
        // skipped.
        if (Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT == localCachePolicy)
        {
            //check if there are any parameters around
            if(!allowReuseOfParameterizedQueries && rqpSqlNode != null && hasSQLParametersExcludesMDParameters(rqpSqlNode)){
                traceQueryCondition(false, "In QUERY_REFERENCED_BY_LAYOUT mode, no parameters can exist in the QRD.", trace);
                MDOLogger.logMDODisabledParameters(environment, rqpSqlNode);
                return false;
            }
        }
        
        // Under this policy only parameters inside the RQP query count. Parameters that sit
        // directly under a master-detail comparison are ignored by
        // hasSQLParametersExcludesMDParameters.
        if (Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY == localCachePolicy)
        {
            if(!allowReuseOfParameterizedQueries && hasSQLParametersExcludesMDParameters(rqpQuery)){
                traceQueryCondition(false, "In EXPLICITLY_PER_QUERY mode, no parameters can exist in the query.", trace);
                MDOLogger.logMDODisabledParameters(environment, rqpQuery);
                return false;
            }
        }
        
        // This is the strictest policy. The query must have no dependent V5 subqueries, the filter
        // must sit under a group-by, and it must have no parameters other than master-detail ones.
        // Policies that none of the branches name pass with no further checks.
        if(Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY == localCachePolicy)
        {
            //See if the query has any dependent v5 subqueries
            if(IsQueryReusable.hasDependentV5Queries(filter)) return false;
            
            //the filter needs to be inside a group by
            IXQEQueryNode groupBy = getGroupByNode(filter);
            if( groupBy == null){
                traceQueryCondition(false, "Not groupby expression.", trace);
                MDOLogger.logMDODisabledNotGroupBy(environment, rqpQuery);
                return false;
            }
            
            //need to make sure there are no parameters in the query other than master-detail ones
            if(!allowReuseOfParameterizedQueries && hasSQLParametersExcludesMDParameters(rqpQuery)){
                traceQueryCondition(false, "In Contains parameters that is not master-detail parameters.", trace);
                MDOLogger.logMDODisabledParameters(environment, rqpQuery);
                return false;
            }
        }
        
        // The checks above each belong to a single policy value, so at most one of those branches
        // runs for a given node.
        return true;
    }
    
    /**
     * Detaches every comparison under the predicate that carries the useQueryReuse property and
     * returns them in descendant order. After this call the filter's predicate no longer holds
     * them, and they are free to be reparented under the new filter.
     */
    private List<IXQEQueryNode> getMasterDetailFiltersAndDetach(SQLFilter filter)
    {
        List<IXQEQueryNode> masterDetailFilters = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode predicate = filter.getPredicate();
        List<IXQEQueryNode> descs = predicate.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLCOMPARISON, true);
        for(IXQEQueryNode desc : descs)
        {
            if (desc.getPropertyValue("useQueryReuse")!=null)
            {
                desc.detach();
                masterDetailFilters.add(desc);
            }
        }
        return masterDetailFilters;
    }
    
    /**
     * Uses the same property test as getMasterDetailFiltersAndDetach but does not change the tree,
     * so it can be called from passesNodeCondition.
     */
    private boolean hasAtLeastOneMasterDetailFilter(SQLFilter filter)
    {
        IXQEQueryNode predicate = filter.getPredicate();
        IXQEQueryNode[] descs = predicate.getDescendantsOfType(SQLNodeTypeEnum.SQLCOMPARISON, true);
        for (IXQEQueryNode desc : descs)
        {
            if (desc.getPropertyValue("useQueryReuse") != null)
            {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns null when neither anchored search finds a group-by. passesNodeCondition treats that
     * null as a reason to reject the node.
     */
    private IXQEQueryNode getGroupByNode(IXQEQueryNode masterDetailFilter)
    {
        //look for the parent groupby, anchored at the range variable or else at RQP_SQL
        IXQEQueryNode groupBy = masterDetailFilter.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLRANGEVAR);
        if(groupBy==null)
            groupBy = masterDetailFilter.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLGROUPBY, RQPNodeTypeEnum.RQPSQL);
        return groupBy;
    }
    
    /**
     * Cleans up the original filter after its master-detail comparisons were detached. A filter
     * with one child or none has lost its predicate and is extracted. For example, if the
     * predicate was AND(md, x > 1) and md has been detached, the AND is left with one child. That
     * AND is extracted so that x > 1 stays as the predicate.
     */
    private void extractsInvalidFilterExpressionNodes(SQLFilter sqlFilter)
    {
        if(sqlFilter.getNumberChildren()<=1)
        {
            sqlFilter.extract();
            return;
        }
        else if(sqlFilter.getNumberChildren()==2)
        {
            IXQEQueryNode predicate = sqlFilter.getPredicate();
            // Only logical nodes that were left with one operand or none are extracted. Logical
            // nodes with two operands are kept as they are.
            IXQEQueryNode[] sqlLogicals = predicate.getDescendantsOfType(SQLNodeTypeEnum.SQLLOGICAL, true);
            for(IXQEQueryNode sqlLogical : sqlLogicals)
            {
                if(sqlLogical.getNumberChildren()<=1)
                {
                    sqlLogical.extract();
                }
            }
        }
        
        // This is checked again because extracting logical nodes can leave the predicate empty,
        // leaving the filter with one child.
        if(sqlFilter.getNumberChildren()<=1)
        {
            sqlFilter.extract();
        }
    }
    
    /**
     * Builds a project node holding the new filter and a value list. The range variable named
     * cursorName is made the filter's first child and is marked reusable, and the first child of
     * the projection's parent is moved under it. The return value is not used by apply. It is null
     * when no projection is found, and in that case the tree is left untouched.
     */
    private IXQEQueryNode makeReusableSubquery(IXQENodeFactory factory, IXQEQueryNode inputQuery, String cursorName, IXQEQueryNode filter)
    {
        IXQEQueryNode topNode = inputQuery.getParent(); 
        
        //check if projection exists
        IXQEQueryNode projectionNode = RQPUtilities.getProjectionNode(inputQuery);
        if(projectionNode==null) return null;
        
        IXQEQueryNode valueList = projectionNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        // Each outer projection item re-exposes the subquery's alias of the same name, so the
        // outer query returns the same column names as the detail query.
        IXQEQueryNode[] columnRefs = createColumnReferences(factory, valueList, cursorName);
        
        SQLQueryNode cValueList = (SQLQueryNode)factory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
        cValueList.addChildren(columnRefs, 0);
        
        SQLRangeVar reusableRangeVar = (SQLRangeVar) factory.createNode(SQLNodeTypeEnum.SQLRANGEVAR);
        reusableRangeVar.setName(cursorName);
        reusableRangeVar.setQueryReusable(true);
        
        // The child is detached before the new project is added, so the project takes its place
        // under topNode. The detached child is added under the range variable after that.
        IXQEQueryNode child = topNode.detachChild(0);
        SQLProject newSqlProject = (SQLProject) factory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        topNode.addChild(newSqlProject);
        // The range variable must be the filter's first child, ahead of the predicate that was
        // added when the filter was built.
        filter.addChild(reusableRangeVar, 0);
        newSqlProject.addChild(filter);
        newSqlProject.addChild(cValueList);
        reusableRangeVar.addChild(child);
        
        return reusableRangeVar;
    }
    
    /**
     * Returns one aliased column per projection item, in the same order as the value list. For an
     * alias Revenue and the cursor Q1_reusableDQ, the copy of the alias gets a column child that
     * references Revenue in Q1_reusableDQ. Every child of the value list is cast to SQLAlias, so
     * each projection item is expected to be an alias.
     */
    private IXQEQueryNode[] createColumnReferences(IXQENodeFactory factory, IXQEQueryNode valueList, String cursorName)
    {
        int numOfProjItems = valueList.getNumberChildren();
        IXQEQueryNode[] columnRefs = new IXQEQueryNode[numOfProjItems];
        
        for(int i=0;i<numOfProjItems; i++)
        {
            SQLAlias alias = (SQLAlias) valueList.getChild(i);
            SQLAlias cAlias = (SQLAlias) factory.copyNode(alias); 
            SQLColumn columnRef = RQPUtilities.createSQLColumn(factory, cursorName, alias.getName());
            cAlias.addChild(columnRef);
            columnRefs[i] = cAlias;
        }
        
        return columnRefs;
    }
    
    /**
     * find projection node which connects to the input node
     */
    private IXQEQueryNode findProjectionNode(IXQEQueryNode node)
    {
        IXQEQueryNode projectionNode = null;
        IXQEQueryNode parent = node.getParent();
        // This climbs past single-child ancestors until it reaches a node that has a value-list
        // child. It assumes such an ancestor exists. A multi-child parent without one is also
        // climbed past.
        while(projectionNode==null)
        {
            if(parent.getNumberChildren()==1) 
            {
                parent = parent.getParent();
            }
            else
            {
                List<IXQEQueryNode> children = Arrays.asList(parent.getChildren());
                for(IXQEQueryNode child: children)
                {
                    if(child.getType() == SQLNodeTypeEnum.SQLVALUELIST)
                    {
                        projectionNode = parent;
                        // The break only leaves the for loop. The while loop then stops because
                        // projectionNode is now set.
                        break;
                    }
                }
                if(projectionNode==null)
                {
                    parent = parent.getParent();
                }
            }
        }
        
        return projectionNode;
    }
    
    
    /**
     * Returns true at the first parameter that is not a direct operand of a master-detail
     * comparison. A parameter nested deeper, for example inside a function within such a
     * comparison, has a non-comparison parent and so counts as an ordinary parameter.
     */
    private boolean hasSQLParametersExcludesMDParameters(IXQEQueryNode node)
    {
        IXQEQueryNode[] descs = node.getDescendantsOfType(SQLNodeTypeEnum.SQLPARAMETER, true);
        for ( IXQEQueryNode descendant : descs)
        {
            IXQEQueryNode parent = descendant.getParent();
            if ( parent.getType() != SQLNodeTypeEnum.SQLCOMPARISON)
            {
                return true;
            }
            SQLComparison sqlComparison = ((SQLComparison)parent);
            if ( sqlComparison.getPropertyValue("useQueryReuse") != null)
            {
                continue;
            }
            else
            {
                return true;
            }
            
        }
        return false;       
    }
    
    /**
     * Replaces each comparison in the list, in place, with a negated IS DISTINCT FROM node that
     * takes over the comparison's operands. The comparison's operator is not checked. List entries
     * that are not comparisons are left as they are.
     */
    private void transformEqualToSQLIsNotDistinctFrom( List<IXQEQueryNode> masterDetailFilters, IXQENodeFactory factory)
    {
        for (int i=0; i< masterDetailFilters.size(); i++)
        {
            IXQEQueryNode filter = masterDetailFilters.get(i);
            if(filter.getType() == SQLNodeTypeEnum.SQLCOMPARISON)
            {

                SQLIsDistinctFrom sqlIsDistinctFrom = (SQLIsDistinctFrom) factory.createNode(SQLNodeTypeEnum.SQLISDISTINCTFROM);
                sqlIsDistinctFrom.setNegated(true);
                sqlIsDistinctFrom.addChildren(filter.getChildren(), 0);
                masterDetailFilters.set(i, sqlIsDistinctFrom);
            }
        }
    }
    
    /**
     * Returns null when the list is empty. apply relies on passesNodeCondition having made sure
     * there is at least one entry.
     */
    private IXQEQueryNode createSQLFilterNodeWithMasterDetailFilters(IXQENodeFactory factory,
            List<IXQEQueryNode> masterDetailFilters, String subqueryName, IXQEQueryNode projectionNode)
    {
        IXQEQueryNode sqlFilter = null;
        if (masterDetailFilters.size() > 0)
        {
            sqlFilter = (SQLFilter) factory.createNode(SQLNodeTypeEnum.SQLFILTER);
            if (masterDetailFilters.size() == 1)
            {
                IXQEQueryNode filter = masterDetailFilters.get(0);
                exchangeMasterDetailFilterWithProjectionAlias(factory, filter, projectionNode, subqueryName);
                sqlFilter.addChild(filter);
            }
            else
            {
                // More than one filter is combined into a left-deep chain of binary ANDs. With f1,
                // f2 and f3, the first two go into one AND, and the third gives AND(AND(f1, f2),
                // f3). A fourth filter would wrap that result again.
                SQLLogical logicalAND = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                logicalAND.setSubType(SQLLogical.SubType.AND);
                for (int i = 0; i < masterDetailFilters.size(); i++)
                {
                    IXQEQueryNode filter = masterDetailFilters.get(i);
                    exchangeMasterDetailFilterWithProjectionAlias(factory, filter, projectionNode, subqueryName);
                    // A SQL logical node here holds at most two operands. When it is full, it
                    // becomes the left operand of a new AND.
                    if (logicalAND.getNumberChildren() != 2)
                    {
                        logicalAND.addChild(filter);
                    }
                    else
                    {
                        SQLLogical temp = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
                        temp.setSubType(SQLLogical.SubType.AND);
                        temp.addChild(logicalAND);
                        temp.addChild(filter);
                        logicalAND = temp;
                    }
                    
                }
                
                sqlFilter.addChild(logicalAND);
            }
        }

        return sqlFilter;
    }
    
    /**
     * Look at the projection Value list and check if the first operand of the master-detail filter is the same as projItem,
     * then replace that operand with a column referencing the alias in the subquery
     */
    private void exchangeMasterDetailFilterWithProjectionAlias(IXQENodeFactory factory, IXQEQueryNode masterDetailFilter, 
            IXQEQueryNode projectionNode , String subqueryName )
    {
        // Only the first operand is rewritten, so each master-detail filter must keep its
        // detail-side expression in the first position. When several aliases match the expression,
        // the last one wins. When none matches, aliasName stays null and the new column gets a
        // null name.
        IXQEQueryNode expression = masterDetailFilter.getChild(0);
        String aliasName = null;
        IXQEQueryNode sqlValueList = projectionNode.getFirstChildByType(SQLNodeTypeEnum.SQLVALUELIST);
        for(IXQEQueryNode projItem : sqlValueList.getChildren())
        {
            if(projItem.getType() == SQLNodeTypeEnum.SQLALIAS)
            {
                if(projItem.getChild(0).isSameExpression(expression, false))
                {
                    aliasName = ((SQLAlias)projItem).getName();
                }
            }
        }
        
        SQLColumn sqlColumn = (SQLColumn)factory.createNode(SQLNodeTypeEnum.SQLCOLUMN);
        sqlColumn.setTableName(subqueryName);
        sqlColumn.setName(aliasName);
        // After the exchange, the filter compares the subquery's output column instead of the
        // inner expression. This is why the filter must be applied outside the reusable range
        // variable.
        expression.exchange(sqlColumn);
        
    }
    
    /**
     * Flag the enclosing dataset to send its SQL to the message folder when MDO diagnostics are wanted
     */
    private void setPropertyForNorbeviaSQLMessage(PlanningEnvironment environment, IXQEQueryNode node)
    {
        // The flag is set only when key-transformation severity or MDO diagnostics are on. It is
        // also skipped when no dataset is found above the node.
        if( MDOLogger.isKeyTransformationSeverity(environment) ||
                MDOLogger.isMDODiagnosticOn(environment) )
        {
            RSAPIDataset dataSet = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            if(dataSet!=null)
                dataSet.setSqlToMessageFolderToTrue();
        }
    }
    
}
