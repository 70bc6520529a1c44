package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLAggregate;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLGroupBy;
import com.norbevia.xqe.ast.sql.SQLHaving;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.CollectionCast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Decompose a HAVING clause of a group by operator. The HAVING predicate is moved into a filter
 * above the group by, and a new query block named T_$0 is introduced between the group by and that filter.
 * Aggregates and field identifiers used in the HAVING predicate that are not yet output by the group by
 * are added to its output list, and the predicate is rewritten to refer to the columns of the new query block.
 * A project operator above the filter is added when extra columns were added to the group by output
 * or when the group by level is supported by the data source.
 * The transformation fires only if the group by level satisfies passesNodeCondition.
 */
public final class DecomposeSQLHaving extends RQETransformation
{
    private static final String TABLE_NAME= "T_$0"; 
    private static final String COLUMN_NAME_PATTERN = "C_$%d";
    
    public DecomposeSQLHaving()
    {
        mName = "Decompose a HAVING clause of a SQLGroupBy node.";
        mPassNumbers  = new int[] {13};
        mTypes  = new int[] { SQLNodeTypeEnum.SQLGROUPBY };
    }

    /**
     * Extract HAVING predicate from the SQLGroupBy node into a filter directly above SQLGroupBy.
     * Introduce a new queryblock between SQLGroupBy and the SQLFilter node created above it.
     * Define outer queryblock projections as column field identifiers of the new queryblock
     * and order output columns accordingly. 
     */
    @Override
    public void apply(
            IXQEQueryNode node,
            IPlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        SQLGroupBy groupNode = (SQLGroupBy)node;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getParent();
        IDataSource dataSource = pQueryBlock.getDataSource();
        SQLValueList vList = groupNode.getOutputList();
        SQLHaving havingClause = groupNode.getHavingClause(); 
        SQLQueryNode predicate = havingClause.getPredicate();

        //create and insert a filter on top of a groupby and extract having predicate under it.
        SQLFilter filterNode = (SQLFilter)nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
        node.insertParent(filterNode);
        predicate.move(filterNode);
        havingClause.extract();

        //create a foreign query block between the groupby and the new filter.
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setForeign(true);
        qBlock.setDataSourceList(pQueryBlock.getDataSourceList());
        qBlock.setName(TABLE_NAME);
        node.insertParent(qBlock);
        //project operator will be added when it is needed: 
        //
        //process the transformation here by building a value list for the query block
        //and add aliases to output columns. In addition, build a list of all field identifiers
        //that are used in having predicate
        //
        int nFields = vList.getNumberChildren();
        //collect the predicate's field identifiers outside aggregates and nested query blocks
        List<SQLFid> predicateFids = predicate.getFieldIdentifiers(new int[] {SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLQUERYBLOCK});
        
        //add alias to output fields
        List<SQLAlias> aliasList = vList.getAliasList();
        if (aliasList == null)
        {
        	aliasList = new ArrayList<SQLAlias>();
        	vList.setAliasList(aliasList);
        }
        for (int i = 0 ;  i < vList.getNumberChildren(); ++i)
        {
        	// Only missing or null slots get an alias; aliases already set are kept, so the outer
        	// query keeps referring to existing names.
        	if (i >= aliasList.size() || aliasList.get(i) == null)
        	{
        		String name = null;
        		IXQEQueryNode exprNode = vList.getChild(i);
        		// A bare field identifier keeps its own name as alias; any other expression at
        		// position i gets a generated name, e.g. index 3 becomes "C_$3".
        		if (exprNode.getType() == SQLNodeTypeEnum.SQLFID)
        			name = ((SQLFid) exprNode).getName();
        		else
        			name = String.format(COLUMN_NAME_PATTERN, i);
        		SQLAlias alias = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
        		alias.setName(name);
        		if (i < aliasList.size())
        			aliasList.set(i, alias);
        		else
        			aliasList.add(alias);
        	}
        }

        //fix aggregates that are used in having clause and add them to group by object as needed
        IXQEQueryNode[] aggrNodes = predicate.getDescendantsOfType(SQLNodeTypeEnum.SQLAGGREGATE, false, SQLNodeTypeEnum.SQLQUERYBLOCK);
        for (int i = 0; i  < aggrNodes.length; ++i)
        {
        	SQLAggregate aggrNode = (SQLAggregate)aggrNodes[i];
        	//find if aggrNode is added to group by object as an output column
        	SQLFid  fid = (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
            // The index is looked up before the exchange below; after the aggregate is swapped out
            // of the predicate it can still be matched against, or appended to, the group by
            // output.
            int columnNo = vList.indexOf(aggrNode);
            // The aggregate leaves the predicate and the new fid takes its place, so the filter
            // reads a column of T_$0 instead of recomputing the aggregate.
            aggrNode.exchange(fid);
            SQLAlias alias = null;
            if (columnNo < 0)
            {
                //add aggrNode to group by operator
                columnNo = vList.getNumberChildren();
                vList.addChild(aggrNode);
            }
            else
            	alias = aliasList.get(columnNo);

            // A matched output column can still lack an alias when its slot was null, so this
            // covers both the appended and the matched case.
            if (alias == null)
            {
                // add an alias to aggr node 
            	alias = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
            	alias.setName(String.format(COLUMN_NAME_PATTERN, columnNo));
            	if (columnNo < aliasList.size())
            		aliasList.set(columnNo, alias);
            	else
            		aliasList.add(alias);
            }
            //fix fid to point to the query block
            fid.setContextNo(0);
            fid.setSourceNo(0);
            fid.setColumnNo(columnNo);
            fid.setVirtualColumnNo(columnNo);
            fid.setDataType(aggrNode.getDataType());
            fid.setTableName(TABLE_NAME);
            fid.setName(alias.getName());
        }
        
        //fix field identifiers that are not aggregates and add them to group by output expressions
        //if they are not in value list
        for (SQLFid fid : predicateFids)
        {
            // Fids were collected before aggregates were replaced and exclude those inside
            // aggregates, so only plain column references of the predicate are matched here.
            int index = vList.indexOf(fid);
            if (index < 0)
            {
            	index = vList.getNumberChildren(); 
                // A copy goes into the output list because the original fid stays in the predicate
                // and is rewritten below to read from T_$0.
                vList.addChild(nodeFactory.copyNode(fid));
                SQLAlias alias = (SQLAlias)nodeFactory.createNode(SQLNodeTypeEnum.SQLALIAS);
                alias.setName(String.format(COLUMN_NAME_PATTERN, index));
                // Appended at the end, which lines up with index because every earlier output
                // already has an alias slot after the alias loop.
                aliasList.add(alias);
            }
            fid.setContextNo(0);
            fid.setSourceNo(0);
            fid.setVirtualColumnNo(index);
            fid.setColumnNo(index);
            fid.setName(vList.getAlias(index));
            fid.setTableName(TABLE_NAME);
        }
            
        //fix query block to report supported query correctly
        boolean supportedQuery = dataSource != null && groupNode.isSupported(dataSource) && predicate.isSupported(dataSource);
        pQueryBlock.setForeign(supportedQuery);
        
        //add a project operator if columns were added to the group by output or the group by level is supported
        if (nFields < vList.getNumberChildren() || supportedQuery)
        {
        	//the project operator restores the original output columns
        	SQLProject projectNode = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        	if (!supportedQuery)
        	{
        		// When not supported, a separate non-foreign block is placed over the filter so
        		// the project runs outside the data source.
        		qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        		qBlock.setForeign(false);
        		qBlock.setDataSourceList(pQueryBlock.getDataSourceList());
        		filterNode.insertParent(qBlock);
        		qBlock.insertParent(projectNode);
        	}
        	else
        	{
        		filterNode.insertParent(projectNode);        		
        	}
        	SQLValueList vList2 = (SQLValueList)nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);
            projectNode.addChild(vList2); 
        	// Only the first nFields columns, the original outputs, are projected, keeping the
        	// original column order and count.
        	for (int i = 0; i < nFields; ++i)
        	{
        		SQLFid fid= (SQLFid)nodeFactory.createNode(SQLNodeTypeEnum.SQLFID);
                fid.setContextNo(0);
                fid.setSourceNo(0);
                fid.setColumnNo(i);                
                fid.setVirtualColumnNo(i);
                fid.setDataType(((SQLQueryNode)vList.getChild(i)).getDataType());
                fid.setTableName(TABLE_NAME);
                fid.setName(vList.getAlias(i));
                vList2.addChild(fid);
        	}
        }
            
        //fix fids that are used in sort clause if any
        IXQEQueryNode parent = pQueryBlock.getParent();
        // For a supported query a parent sort refers to the group by outputs by column number, so
        // its names are redone from the aliases and the table name cleared.
        if (supportedQuery && parent.getType() == SQLNodeTypeEnum.SQLSORT)
        {
        	IXQEQueryNode sortKeyList = ((SQLSort)parent).getSortKeyList();
        	List<SQLFid> fids  = CollectionCast.downcast(sortKeyList.getDescendantsOfTypeOrdered( SQLNodeTypeEnum.SQLFID, false, SQLNodeTypeEnum.SQLQUERYBLOCK), IXQEQueryNode.class, SQLFid.class);
        	for (SQLFid fid : fids)
        	{
        		fid.setName(vList.getAlias(fid.getColumnNo()));
        		fid.setTableName(null);
        	}
        }
    }
    
