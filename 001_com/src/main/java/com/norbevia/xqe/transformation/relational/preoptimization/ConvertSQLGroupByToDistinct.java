package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLDistinct;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLGroupByList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.Collection;
import java.util.List;

/**
 * Perform convert the SQLGroupBy to SQLDistinct.
 * 
 *
 */
public final class ConvertSQLGroupByToDistinct
    extends RQETransformation {

    private static final String PERFORMANCE_CONVERT_GROUPBY_TO_DISTINCT = "performance.convertGroupByToDistinct";  
    
    /**
     * The constructor.
     */
    public ConvertSQLGroupByToDistinct() {
        mName = "Convert a SQLGroupBy node to a Distinct node.";
        mPassNumbers = new int[] {3};
        // Indexed mode visits SQLGroupBy nodes directly rather than walking the whole tree.
        mMode = QTEAbstractTransformation.Mode.INDEXED;
        mTypes = new int[] {SQLNodeTypeEnum.SQLGROUPBY};
    }
    
    /**
     * Convert SQLGroupBy node to SQLProject of SQLQueryblock.
     * 
     *<pre class="syntax">
     *
     * SQLProject                                            SQLDistinct
     *     |                                             ========================
     *     |                                                       |      
     *     |                                                 SQLQueryBlock
     *     |                                    (We may need to add a SQLQueryblock)
     *     |                                                   =======
     *     |                                                     |
     *     +--- SQLFromList                                  SQLProject
     *     |                                                     |
     *     |                                                     |         
     *     +--- SQLWhere                                    SQLFromList   
     *     |                                 ----->            | 
     *     |                                                   | 
     *     +--- SQLProject                                   SQLWhere 
     *     |                                                   |  
     *     |                                                   |  
     *     +--- SQLGroupBy -- <SQLGroupByList>                 WorkingTable
     *                                       
     *
     * </pre>
     *  
     * @param node the SQLGroupBy node.
     * @param environment the planning environment.
     */
    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        SQLGroupBy groupBy = (SQLGroupBy)node;
        SQLGroupByList groupByList = groupBy.getGroupByList();
        // The grouping list is removed before the exchange so the new SQLProject takes over only
        // the select list.
        groupByList.detach();

        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getParent();
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        SQLProject projectNode = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        //replace the SQLGroupBy node with the SQLProject node
        groupBy.exchange(projectNode, true);

        // When the parent is already a SQLDistinct, the project needs no extra block or distinct
        // node.
        if (pQueryBlock.getParent().getType() != SQLNodeTypeEnum.SQLDISTINCT) {
            /*
              We only have queryblock for project when the parent type is not the SQLDistinct.
              For example:

              SELECT DISTINCT SUM(a) FROM sheet GROUP BY a;
              SQLQueryBlock e = []
                  SQLProject e
                      SQLFroList e
                          SQLFromTable(_$tbl0) e/r !ns
                              SQLTable(_$tbl0) e
                          SQLJoinTerm e
                  SQLDistinct e
                     SQLProject e/r
                         SQLFid e(a alias Three)

              SELECT DISTINCT a FROM sheet GROUP BY a;
              SQLQueryBlock e =
                  SQLFromList e
                      SQLFromTable(_$tbl0) e/r !ns
                          SQLTable(_$tbl0) e
                      SQLJoinTerm e
                  SQLProject e
                      SQLFid e(a alias Three)
             */
            SQLDistinct distinctNode = (SQLDistinct)nodeFactory.createNode(SQLNodeTypeEnum.SQLDISTINCT);

            SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
            // The added block is foreign and shares the original data sources, so it can still be
            // pushed to the same source.
            qBlock.setForeign(true);
            qBlock.setDataSourceList(dataSources);

            projectNode.insertParent(qBlock);
            qBlock.insertParent(distinctNode);
        }
    }

    /**
     * The QueryNode condition for this rule. Summary view conditions are:
     * 
     * <ul>
     *   <li> Check if the grouping columns are a subset of the select list columns.
     *   <li> Check if the Group by projection contains only windowed aggregates, or no aggregates
     *        and the governor or the data source allows the conversion.
     *</ul>   
     *    
     * @param node The XQEQueryNode node.
     * @param environment  The planning environment
     * @return <code>true</code> the XQEQueryNode node satisfied the conditions 
     *                            and the rule will apply; otherwise <code>false</code>
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
            IPlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        boolean status = projectionNeedDistinct(node);
    
        if (status) {
            traceQueryCondition(status, "GROUP BY can be converted to Distinct.", trace);
        } else {
            traceQueryCondition(status, "GROUP BY can not be converted to Distinct.", trace);
        }
        return status;
    }

    /**
     * Check if the grouping columns are a subset of the select list columns from following:
     *  - all windowed arregate or
     *  - no aggregates and (the governor requests DISTINCT or supports 'performance.convertGroupByToDistinct')
     *  
     * @param node the SQLGroupBy node.
     * @return <code>true</code> if the grouping columns are a subset of the select list columns and 
     *                          all the aggregates are window ones or nothing and DB supports SQLDistinct
     *         otherwise <code>false</code>
     */
    private boolean projectionNeedDistinct(IXQEQueryNode node) {
        Boolean status = false;
        
        int windowedCount = 0;
        int plainCount = 0;
        
        // Compare base columns in the SQLGroupByList and the ValueList
        IXQEQueryNode valueList = node.getChild(1);
        
        // Check if the projection needs to apply Distinct
        if (((SQLGroupBy) node).getGroupByList() == null) {
            // Without a grouping list there is nothing to turn into DISTINCT.
            return false;
        }
        
        
        // Columns are matched by name only; every grouping column must appear somewhere in the
        // select list.
        List<IXQEQueryNode> fidListInGroupBy = 
                ((SQLGroupBy) node).getGroupByList().getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
        List<IXQEQueryNode> fidListInValueList = 
                valueList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, false);
        
        for (IXQEQueryNode fidInGroupBy : fidListInGroupBy) {
            Boolean found = false;
            
            for (IXQEQueryNode fidInValueList : fidListInValueList) {
                if (((SQLFid)fidInGroupBy).getName().equals(((SQLFid)fidInValueList).getName())) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                return false;
            }
        }        
        
        List<IXQEQueryNode> aggrs = 
                valueList.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        
        for (int i = 0; i < aggrs.size() && !status; i++) 
        {
            IXQEQueryNode aggr = aggrs.get(i);
            if (((SQLAggregate)aggr).isWindowedAggregate()) {
                windowedCount++;
            } else {
                plainCount++;
            }
        }
           
        // Windowed aggregates only: grouping does not change them, so DISTINCT gives the same
        // rows.
        if (windowedCount > 0 && plainCount == 0) {
            return true;
        } 
           
        // No aggregates at all: the governor setting decides first, then the source's capability
        // for this optimization.
        if (windowedCount == 0 && plainCount == 0) {
            Governors governors = node.getGovernors();
            if (governors != null) {
                Governors.GroupByOptimization optimization = governors.getGroupByOptimization();
                // getGroupByOptimization is assumed non-null here when governors exist.
                if (optimization.equals(Governors.GroupByOptimization.DISTINCT)) {
                    return true;
                }
            }
            SQLQueryBlock queryBlock = (SQLQueryBlock) node.getParent();
            IDataSource dataSource = queryBlock.getDataSource();
            if (dataSource != null && dataSource.isRelational()) {
            	if (node.isSupported(dataSource)) {
            		IDataSourceCapabilities capabilities = dataSource.getCapabilities();
                    status = capabilities.isSupported(PERFORMANCE_CONVERT_GROUPBY_TO_DISTINCT)
                            && SQLDistinct.isFeatureSupported(capabilities);                    		
            	}
            }        	
        }
        return status;
    }
}
