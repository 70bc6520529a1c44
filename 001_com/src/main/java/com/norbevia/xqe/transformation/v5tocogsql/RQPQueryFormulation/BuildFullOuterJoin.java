package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSortList;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLCoalesce;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.dynamic.DMQuerySubject;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.NagExceptionWithNorbeviaSQL;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This transformation ensures that the RQPJoinPath of a RQP query with several fact streams has a complete
 * full outer join path.
 * 
 * Modifications
 *   a) the RQPJoinPath.joinPath list is completed with joins to all streams not already joined
 *   b) the RQPJoinPath.joinPathToJoinExpression map is completed with the join expressions for all joins added above.
 *   c) row number projections needed by the join expressions are added to the stream queries, through a wrapper
 *      query unless the stream query is a merged query
 *   d) a row stitched root query is ordered by a coalesce of the row number columns of all streams
 */

public class BuildFullOuterJoin extends RQPTransformation
{
    static class ProjectionInfo
    {
        String aliasName = null;
        String origColumnName = null;
        Set<String> dimensionNames;
        boolean isNullable = false;

        ProjectionInfo()
        {
            dimensionNames = new HashSet<String>();
        }

        @Override
        public boolean equals(Object pi)
        {
            if (!(pi instanceof ProjectionInfo))
            {
                return false;
            }
            // Equality compares the original column name and the dimension name set, so two
            // streams that project the same column reached through different dimensions do not
            // match. A null origColumnName on this side throws, but getFactStreamData always fills
            // it from the alias.
            return origColumnName.equals
                (((ProjectionInfo) pi).origColumnName)
                && ItemNormalization.namesEquals(dimensionNames, 
                    ((ProjectionInfo) pi).dimensionNames);
        }

        @Override
        public int hashCode()
        {
            // Hashes only origColumnName, which stays consistent with equals because equal objects
            // always share that name.
            return origColumnName.hashCode();
        }
    }

    static class FactInfo
    {
        String factName = null;
        String innerQueryName = null;
        //node representing SQLAlias node        
        List<IXQEQueryNode> rsumProjections = null;     
        List<ProjectionInfo> projectionItems = null;
        //map from original column names to the projection aliases
        HashMap<String,String> origColumnNameToAlias
            = new HashMap<String,String>();
        Set<String> allProjections = null;
        Set<String> sharedProjections = null;      
        int stitchedColumnNumber = 1;
        IXQEQueryNode sqlRangeVar;

        FactInfo()
        {
            projectionItems = new ArrayList<ProjectionInfo>();
            rsumProjections = new ArrayList<IXQEQueryNode>();
            allProjections = new LinkedHashSet<String>();
            sharedProjections = new LinkedHashSet<String>();
        }
    }

    /**
     * Constructor for BuildFullOuterJoin
     */
    public BuildFullOuterJoin ()
    {
        mName = "Build Full Outer Join for stitching the fact streams";
        mPassNumbers = new int [] { 27 };
        mTypes = new int[]
        {
            RQPNodeTypeEnum.RQPQUERY
        };
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    /**
     * apply function of BuildFullOuterJoin
     *
     * @param node - current node being visited
     * @param environment - planning environment
     */
    @Override
    public void apply (
        IXQEQueryNode node,
        PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        RQPFactManager rqpFactManager =
            RQPUtilities.getRQPFactManager(node);

        RQPQuery rootQuery = (RQPQuery) node;
        if (rootQuery.getRefV5Query() == null)
        {
            rootQuery = RQPQuery.getRQPQuery(node).getRootRQPQuery();
        }

        List <IMetadata> joinPath = new ArrayList<IMetadata>();
        HashMap<String, IXQEQueryNode> joinPathToJoinExpression
            = new HashMap<String, IXQEQueryNode>();

        RQPJoinPath rqpJoinPath =
            (RQPJoinPath) node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);

        if (rqpJoinPath == null)  // tables not yet joined
        {
            rqpJoinPath = 
                (RQPJoinPath) nodeFactory.createNode(RQPNodeTypeEnum.RQPJOINPATH);
            node.addChild(rqpJoinPath);
        }
        else // tables already joined, get join path
        {
            joinPath = rqpJoinPath.getJoinPath();
        }

        //names of the subqueries already referenced by the join path
        Set<String> subqueriesAlreadyJoined = getJoinedSubqueryNames(rqpJoinPath);

        FactInfo[] allFactStreamData = getAllFactStreamData(node, 
            rqpFactManager, subqueriesAlreadyJoined);

        Governors.JoinOperator multiFactJoinOperator = node.getGovernors()
            .getMultiFactJoinOperator();

        Set<String> setOfFactStreamsInJoinPath = new HashSet<String>();
            
        //generate join path for each pair of adjacent fact streams
        for( int i = 1;  i < allFactStreamData.length; i++ )
        {
            IXQEQueryNode joinExpression = 
                buildJoinPathExpressionTree(environment, 
                    multiFactJoinOperator, allFactStreamData, i);
            if(joinExpression != null)
            {
                String key = Integer.toString(i);
                FactInfo fi1 = allFactStreamData[i-1];
                FactInfo fi2 = allFactStreamData[i];
                
                DMQuerySubject qsa = new DMQuerySubject(fi1.factName);
                setOfFactStreamsInJoinPath.add(fi1.factName);
                DMQuerySubject qsb = new DMQuerySubject(fi2.factName);
                setOfFactStreamsInJoinPath.add(fi2.factName);
                    
                DMRelationship join = new DMRelationship( fi1.factName + "----" + 
                    fi2.factName, qsa, qsb, key);
                joinPath.add(join);
                joinPathToJoinExpression.put(key, joinExpression);
            }
        }

        // When no pair produced a join expression, the existing join path of the node is left
        // unchanged.
        if (joinPath.size() > 0)
        {
            rqpJoinPath.setJoinPath(joinPath);
            rqpJoinPath.setJoinPathToJoinExpression(joinPathToJoinExpression);
        }

        //at this point rsumProjections holds the row number projections
        //referred to by the join path expressions built above. Add them to
        //the stream queries.
        for (int i = 0; i < allFactStreamData.length; i++ )
        {
            if ( allFactStreamData[i].rsumProjections.size() > 0 )
            {
                // the first child of the range variable is the stream query
                RQPQuery rqpQuery =
                    (RQPQuery) allFactStreamData[i].sqlRangeVar
                        .getChild(0);

                //the rqpQuery may be merged
                if(rqpQuery.getIsMergedQuery())
                {
                   RQPProjectionList rqpProjectionList = rqpQuery.getProjectionList();
                   for (int j=0; j < allFactStreamData[i].rsumProjections.size(); j++)
                   {
                       rqpProjectionList.addChild(allFactStreamData[i].rsumProjections.get(j));
                   }
                }
                else
                {
                    createInnerFactQuery(environment, allFactStreamData[i]);
                }
            } // for projections requiring rsum aggregation wrapper.
        }

        // For row stitching, every fact must already have at least one row number projection.
        // rsumProjections.get(0) fails on an empty list.
        if (rootQuery.getPropertyValue("rowStitch") != null)
        {
            String projectionName = "stitchedColumns";
            
            // sort the root query on a projection coalescing the first row number column of every fact

            RQPSortList sqlSortKeyList = rootQuery.getOrCreateRQPSortList(environment);
            SQLSortKey sqlSortKey = (SQLSortKey) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLSORTKEY);
            sqlSortKeyList.addChild(sqlSortKey);
            sqlSortKey.setAscending(true);
            
            SQLColumn sortColumn = (SQLColumn) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLCOLUMN);
            sortColumn.setName(projectionName);
            sqlSortKey.addChild(sortColumn);