    /**
     * Check if the HAVING clause of a group by operator has to be decomposed. 
     * @param node -- an instance of SQLGroupBy
     * @param planningEnv -- planning environment.
     * @returns true if the group by has a relational data source, a HAVING clause and no windowed aggregates,
     * and either it is not supported by the data source or the data source asks for converting HAVING to WHERE.
     */
    @Override
    public boolean passesNodeCondition(
            IXQEQueryNode node,
            IPlanningEnvironment planningEnv)
    {        
        XQETrace trace = planningEnv.getTrace();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = pQueryBlock.getDataSource();
        SQLQueryNode havingClause = (SQLQueryNode)((SQLGroupBy)node).getHavingClause();
        List<String> list = new LinkedList<String>();

        boolean status = dataSource != null && havingClause != null && !((SQLQueryNode)node).hasWindowedAggregates();
        // Even a supported HAVING is decomposed when the data source asks for HAVING to be
        // converted to WHERE.
        if (status)
            status = !((SQLQueryNode)node).isSupported(dataSource, list) || dataSource.getCapabilities().isSupported("performance.convertHavingToWhere");

        {
            if (status)
                traceQueryCondition(status, "Having clause of group by operator is not supported."+SQLQueryNode.getUnsupportedReason(list), trace);
            else
                traceQueryCondition(status, "Having clause of group by operator is supported.", trace);
        }
        return status;
    }

}