            RQPProjectionList projectionList = rootQuery.getOrCreateProjectionList(environment);                

            SQLAlias sqlAlias = (SQLAlias) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLALIAS);
            projectionList.addChild(sqlAlias);
            sqlAlias.setName(projectionName);

            SQLCoalesce sqlCoalesce = (SQLCoalesce) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLCOALESCE);
            sqlAlias.addChild(sqlCoalesce);

            SQLValueList sqlValueList = (SQLValueList) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLVALUELIST);
            sqlCoalesce.addChild(sqlValueList);

            for (int i = 0; i < allFactStreamData.length; i++)
            {
                FactInfo fact = allFactStreamData[i];
                // The first row number of each fact is used, so the root is ordered by whichever
                // stream supplies a row number first.
                SQLAlias rsumAlias = (SQLAlias) fact.rsumProjections.get(0);
                String rsumAliasName = rsumAlias.getName();
                SQLColumn column = (SQLColumn) environment.getNodeFactory()
                    .createNode(SQLNodeTypeEnum.SQLCOLUMN);
                column.setName(rsumAliasName);
                column.setTableName(fact.factName);
                sqlValueList.addChild(column);
            }
        }  // for row stitching 

        // Runs after the join path is complete, so a detail stream counts as joined if any
        // relationship names it.
        throwExceptionCrossProductOnDetailRows(allFactStreamData, setOfFactStreamsInJoinPath);
    }
    
    /**
     * Adds a nag to the execution environment for the first fact stream that is not a lowest level
     * summary query, has no group by list, has a projection without an aggregate and is not part of
     * the join path, since its detail rows would form a cross product with the other streams.
     * 
     * @param allFactStreamData
     * @param factStreamsInJoinPath
     */
    private void throwExceptionCrossProductOnDetailRows(FactInfo[] allFactStreamData, Set<String> factStreamsInJoinPath)
    {
        for (FactInfo factInfo : allFactStreamData)
        {
            IXQEQueryNode sqlRangeVar = factInfo.sqlRangeVar;
            RQPQuery rqpQuery = (RQPQuery) sqlRangeVar
                .getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);

            //lowest level summary queries are skipped
            if (rqpQuery.getLowestLevelSummaryQueryProperty() == null)
            {
                RQPGroupByList rqpGroupByList = rqpQuery.getGroupByList();
                 if (rqpGroupByList == null)
                {
                    //check whether every projection contains an aggregate
                    boolean allProjectionsHaveAggregates = true;
                    RQPProjectionList rqpProjList = rqpQuery.getProjectionList();
                    for (int i = 0; i < rqpProjList.getNumberChildren(); i++)
                    {
                        IXQEQueryNode projection = rqpProjList.getChild(i);
                        // A projection counts as aggregated when any descendant is an
                        // SQLAggregate. A stream whose projections are all aggregated returns a
                        // single row, so no cross product of detail rows can occur.
                        if (projection.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false).length <= 0)
                        {
                            allProjectionsHaveAggregates = false;
                            break;
                        }
                    }
                    if (!allProjectionsHaveAggregates)
                    {
                        // check if this fact stream is part of the join path
                        boolean factInJoinPath = false;
                        for (String factName : factStreamsInJoinPath)
                        {
                            if (factName.equals(factInfo.factName))
                            {
                                factInJoinPath = true;
                                break;
                            }
                        }

                        if (factInJoinPath == false)
                        {
                            //report the cross product as a nag
                            IMessageKey.Param1 parameter = XQEMessageKeys.PLN_MultifactCrossProductOnDetailFactStream;
                            XQEMessage xqeMessage = new XQEMessage(parameter, factInfo.factName, rqpQuery);
                            XQERuntimeException xqeRE = new XQERuntimeException(xqeMessage);
                            NagExceptionWithNorbeviaSQL exception = new NagExceptionWithNorbeviaSQL(xqeRE);
                            ExecutionEnvironment execEnv =
                                (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
                            execEnv.addNag(exception);
                            // Only one nag is added per query, for the first unjoined detail
                            // stream.
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Given the state of governors.suppressDuplicateMeasures determine whether row stitching is appropriate
     * @param rootQuery
     * @return boolean
     */
    public static boolean getRowNumberStitch( RQPQuery rootQuery)
    {

        // A query that is not auto summarised always uses row stitching. An auto summarised one
        // uses it only when the governor is missing or set to ENABLE.
        if (!rootQuery.isAutoSummaryTRUE())
        {
            return true;
        } 
        
        //then check the governor, row stitching unless it is not enabled
        if (rootQuery.getGovernors() != null 
            && rootQuery.getGovernors().getSuppressDuplicateMeasureValues()
                != Governors.SuppressDuplicateMeasureValues.ENABLE)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace xqeTrace = environment.getTrace();

        RQPQuery rqpQuery = (RQPQuery) node;
        RQPQuery parentQuery = RQPNode.getRQPQuery(node);
        // Only the root query and summary filter subqueries, merged queries and bridge tabular
        // queries are stitched.
        if ((parentQuery != null)
            && (!rqpQuery.isSubqueryForSummaryFilters())
            && (!rqpQuery.getIsMergedQuery())
            && (!rqpQuery.isBridgeTabularQuery()))
        {
            traceNodeCondition(false, 
                "This is not the root RQPQuery, nor the subquery for summaryFilters, merged or tabularBridge.",
                xqeTrace);
            return false;
        }
        // A row stitched query is accepted at once, without the checks on fact counts and the from
        // clause.
        if (rqpQuery.getPropertyValue("rowStitch") != null)
        {
            traceNodeCondition(true, "This is a row stitched query", xqeTrace);
            return true;
        }

        RQPFactManager rqpFactManager =
            RQPUtilities.getRQPFactManager(node);
        if (rqpFactManager == null)
        {
            traceNodeCondition(false, 
                "No factManager to drive the stitching process.", xqeTrace);
            return false;
        }
        // need two or more fact streams to stitch together.
        int numberOfFactStreams = rqpFactManager.getNumberOfFactStreams();
        if (numberOfFactStreams < 2)
        {
            traceNodeCondition(false, 
                "No fact streams to stitch.", xqeTrace);
            return false;
        }

        IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        if (fromClause == null)
        {
            traceNodeCondition(false, 
                "Missing from clause, nothing to stitch.", xqeTrace);
            return false;
        }
        IXQEQueryNode[] sqlRangeVars = fromClause.getChildren();
        int numberOfFactQueriesInFromClause = 0;
        int allQueries = 0;
        for (IXQEQueryNode sqlRangeVar : sqlRangeVars)
        {
            RQPQuery rangeVarRQPQuery =
                (RQPQuery)sqlRangeVar
                    .getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
            if (rangeVarRQPQuery != null)
            {
                allQueries++;
                if (rangeVarRQPQuery.isFactQuery())
                {
                    numberOfFactQueriesInFromClause++;
                }
            }
        }
        if (numberOfFactQueriesInFromClause < 2)
        {
            traceNodeCondition(false, 
                "There are less than two facts in the From Clause, nothing to stitch.", xqeTrace);
            return false;
        }
        // has it already been executed on this node
        IXQEQueryNode rqpJoinPath = node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
        if (rqpJoinPath != null)
        {
            // only the join path of a bridge tabular query may be completed further
            if (!rqpQuery.isBridgeTabularQuery())
            {
                traceNodeCondition(false, 
                    "RQPJoinPath has already been computed.", xqeTrace);
                return false;
            }
            else
            {
                Set<String> subqueriesAlreadyJoined =
                    getJoinedSubqueryNames(rqpJoinPath);
                // A bridge tabular join path is complete once it references every query in the
                // from clause. Fact and non fact queries both count toward allQueries.
                if (subqueriesAlreadyJoined.size() == allQueries)
                {
                    traceNodeCondition(false, 
                        "RQPJoinPath is complete.", xqeTrace);
                    return false;
                }
            }
        }
        traceNodeCondition(true, "Compute the FullOuterJoin.", xqeTrace);
        return true;
    }

    /**
     * Obtain FactInfo data structure describing each fact query in this query.
     * 
     * @param node query expression that caused pass to be triggered
     * @param rqpFactManager
     * @param subqueriesAlreadyJoined
     * @return fact stream data of the fact queries to join
     */
    private FactInfo[] getAllFactStreamData( IXQEQueryNode node,
            RQPFactManager rqpFactManager,
            Set<String> subqueriesAlreadyJoined )
    {
        // get the rangeVar list
        IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        List<IXQEQueryNode> factQueries = new ArrayList<IXQEQueryNode>();
        List<IXQEQueryNode> factQueriesAlreadyJoined = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] children = fromClause.getChildren();
        for (IXQEQueryNode sqlRangeVar : children)
        {
            // sqlRangeVar node
            IXQEQueryNode child =
                sqlRangeVar.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
            if (child != null)
            {
                RQPQuery rqpQuery = (RQPQuery) child;
                if (rqpQuery.isFactQuery())
                {
                    if (!subqueriesAlreadyJoined.contains(rqpQuery
                        .getName()))  // not yet joined
                    {
                        factQueries.add(rqpQuery);
                    }
                    else
                    {
                        // already part of the join path
                        factQueriesAlreadyJoined.add(rqpQuery);
                    }
                }
            }
        }
        // When some facts are already joined, one of them is appended after the unjoined ones,
        // preferably a sibling of an unjoined stream, so the new joins attach to the existing
        // path. The appended fact takes the last position and is stitched against every new
        // stream.
        if (factQueriesAlreadyJoined.size() != 0) // best guess related query.
        {
            boolean done = false;
            for (IXQEQueryNode q1 : factQueries)
            {
                RQPQuery rqpQuery1 = (RQPQuery) q1;
                for (IXQEQueryNode q2 : factQueriesAlreadyJoined)
                {
                    RQPQuery rqpQuery2 = (RQPQuery) q2;
                    if (rqpFactManager.areStreamsSiblings
                        (rqpQuery1.getName(), rqpQuery2.getName()))
                    {
                        factQueries.add(rqpQuery2);
                        done = true;
                        break;
                    }
                }
                if (done)
                {
                    break;
                }
            }

            if (!done)
            {
                factQueries.add(factQueriesAlreadyJoined.get(0));
            }
        }

        FactInfo[] allFactInfo = new FactInfo[factQueries.size()];
        int i = 0;
        for (IXQEQueryNode fq : factQueries)
        {
            // FactInfo cached as "streamData" on the range variable is used when present.
            // Otherwise it is built fresh and not stored.
            FactInfo fi = (FactInfo) fq.getParent().getPropertyValue(
                "streamData");
            if (fi == null)
            {
                fi =
                    getFactStreamData((SQLRangeVar) fq.getParent(),
                        rqpFactManager);
            }
            allFactInfo[i++] = fi;
        }

        return allFactInfo;
    }

    /**
     * Create fact stream data for the node, recording the aliases of its
     * stitchable projections in projectionItems and allProjections.
     * 
     * @param node
     * @param rqpFactManager
     * @return information about a fact stream
     */
    public static FactInfo getFactStreamData(SQLRangeVar node,
        RQPFactManager rqpFactManager)
    {
        RQPQuery query = (RQPQuery) node.getChild(0);
        String factName = query.getName();
        FactInfo fi = new FactInfo();
        fi.sqlRangeVar = node;
        fi.factName = factName;
        fi.innerQueryName = factName + "_inner";
        RQPProjectionList projectionList = (RQPProjectionList)query
            .getFirstChildByType(RQPNodeTypeEnum.RQPPROJECTIONLIST);

        List<IXQEQueryNode> allProjections = projectionList
            .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLALIAS, false);
        for (IXQEQueryNode p : allProjections)
        {
            Set<String> dimensionNames = stitchableProjection(rqpFactManager,
                query, (SQLAlias) p);
            if (dimensionNames != null)
            {
                ProjectionInfo pi = new ProjectionInfo();
                pi.dimensionNames = dimensionNames;
                pi.aliasName = ((SQLAlias) p).getName();
                String origColumnName = 
                    ((SQLAlias) p).getOrigColumnName();
                if (origColumnName != null)
                {
                    pi.origColumnName = origColumnName;
                }
                else    // no original column name, use the alias
                {
                    pi.origColumnName = pi.aliasName;
                }
                fi.projectionItems.add(pi);
                fi.allProjections.add(pi.origColumnName);
                
                // whether the projection can produce nulls
                pi.isNullable = getIsNullable(p);
                // If two projections share an original column name, the later alias wins in this
                // map while both stay in projectionItems. allProjections keeps one entry.
                fi.origColumnNameToAlias.put(pi.origColumnName, pi.aliasName);
            }
        }
        return fi;
    }

    /**
     * Find the dimensions a projection uses for stitching.
     * 
     * @param rqpFactManager
     * @param query
     * @param aliasNode
     * @return unique dimensions for stitching or null if not possible
     */
    public static Set<String> stitchableProjection(
        RQPFactManager rqpFactManager, RQPQuery query, SQLAlias aliasNode)
    {
        Set<String> dimensionNames = new HashSet<String>();   // unique qsNames
        // A projection is stitchable only if every identifier below it resolves to a dimension or
        // grouping query subject and none sits inside an aggregate. A projection with no
        // identifiers is rejected too, because its set would be empty.
        if ((!findDimensionNames(rqpFactManager, aliasNode, dimensionNames, null))
            || dimensionNames.size() == 0)
        {
            return null;
        }

        return dimensionNames;
    } 

    /**
     * Collects the query subject names of the dimensions used below rootNode.
     * Returns false as soon as an identifier is inside an aggregate function
     * or does not refer to a dimension or grouping item.
     *
     * @param rqpFactManager
     * @param rootNode descendant where we starting looking for dimensionNames
     * @param dimensionNames
     * @param bInGroup whether the identifiers are in a group by item, null if unknown
     * @return true or false 
     */
    public static boolean findDimensionNames
        (RQPFactManager rqpFactManager, IXQEQueryNode rootNode,
            Set<String> dimensionNames, Boolean bInGroup )
    {
        List<IXQEQueryNode> allDescendants  = rootNode
            .getDescendantsOfTypesOrdered(new int[]
            {
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, 
                RQPNodeTypeEnum.RQPDATAITEMREF
            }, 
                false);

        for (IXQEQueryNode descendant : allDescendants)
        {
            if (RQPUtilities.isIdentifierInAggregateFunction(descendant))
            {
                return false;
            }

            boolean success = true;
            if (descendant.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
            {
                success = addDimensionName(rqpFactManager,
                    (V5BoundModelIdentifier) descendant, dimensionNames);
            }
            else
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)descendant;
                // Once an item reference below this node is found in a grouping item, bInGroup
                // stays true for the rest of the walk, and the recursive calls pass it on. This
                // happens only when item normalization is on.
                if (bInGroup == null
                    && rqpFactManager.getItemNormalization()
                    && isIdentifierInGroupBy(dataItemRef))
                {
                    bInGroup = Boolean.TRUE;
                }

                if (dataItemRef.createdFromQS()) // created from a query subject
                {
                    success = addDimensionName(rqpFactManager, dataItemRef, dimensionNames, bInGroup);
                }
                else
                {
                    RQPDataItem dataItem =
                        dataItemRef.getNextReferencedItem();
                    // Item references that did not come from a query subject are followed to their
                    // referenced data item recursively, until the underlying query subject
                    // identifiers are reached.
                    success = findDimensionNames(rqpFactManager, dataItem, dimensionNames, bInGroup);
                }
            }
            if (!success)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Check the nodes below this node and find if any are nullable.
     * 
     * @param node
     * @return boolean
     */
    private static boolean getIsNullable(IXQEQueryNode node)
    {
        for (IXQEQueryNode child : node.getChildren())
        {
            // Data items are searched recursively, and data item references are followed to their
            // target. Any other child is judged by itself, and its own children are not examined.
            if (child.getType() == RQPNodeTypeEnum.RQPDATAITEM)
            {
                if (getIsNullable(child))
                {
                    return true;
                }
            }
            else if (child.getType() == RQPNodeTypeEnum.RQPDATAITEMREF)
            {
                RQPDataItemRef dataItemRef = (RQPDataItemRef)child;
                RQPDataItem dataItem =
                    dataItemRef.getNextReferencedItem();
                if (getIsNullable(dataItem))
                {
                    return true;
                }
            }
            else
            {
                if (currentNodeIsNullable(child))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether the current node is nullable; only simple V5 nodes can
     * be not nullable.
     * 
     * @param node
     * @return true or false
     */
    private static boolean currentNodeIsNullable(IXQEQueryNode node)
    {
        if (node.isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
        {
            return (((V5SimpleNode)node).isNullable());
        }
        // Any node that is not a simple V5 node counts as nullable, to be conservative.
        return true;
    }

    /**
     * Determine whether the fact/dim name of the dataItem should be
     * added to the set of unique dimensions used within a projection
     * 
     * @param dataItemRef
     * @param dimensionNames
     * @param bInGroup flag whether current identifier is in a group by item
     * @return true if it can be row stitched otherwise false
     */
    public static boolean addDimensionName(
        RQPFactManager rqpFactManager,
        RQPDataItemRef dataItemRef,
        Set<String> dimensionNames, 
        Boolean bInGroup)
    {
        IXQEQueryNode refQuery = findRefRQPQuery(dataItemRef);
        String qsName =
            (String) refQuery
                .getPropertyValue("QSNAME");
        // A query subject that is not a dimension is still accepted when the identifier belongs to
        // a grouping item.
        if (qsName != null
                && (rqpFactManager.isDimension(qsName)
                    // check to see the identifier is part of a groupby
                    // if so use it for stitching.
                    || isIdentifierInGroupBy(dataItemRef)  
                    || bInGroup == Boolean.TRUE))
        {
            dimensionNames.add(qsName);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Determine whether the fact/dim name of the dataItem should be
     * added to the set of unique dimensions used within a projection
     * 
     * @param v5BoundId
     * @param dimensionNames
     * @return true if it can be row stitched otherwise false
     */
    public static boolean addDimensionName(
        RQPFactManager rqpFactManager,
        V5BoundModelIdentifier v5BoundId,
        Set<String> dimensionNames)
    {
        IQuerySubject qs = v5BoundId.getQuerySubject();
        String qsName = null;
        if (qs != null)
        {
            qsName = qs.getV5UniqueName();
        }
        if (qsName != null
                && (rqpFactManager.isDimension(qsName)
                    // check to see the identifier is part of a groupby
                    // if so use it for stitching.
                    || isIdentifierInGroupBy(v5BoundId)))
        {
            dimensionNames.add(qsName);
        }
        else
        {
            return false;
        }
        return true;
    }  

    /**
     * Determine whether an identifier belongs to a grouping data item.
     * @param identifier node to check.
     * @return true or false.
     */   
    public static boolean isIdentifierInGroupBy(IXQEQueryNode identifier)
    {
        RQPDataItem dataItem = 
            (RQPDataItem)identifier.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
        
        if (dataItem.isGroupingItem())
        {
            return true;
        }

        return false; 
    }

    /**
     * Return the RQP query node which owns this dataitem.
     * It does this by comparing the query name of the reference to the names
     * of the queries in the from clause of the enclosing query.
     * 
     */
    public static RQPQuery findRefRQPQuery(RQPDataItemRef dataItemRef)
    {
        int[] types =
        {
            RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPTABULARQUERY,
            RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY
        };

        // The nearest enclosing query-like ancestor owns the from clause searched here. Returns
        // null when no range variable query has the referenced query name.
        RQPQuery rqpQuery = (RQPQuery)dataItemRef.getAncestorOfTypes(types );
        IXQEQueryNode fromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        // From the from clause for this query
        List<IXQEQueryNode> childQueries = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode[] children = fromClause.getChildren();
        for (IXQEQueryNode sqlRangeVar : children)
        {
            IXQEQueryNode child = sqlRangeVar.getFirstChildByType(RQPNodeTypeEnum.RQPQUERY);
            if (child != null)
            {
                childQueries.add(child);
            }
        }

        for (IXQEQueryNode childNode : childQueries)
        {
            RQPQuery childQuery = (RQPQuery)childNode;
            if (dataItemRef.getQueryName().equals(childQuery.getName()))
            {
                  return childQuery;
            }
        }
        return null;
    }

    private boolean isMatchingProjection(FactInfo factToStitch,
        FactInfo stitchedFact, String origColumnName)
    {
        if (stitchedFact.allProjections.contains(origColumnName))
        {
            ProjectionInfo p1 = getMatchingProjection
                (factToStitch, origColumnName);
            ProjectionInfo p2 = 
                getMatchingProjection(stitchedFact, origColumnName);
            // getMatchingProjection on the stream being stitched can return null, and then equals
            // throws. Callers only pass names taken from its allProjections.
            if (p1.equals(p2))
            {
                return true;
            }
        }
        return false;
    }

    private String getMatchingAlias(FactInfo factToStitch, String origColumnName)
    {
        return factToStitch.origColumnNameToAlias.get(origColumnName);
    }

    private String generateRowNumberProjectionForFact(
        PlanningEnvironment environment, Set<String> sharedProjections,
        FactInfo fi)
    {
        if (!sharedProjectionsInStream(sharedProjections, fi))
        {
            return null;
        }
        // A row number that already exists with the same partition columns is reused, so a stream
        // stitched against several others does not get duplicate projections.
        String aliasName = getRowNumberProjection(sharedProjections, fi);
        if (aliasName != null)
        {
            return aliasName;
        }
        
        // Aliases are numbered per fact, as sc1, sc2 and so on. A second row number with a
        // different partition in the same stream gets the next number.
        aliasName = "sc" + String.valueOf(fi.stitchedColumnNumber++);
        SQLAlias sqlAlias = (SQLAlias) environment.getNodeFactory().createNode(
            SQLNodeTypeEnum.SQLALIAS);
        sqlAlias.setName(aliasName);
        fi.rsumProjections.add(sqlAlias);

        SQLAggregate sqlAggregate = (SQLAggregate) environment.getNodeFactory()
            .createNode(SQLNodeTypeEnum.SQLAGGREGATE);
        sqlAlias.addChild(sqlAggregate);
        // SUM(1) over a window from the unbounded start up to the current row gives a running row
        // number, for example 1, 2, 3 within each partition. Integer.MIN_VALUE stands for the
        // unbounded lower bound.
        sqlAggregate.setSubType(SQLAggregate.SubType.SUM);
   
        SQLLiteral sqlLiteral = (SQLLiteral) environment.getNodeFactory().createNode(
            SQLNodeTypeEnum.SQLLITERAL);
        sqlAggregate.addChild(sqlLiteral);
        sqlLiteral.setDataType(DataTypeFactory.getSmallintType());
        sqlLiteral.setValue("1");        


        SQLWindow sqlWindow = (SQLWindow) environment.getNodeFactory()
            .createNode(SQLNodeTypeEnum.SQLWINDOW);
        sqlAggregate.addChild(sqlWindow);
        sqlWindow.setWindowFrameUnits("ROWS");
        //upper bound is the current row
        sqlWindow.setWindowFrameUpperBound(0);
        sqlWindow.setWindowFrameLowerBound(Integer.MIN_VALUE);

        SQLSortKeyList sqlSortKeyList = (SQLSortKeyList) environment
            .getNodeFactory().createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
        sqlWindow.addChild(sqlSortKeyList);

        SQLPartition sqlPartition = null;
        // By default the columns are qualified with the wrapper name "<fact>_inner", because
        // createInnerFactQuery later puts the row number under that wrapper.
        String tabName = fi.innerQueryName;
        RQPQuery rqpQuery = (RQPQuery) fi.sqlRangeVar.getChild(0);
        List<ProjectionInfo> projectionItems = fi.projectionItems;

        // shared projections go into the partition by and first into the order by;
        // for a merged query the referenced column and query names are used
        for (int i = 0; i < projectionItems.size(); i++)
        {
            ProjectionInfo pi = projectionItems.get(i);
            String projName = pi.aliasName;
            // For a merged query the partition and sort columns name the referenced item and its
            // query. Such a query gets no wrapper, so inner names would not resolve.
            if (rqpQuery.getIsMergedQuery())
            {                
              RQPDataItemRef projRef =  findProj(rqpQuery, pi.aliasName);  
              projName = getReferencedAliasName(projRef);  //dim or modelRef
              tabName = projRef.getQueryName();             
              //update the name of tab if need be.
            }    
            if (sharedProjections.contains(pi.aliasName))
            {
                if (sqlPartition == null)
                {
                    sqlPartition = (SQLPartition) environment.getNodeFactory()
                        .createNode(SQLNodeTypeEnum.SQLPARTITION);
                    sqlWindow.addChild(sqlPartition, 0);
                }
                addToPartitionByClause(environment, sqlPartition, projName, tabName);
                addToOrderByClause(environment, sqlSortKeyList, projName, tabName);
            }
        }
        // The non-shared projections follow as extra sort keys, so the numbering inside a
        // partition is deterministic.
        for (int i = 0; i < projectionItems.size(); i++)
        {
            ProjectionInfo pi = projectionItems.get(i);
            String projName = pi.aliasName;
            if (rqpQuery.getIsMergedQuery())
            {                
              RQPDataItemRef projRef =  findProj(rqpQuery, pi.aliasName);  
              projName = getReferencedAliasName(projRef);  //dim or modelRef
              tabName = projRef.getQueryName(); 
              //update the name of tab if need be.
            } 
            if (!sharedProjections.contains(pi.aliasName))
            {
                addToOrderByClause(environment, sqlSortKeyList, projName, tabName);
            }
        }
        

        // without any sort key, order by the first projection of the stream query
        if ( 0 == sqlSortKeyList.getNumberChildren() )
        {
            RQPQuery currentRqpQuery = (RQPQuery)fi.sqlRangeVar.getChild(0);
            RQPProjectionList fiProjs =
                currentRqpQuery.getProjectionList();  
            for (IXQEQueryNode childProj : fiProjs.getChildren())
            {
                 // name is alias ...
                 SQLAlias alias = (SQLAlias) childProj;
                 String projName = alias.getName();
                 if (rqpQuery.getIsMergedQuery())
                 {
                     RQPDataItemRef projRef = 
                         findProj(rqpQuery, alias.getName());  
                     projName = getReferencedAliasName(projRef);  //dim or modelRef
                     tabName = projRef.getQueryName();
                 }
                 addToOrderByClause(environment, sqlSortKeyList, projName, tabName);
                 break;
            }
        }
        return aliasName;
    }  // generateRowNumberProjectionForFact

    /**
     * Returns the alias name of the data item referenced by projRef.
     *
     * @param projRef
     * @return the alias name
     */
    public String getReferencedAliasName(RQPDataItemRef projRef)
    {
        //get DataItemRef
        RQPDataItem di = projRef.getNextReferencedItem();
        //very simply get the parent alias, for dims or modelrefs
        SQLAlias alias = (SQLAlias)di.getParent();               
        String projName =  alias.getName();
        return projName;
    }

    private RQPDataItemRef findProj(RQPQuery rqpQuery, String aliasName)
    {
        IXQEQueryNode[] projections = rqpQuery.getProjectionList().getChildren();
        for (IXQEQueryNode proj : projections)
        {
            if (((SQLAlias)proj).getName().equals(aliasName))
            {
                // Assumes each merged projection is alias, then data item, then data item
                // reference.
                return (RQPDataItemRef) proj.getChild(0).getChild(0);
            }
        }
        return null;
    }

    /**
     * Add aliasName to the partition by clause
     * 
     * @param environment
     * @param sqlPartition
     * @param aliasName
     * @param innerQueryName
     */
    private void addToPartitionByClause(PlanningEnvironment environment,
        SQLPartition sqlPartition, String aliasName, String innerQueryName)
    {
        SQLColumn column = (SQLColumn) environment.getNodeFactory()
            .createNode(SQLNodeTypeEnum.SQLCOLUMN);
        column.setName(aliasName);
        column.setTableName(innerQueryName);
        sqlPartition.addChild(column);
    }

    /**
     * Add aliasName to the order by clause
     * 
     * @param environment
     * @param sqlSortKeyList
     * @param aliasName
     * @param innerQueryName
     */
    private void addToOrderByClause(PlanningEnvironment environment,
        SQLSortKeyList sqlSortKeyList, String aliasName, String innerQueryName)
    {
        //order by innerQuery.aliasName
        SQLColumn column = (SQLColumn) environment.getNodeFactory()
            .createNode(SQLNodeTypeEnum.SQLCOLUMN);
        column.setName(aliasName);
        column.setTableName(innerQueryName);
        SQLSortKey sqlSortKey = (SQLSortKey) environment.getNodeFactory()
            .createNode(SQLNodeTypeEnum.SQLSORTKEY);
        sqlSortKey.addChild(column);
        sqlSortKey.setAscending(true);
        sqlSortKeyList.addChild(sqlSortKey);
    }    

    // does this fact already have a row sum existing for the same sharedProjections?
    private String getRowNumberProjection(Set<String> sharedProjections,
        FactInfo fi)
    {
        for (int i = 0; i < fi.rsumProjections.size(); i++)
        {
            SQLAlias sqlAlias = (SQLAlias) fi.rsumProjections.get(i);
            if (isMatchingRowNumber(sharedProjections, fi, sqlAlias))
            {
                return sqlAlias.getName();
            }
        }
        return null;
    }

    private boolean sharedProjectionsInStream(Set<String> sharedProjections,
        FactInfo fi)
    {
        // fi has to have at least as many projection items as the set of shared
        // projections
        if (sharedProjections.size() > fi.projectionItems.size())
        {
            return false;
        }
        // if any of the shared projections are not in the stream, then early
        // exit
        List<ProjectionInfo> dimensionDataItems = fi.projectionItems;
        for (String aliasName : sharedProjections)
        {
            boolean match = false;
            for (int i = 0; i < dimensionDataItems.size(); i++)
            {
                ProjectionInfo pi = dimensionDataItems.get(i);
                if (aliasName.equals(pi.aliasName))
                {
                    match = true;
                    break;
                }
            }
            if (!match)
            {
                return false;
            }
        }
        return true;
    }

    private boolean isMatchingRowNumber(Set<String> sharedDimensions,
        FactInfo fi, SQLAlias sqlAlias)
    {
        // number of partitions and sharedDimensionsMatch
        List<IXQEQueryNode> partitions = sqlAlias.getDescendantsOfTypeOrdered(
            SQLNodeTypeEnum.SQLPARTITION, false);
        // An unpartitioned row number matches only an empty shared set, and a partitioned one
        // never matches an empty set.
        if (partitions.size() == 0)
        {
            if (sharedDimensions.size() == 0)
            {
                return true;
            }
            return false;
        }
        // now check the columns
        SQLPartition sqlPartition = (SQLPartition) partitions.get(0);
        List<IXQEQueryNode> sqlColumns = 
            sqlPartition.getDescendantsOfTypeOrdered(
                SQLNodeTypeEnum.SQLCOLUMN, false);
        if (sqlColumns.size() == 0)
        {
            return false;
        }
        // ensure the columns have the same names and order of the alias
        List<String> columnNames = new ArrayList<String>();
        List<ProjectionInfo> dimensionDataItems = fi.projectionItems;
        for (int i = 0; i < dimensionDataItems.size(); i++)
        {
            ProjectionInfo pi = dimensionDataItems.get(i);
            if (sharedDimensions.contains(pi.aliasName))
            {
                columnNames.add(pi.aliasName);
            }
        }
        if (columnNames.size() != sqlColumns.size())
        {
            return false;
        }
        int innerIndex = 0;
        for( IXQEQueryNode c : sqlColumns)
        {
            SQLColumn sqlColumn = (SQLColumn) c;
            // Names are compared in order and by position. The same columns in a different order
            // count as a mismatch, and a new row number is created.
            if (!sqlColumn.getName().equals(columnNames.get(innerIndex++)))
            {
                return false;
            }
        }
        return true;
    }

    private String buildTwoPartsName(String factName1, String aliasName1)
    {
        String dot = ".";
        String openBracket = "[";
        String closeBracket = "]";
        StringBuilder expression = new StringBuilder();
        // Produces "[fact].[alias]", for example "[F1].[sc1]".
        expression.append(openBracket).append(factName1).append(closeBracket)
            .append(dot).append(openBracket).append(aliasName1)
            .append(closeBracket);
        return expression.toString();
    }

    /**
     * The function createInnerFactQuery will create a new RQPQuery node to wrap
     * the original query underneath the fact sqlRangeVar node and add the row
     * number projections of the fact to the wrapper.
     * 
     * @param environment
     * @param fi
     */
    private void createInnerFactQuery(PlanningEnvironment environment,
        FactInfo fi)
    {
        RQPQuery currentRqpQuery = (RQPQuery) fi.sqlRangeVar.getChild(0);
        //create queryWrapper and give it the row number projections
        RQPQuery rqpQuery = 
            currentRqpQuery.createQueryWrapper(environment, fi.innerQueryName);
        
        // The wrapper is added under the range variable. It is expected to take the original query
        // inside itself and to become child 0, which later code reads as the stream query.
        fi.sqlRangeVar.addChild(rqpQuery);
        RQPProjectionList rqpProjectionList = rqpQuery.getProjectionList();  
        for (int i = 0; i < fi.rsumProjections.size(); i++)
        {
            rqpProjectionList.addChild(fi.rsumProjections.get(i));
        }
    }

    private ProjectionInfo getMatchingProjection(FactInfo fi,
        String origColumnName)
    {
        List<ProjectionInfo> projectionItems = fi.projectionItems;
        for (int i = 0; i < projectionItems.size(); i++)
        {
            ProjectionInfo pi = projectionItems.get(i);
            if (pi.origColumnName.equals(origColumnName))
            {
                return pi;
            }
        }
        return null;
    }

    /**
     * Builds the join expression between the stream at streamToStitchPos and
     * the streams before it: equality of the shared dimensions, and, where
     * needed, equality of row number columns.
     *
     * @param environment
     * @param multiFactJoinOperator
     * @param allFactStreamData
     * @param streamToStitchPos
     * @return the expression tree representing "join path", or null
     */
    private IXQEQueryNode buildJoinPathExpressionTree(
        PlanningEnvironment environment,
        Governors.JoinOperator multiFactJoinOperator,
        FactInfo[] allFactStreamData, int streamToStitchPos)
    {
        // always restart the matching dimension logic
        for (int i = streamToStitchPos; i >= 0; i--)
        {
            FactInfo fi = allFactStreamData[i];
            fi.sharedProjections.clear();            
        }
        List<IXQEQueryNode> subExpression = new ArrayList<IXQEQueryNode>();
        FactInfo factToStitch = allFactStreamData[streamToStitchPos];

        Iterator<String> iter = factToStitch.allProjections.iterator();
        while (iter.hasNext())
        {
            String aliasName = iter.next();
            IXQEQueryNode singleExp = 
                buildJoinExpressionForSharedDimensionAcrossAllStreams(
                    environment, multiFactJoinOperator, allFactStreamData, 
                        streamToStitchPos, factToStitch, aliasName);
            if(singleExp != null)
            {
                subExpression.add(singleExp);
            }
        }
        
        // join subexpression list to root expression
        IXQEQueryNode rootExpression = null;
        Iterator<IXQEQueryNode> it = subExpression.iterator();
        while (it.hasNext())
        {
            rootExpression = andJoinClauses(environment, rootExpression, it.next());
        }

        RQPQuery rootQuery =
            RQPQuery
                .getRQPQuery(factToStitch.sqlRangeVar)
                    .getRootRQPQuery();

        boolean forceRowNumberStitch = getRowNumberStitch(rootQuery);

        // Row numbers are needed when some projection of the new stream has no counterpart in an
        // earlier stream, or when getRowNumberStitch forces it. Without them, rows with equal
        // shared dimensions would form a cross product.
        if ((factToStitch.sharedProjections.size() <
            factToStitch.allProjections.size())
            || forceRowNumberStitch)
        {
            SQLCoalesce sqlCoalesce = null;
            SQLValueList sqlValueList = null;
            for (int i = streamToStitchPos-1; i >= 0; i--)
            {
                FactInfo stitchedFact = allFactStreamData[i];
                if ((stitchedFact.sharedProjections.size() < 
                    stitchedFact.allProjections.size()) 
                    || forceRowNumberStitch)
                {
                    String aliasName = generateRowNumberProjectionForFact(
                        environment,
                        stitchedFact.sharedProjections,
                        stitchedFact);  

                    if (aliasName != null) 
                    {
                        if (sqlCoalesce == null)
                        {
                            sqlCoalesce = (SQLCoalesce) environment
                                .getNodeFactory().createNode
                                    (SQLNodeTypeEnum.SQLCOALESCE);
                            sqlValueList = (SQLValueList) environment.getNodeFactory()
                                .createNode(SQLNodeTypeEnum.SQLVALUELIST);
                            sqlCoalesce.addChild(sqlValueList);
                        }
                        SQLColumn column = (SQLColumn) environment.getNodeFactory()
                            .createNode(SQLNodeTypeEnum.SQLCOLUMN);
                        column.setName(aliasName);
                        column.setTableName(stitchedFact.factName);
                        sqlValueList.addChild(column);
                    }
                }
            }
            // No earlier stream produced a row number, for example because its shared projections
            // are not all in that stream, so only the dimension equalities are returned.
            if (sqlCoalesce == null)  // only simple dimension equality stitching works
            {                         
                return rootExpression; 
            }
            
            // With one earlier row number column a plain equality is enough. With several, their
            // coalesce is compared, so a row that exists in any earlier stream still lines up by
            // position.
            if (sqlCoalesce.getChild(0).getChildren().length == 1)
            {
                SQLColumn column = (SQLColumn) sqlCoalesce.getChild(0).getChild(0);
                String aliasName =
                    generateRowNumberProjectionForFact(
                        environment,
                        factToStitch.sharedProjections,
                        factToStitch
                    );
                boolean localIsDistinctFrom = false;
                // Row numbers are never null on both sides of a match, so plain equality is used
                // here rather than IS NOT DISTINCT FROM.
                IXQEQueryNode sqlComparison =
                    buildJoinExpressionForSharedDimension
                        (environment, localIsDistinctFrom,
                            buildTwoPartsName(column.getTableName(), column.getName()),
                            buildTwoPartsName(factToStitch.factName, aliasName)
                        );
                rootExpression =
                    andJoinClauses(environment, rootExpression, sqlComparison);  
            }                 
            else
            {
                String aliasName =
                    generateRowNumberProjectionForFact(
                        environment, factToStitch.sharedProjections,
                        factToStitch);
                V5BoundSQLQueryItemReference sqlQueryItemRefRight =
                    (V5BoundSQLQueryItemReference) environment
                    .getNodeFactory().createNode(
                        V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
                sqlQueryItemRefRight.setIdentifier(buildTwoPartsName(
                    factToStitch.factName, aliasName));
                SQLComparison sqlComparison =
                    (SQLComparison) environment.getNodeFactory().createNode(
                        SQLNodeTypeEnum.SQLCOMPARISON);
                sqlComparison.setSubType(SQLComparison.SubType.EQUAL);
                sqlComparison.addChild(sqlCoalesce);
                sqlComparison.addChild(sqlQueryItemRefRight);
                rootExpression =
                    andJoinClauses(environment, rootExpression, sqlComparison);
            }
        }
        return rootExpression;
    }

    private IXQEQueryNode buildJoinExpressionForSharedDimensionAcrossAllStreams(
        PlanningEnvironment environment,
        Governors.JoinOperator multiFactJoinOperator,
        FactInfo[] allFactStreamData, int streamToStitchPos,
        FactInfo factToStitch, String origColumnName)
    {
        IXQEQueryNode singleExp = null;
        String firstTableName = null;
        String firstColumnName = null;
        SQLCoalesce sqlCoalesce = null;         
        SQLValueList sqlValueList = null;

        //if quals=eq then notDistinct logic cannot be used
        boolean stitchWithNulls=true;
        // With EQUAL, IS NOT DISTINCT FROM is never generated, even for nullable columns.
        if (multiFactJoinOperator == Governors.JoinOperator.EQUAL)
        {
            stitchWithNulls=false;
        }

        // Walks the earlier streams from nearest to farthest. The first match gives a plain
        // comparison, and each later match turns it into a coalesce of all the matching columns,
        // since under a full outer join any one of them may be null.
        for (int i = streamToStitchPos-1; i >= 0; i--)
        {
            FactInfo stitchedFact = allFactStreamData[i];
            if (isMatchingProjection(factToStitch, stitchedFact, origColumnName))
            {
                // With EQUAL_ALL_NOTNULL, null-safe comparison is used only when the projection of
                // the stream being stitched can produce nulls. The last matching stream decides
                // the value.
                if (multiFactJoinOperator == Governors.JoinOperator.EQUAL_ALL_NOTNULL)
                {
                    ProjectionInfo pi = getMatchingProjection(factToStitch, origColumnName);
                    stitchWithNulls = pi.isNullable;
                }
                stitchedFact.sharedProjections.add(getMatchingAlias(stitchedFact, origColumnName));
                
                // The alias is already shared only when an earlier stream in this loop matched.
                // This is the second or a later match, so the coalesce replaces singleExp.
                if (factToStitch.sharedProjections.contains(getMatchingAlias(factToStitch, origColumnName)))
                {               
                    //create coalesce for matching dimension in the streams
                    if (sqlCoalesce == null) // add *BOTH*TO THE VALUE LIST..
                    {                         
                        sqlCoalesce = (SQLCoalesce) environment
                            .getNodeFactory().createNode
                                (SQLNodeTypeEnum.SQLCOALESCE);
                        sqlValueList = (SQLValueList) environment.getNodeFactory()
                            .createNode(SQLNodeTypeEnum.SQLVALUELIST);
                        sqlCoalesce.addChild(sqlValueList);
                        SQLColumn column = (SQLColumn) environment.getNodeFactory()
                            .createNode(SQLNodeTypeEnum.SQLCOLUMN);
                        column.setName(firstColumnName);
                        column.setTableName(firstTableName);
                        sqlValueList.addChild(column);
                    }
                    SQLColumn column = (SQLColumn) environment.getNodeFactory()
                        .createNode(SQLNodeTypeEnum.SQLCOLUMN);
                    column.setName(getMatchingAlias(stitchedFact, origColumnName));
                    column.setTableName(stitchedFact.factName);
                    sqlValueList.addChild(column);
                }
                else
                {
                    factToStitch.sharedProjections.add(getMatchingAlias(factToStitch, origColumnName));
                    singleExp = buildJoinExpressionForSharedDimension(
                        environment, stitchWithNulls, 
                            buildTwoPartsName(stitchedFact.factName, getMatchingAlias(stitchedFact, origColumnName)),
                            buildTwoPartsName(factToStitch.factName, getMatchingAlias(factToStitch, origColumnName)));
                    firstTableName = stitchedFact.factName;
                    firstColumnName = getMatchingAlias(stitchedFact, origColumnName);                
                }
            }
        }//for        
        if (sqlCoalesce != null)
        {   // coalesce([factA].[column], [factB].[column]) compared to [factToStitch].[column]
            V5BoundSQLQueryItemReference sqlQueryItemRefRight =
                (V5BoundSQLQueryItemReference) environment
                .getNodeFactory().createNode(
                    V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
            sqlQueryItemRefRight.setIdentifier(
                buildTwoPartsName(factToStitch.factName, getMatchingAlias(factToStitch, origColumnName)));

            IXQEQueryNode sqlComparisonNode = null;
            // IS NOT DISTINCT FROM lets two null dimension values stitch rows together. Plain
            // equality would leave those rows unmatched.
            if (stitchWithNulls)
            {   //IS NOT DISTINCT...
                SQLIsDistinctFrom isNotDistinctFrom = 
                    (SQLIsDistinctFrom) environment.getNodeFactory().createNode(
                        SQLNodeTypeEnum.SQLISDISTINCTFROM);
                isNotDistinctFrom.setNegated(true);
                sqlComparisonNode = isNotDistinctFrom;
            }
            else
            {
                SQLComparison sqlNode =
                    (SQLComparison) environment.getNodeFactory().createNode(
                        SQLNodeTypeEnum.SQLCOMPARISON);
                sqlNode.setSubType(SQLComparison.SubType.EQUAL);
                sqlComparisonNode = sqlNode;
            }
            sqlComparisonNode.addChild(sqlCoalesce);
            sqlComparisonNode.addChild(sqlQueryItemRefRight);            
            return sqlComparisonNode;
        }
        return singleExp;
    }

    private IXQEQueryNode buildJoinExpressionForSharedDimension(
        PlanningEnvironment environment, 
        boolean stitchWithNulls,
        String left, String right )
    {   
        IXQEQueryNode sqlComparisonNode = null;

        if (stitchWithNulls)
        {
            SQLIsDistinctFrom isNotDistinctFrom = 
                (SQLIsDistinctFrom) environment.getNodeFactory().createNode(
                    SQLNodeTypeEnum.SQLISDISTINCTFROM);
            isNotDistinctFrom.setNegated(true);
            sqlComparisonNode = isNotDistinctFrom;
        }
        else
        {
            SQLComparison sqlNode =
                (SQLComparison) environment.getNodeFactory().createNode(
                    SQLNodeTypeEnum.SQLCOMPARISON);
            sqlNode.setSubType(SQLComparison.SubType.EQUAL);
            sqlComparisonNode = sqlNode;
        }

        V5BoundSQLQueryItemReference sqlQueryItemRefLeft =
            (V5BoundSQLQueryItemReference) environment
            .getNodeFactory().createNode(
                V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
        sqlQueryItemRefLeft.setIdentifier(left);

        V5BoundSQLQueryItemReference sqlQueryItemRefRight =
            (V5BoundSQLQueryItemReference) environment
            .getNodeFactory().createNode(
                V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE);
        sqlQueryItemRefRight.setIdentifier(right);

        sqlComparisonNode.addChild(sqlQueryItemRefLeft);
        sqlComparisonNode.addChild(sqlQueryItemRefRight);

        return sqlComparisonNode;

    }

    private IXQEQueryNode andJoinClauses(PlanningEnvironment environment,
        IXQEQueryNode rootExpression, IXQEQueryNode newExpression)
    {
        // The first clause is returned unchanged. Later ones nest left deep, as AND(AND(a, b), c).
        if (rootExpression != null)
        {
            SQLLogical logicalAndNode = (SQLLogical) environment.getNodeFactory()
                .createNode(SQLNodeTypeEnum.SQLLOGICAL);
            logicalAndNode.setSubType(SQLLogical.SubType.AND);
            logicalAndNode.addChild(rootExpression);
            logicalAndNode.addChild(newExpression);
            return logicalAndNode;
        }
        return newExpression;
    }

    private Set<String> getJoinedSubqueryNames(IXQEQueryNode rqpJoinPath)
    {
        Set<String> names = new HashSet<String>();
        // Joined queries are recognised only by the query names of data item references inside the
        // join path.
        IXQEQueryNode[] dataItemRefs =
            rqpJoinPath.getDescendantsOfType(
                RQPNodeTypeEnum.RQPDATAITEMREF, false);
        for (IXQEQueryNode dataItemRef : dataItemRefs)
        {
            RQPDataItemRef di = (RQPDataItemRef) dataItemRef;
            names.add(di.getQueryName());
        }
        return names;
    }
}
