package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFilter;
import com.norbevia.xqe.ast.sql.SQLIsDistinctFrom;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.util.BitMask;
import com.norbevia.xqe.transformation.relational.optimization.util.FactorAnalyzer;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Decompose a join operator that cannot be processed as a whole by one data source. The join predicate
 * is moved into a filter above the join and converted to CNF form, giving a list of factors. Eligible operands
 * of the join are wrapped into foreign query blocks that take over the single-source factors they support
 * and project the expressions used above the join. The enclosing query block is flagged as non-foreign.
 */
public final class DecomposeSQLJoin extends RQETransformation
{
    public DecomposeSQLJoin()
    {
        mName = "Decompose a SQLJoin node.";
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
        mPassNumbers  = new int[] {19};
        mTypes  = new int[] { SQLNodeTypeEnum.SQLJOIN };
    }
    
    /**
     * Move the join predicate into a filter on top of the join and decompose it into factors.
     * Build a query block over each operand of the join that is eligible, and fix the virtual column
     * numbers of field identifiers above the join. The enclosing query block becomes a non-foreign join block.
     */
    @Override
    public void apply(
            IXQEQueryNode node,
            IPlanningEnvironment planningEnv)
    {
        IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        SQLJoin jNode = (SQLJoin)node;
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLFilter fNode = null;
        fNode = (SQLFilter)nodeFactory.createNode(SQLNodeTypeEnum.SQLFILTER);
        jNode.insertParent(fNode);
        jNode.getPredicate().move(fNode);
        // The predicate is split into factor filters; each one gets an incidence mask of the join
        // sources it references.
        List<SQLFilter> factorList = SQLPreoptimizerUtil.convertCnf(planningEnv, pQueryBlock, node, fNode);
        
        for (SQLFilter factor : factorList)
        {
            //set incidence bit mask 
            FactorAnalyzer.analyze(factor, SQLNodeTypeEnum.SQLJOIN);
        }
        
        //collect the filters directly above the join, outermost first
        factorList = new ArrayList<SQLFilter>();
        // Filters are collected innermost first and each is put at the front, so the list ends up
        // outermost first.
        for (IXQEQueryNode parent = node.getParent() ; parent.getType() == SQLNodeTypeEnum.SQLFILTER; parent = parent.getParent())
        {
            factorList.add(0, (SQLFilter)parent);
        }
        // Running totals of operand column counts; nColumns[0] is the offset of the right child's
        // columns, e.g. 5 left and 3 right give 5 and 8.
        int [] nColumns = new int[2]; 
        
        // in case of FOJ, query block should also be created for the operands
        boolean isConvertible = isConvertibleFOJ(node);
        
        for (int i = 0; i < 2; i++ )
        {
            SQLQueryNode child = (SQLQueryNode)node.getChild(i);
            //wrap eligible operands into a derived table
            if ((child.getType() == SQLNodeTypeEnum.SQLRELATION && child.isSupported(null)) ||
                (child.getType() == SQLNodeTypeEnum.SQLJOIN)	||
                (child.getType() == SQLNodeTypeEnum.SQLQUERYBLOCK && child.isSupported(child.getDataSource())) || isConvertible
              )
            { 
                // Wrapping can remove factors from factorList, so later operands and the final
                // factor list see only what remains.
                child = buildDerivedTable(planningEnv, jNode, child, pQueryBlock, factorList, i);
                if (isConvertible)
                {
                    ((SQLQueryBlock)child).setForeign(child.isSupported(child.getDataSource()));
                }
            }
            nColumns[i] = child.getNumberColumns();
            if (i > 0)
            {
                nColumns[i] += nColumns[i-1];
            }
        }
        // fix fids from the output value list and regular filter fids above current join
        List<SQLFid> fidList = CollectionCast.downcast(pQueryBlock.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLFID, node), IXQEQueryNode.class, SQLFid.class);
        for(SQLFid fid: fidList)
        {
            int sourceNo = fid.getSourceNo();
            // Right-child fids are shifted by the left child's column count so virtual numbers
            // address the combined join row.
            if (sourceNo == 1) // this is right child
                fid.setVirtualColumnNo(nColumns[sourceNo-1]+fid.getColumnNo());
        }
        // fids above the current join are fixed before analyzing the multi-source factors
        if (isConvertible)
        {   // analyze multi-source-no join predicates above
            for (SQLFilter factor : factorList)
            {
                if (factor.incidence().cardinality() > 1)
                    FactorAnalyzer.analyze(factor, factor.getSubType());
            }
            
        }

        // The enclosing block becomes a join block, which makes passesNodeCondition reject further
        // joins in it.
        pQueryBlock.setForeign(false);
        pQueryBlock.setBlockType(SQLNodeTypeEnum.SQLJOIN);
        pQueryBlock.setFactorList(factorList);
        pQueryBlock.setMap(node.getChildren());
    }

    /**
     * Determine if a given join node is of type FULL_OUTER and the filters directly above it
     * contain at least one multi-source predicate that is not an equi-join, all such predicates
     * being convertible.
     * @param node -- join node.
     * @returns true if the full outer join is convertible.
     */
    private boolean isConvertibleFOJ(IXQEQueryNode node)
    {
        boolean status = false;
        SQLJoin join = (SQLJoin)node;
        status = join.getJoinType() == SQLJoin.SubType.FULL_OUTER;
        if (status)
        {
            status = false;
            for (IXQEQueryNode temp = (SQLJoin)node; 
                    temp.getParent().getType() == SQLNodeTypeEnum.SQLFILTER; )
            {
                temp = temp.getParent();
                SQLFilter filter = (SQLFilter)temp;
                // Single-source filters are skipped; an equi-join neither qualifies nor
                // disqualifies, and one non-convertible multi-source predicate makes the whole
                // result false.
                if (filter.incidence().cardinality() > 1)
                {
                    if(filter.getFactorType() == FactorAnalyzer.FactorType.EQUIJOIN)
                    {
                        continue;
                    }
                    else if (isConvertiblePredicate(filter.getPredicate()))
                    {
                        status = true;
                        continue;
                    }
                    else
                    {
                        status = false;
                        break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Check if a predicate can be converted: a comparison has to be an equality and an IS DISTINCT FROM
     * has to be negated, and each of the first two operands may reference at most one source.
     * @param predicate -- SQL predicate.
     * @returns true if the predicate satisfies these conditions.
     */
    private boolean isConvertiblePredicate(SQLExpression predicate)
    {
        int pType = predicate.getType();
        switch(pType)
        {
            case SQLNodeTypeEnum.SQLCOMPARISON:
            {
                SQLComparison comparison = (SQLComparison)predicate;
                if (comparison.getSubType() != SQLComparison.SubType.EQUAL )
                    return false;
            }
            // An equality comparison falls through to the operand check below; any other predicate
            // type goes straight there too.
            break;
            case SQLNodeTypeEnum.SQLISDISTINCTFROM:
            {
                SQLIsDistinctFrom comparison = (SQLIsDistinctFrom)predicate;
                if (!comparison.isNegated())
                {
                    return false;
                }
            }
        }
        for (int i = 0; i < 2; i++)
        {
            SQLQueryNode expression = (SQLQueryNode)predicate.getChild(i);
            BitMask b = expression.incidence();
            // An operand referencing both sources cannot be split to one side.
            if (b.cardinality() > 1)
                return false;
        }
        return true;
    }
    
    /**
     * Check if join operator has to be decomposed. The join has to have a predicate, must not sit directly
     * under another join or a node of type 301014, its query block must not already be a join block, and it
     * has to lack a relational data source, span multiple data sources or be unsupported by its data source.
     * @param node -- an instance of SQLJoin.
     * @param planningEnv -- planning environment.
     * @returns true if join needs to be decomposed.
     */
    @Override
    public boolean passesNodeCondition(
        IXQEQueryNode node,
        IPlanningEnvironment planningEnv)
    {        
        XQETrace trace = planningEnv.getTrace();
        SQLQueryBlock pQueryBlock = (SQLQueryBlock)node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IXQEQueryNode parent = node.getParent();
        Collection<IDataSource> dataSources = pQueryBlock.getDataSourceList();
        IDataSource dataSource = pQueryBlock.getDataSource();
        List<String> list = new LinkedList<String>();

        boolean status = parent.getType() != SQLNodeTypeEnum.SQLPRODUCT &&
                parent.getType() != SQLNodeTypeEnum.SQLJOIN &&
                pQueryBlock.getBlockType() != SQLNodeTypeEnum.SQLJOIN &&
                (dataSource == null || dataSources.size() > 1 || !((SQLQueryNode)node).isSupported(dataSource, list)) &&
                ((SQLJoin)node).getPredicate() != null;
        {
            if (status)
            {
                if (list.size() == 0)
                {
                    if (dataSources.size() > 1)
                        list.add("The join spans multiple databases.");
                    else                    	
                        if(dataSource == null)
                        	list.add("The join has non-relational argument.");
                }
                traceQueryCondition(status, "Join node has to be decomposed. "+SQLQueryNode.getUnsupportedReason(list), trace);
            }
            else
                traceQueryCondition(status, "Join node doesn't have to be decomposed.", trace);
        }
        return status;
    }
    /**
     * Build a query block to encapsulate a child operator of a join. Factors over this child only that are
     * supported and allowed by the join type are pushed into the query block. In addition,
     * project the fields that are used further up in the statement. Set query block to foreign and 
     * return it back to caller.
     * @param planningEnv -- planning environment.
     * @param jNode -- SQL join node that needs to be decomposed.
     * @param child -- a child of SQL join node that needs to be wrapped into query block.
     * @param pQueryBlock -- query block above jNode.
     * @param factorList -- a master list of factors (from all levels).
     * @param sourceNo -- source number of a child of SQL join that is being processed.
     * @return SQLQueryBlock -- query block that encapsulates query node.
     */
    private SQLQueryBlock buildDerivedTable(
    	IPlanningEnvironment planningEnv, 
    	SQLJoin jNode, 
    	SQLQueryNode child, 
    	SQLQueryBlock pQueryBlock, 
    	List<SQLFilter> factorList, 
    	int sourceNo
    )
    {
    	IXQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        ArrayList<IDataSource> dsList = new ArrayList<IDataSource>();
        child.getDataSourceList(planningEnv.getExecutionEnvironment().getDataSources(), dsList);
        // The first data source found for the child decides which factor predicates may be pushed
        // down.
        IDataSource dataSource = dsList.get(0);
        SQLQueryBlock qBlock = (SQLQueryBlock)nodeFactory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);
        qBlock.setDataSourceList(dsList); 
        qBlock.setForeign(true);
        child.insertParent(qBlock);
        SQLJoin.SubType jType = jNode.getJoinType();
        for (Iterator<SQLFilter> fIterator = factorList.iterator(); fIterator.hasNext();)
        {
            SQLFilter factor = fIterator.next();
            BitSet mask = factor.getIncidence();
            // Only factors referencing this operand alone are candidates.
            if (mask.cardinality() == 1 && mask.get(sourceNo))
            {
                boolean eligible = factor.getSubType() == SQLNodeTypeEnum.SQLJOIN;
                //project factor predicate into query block as it references fids coming from child
                SQLQueryNode predicate = factor.getPredicate();
                // Outer joins restrict pushdown: on the preserved side only factors of subtype
                // 301011 may move in, on the null-supplying side only others; nothing moves under
                // a full outer join.
                if (predicate.isSupported(dataSource) &&
                        ((jType != SQLJoin.SubType.LEFT_OUTER) || (sourceNo != 0 || !eligible) && (sourceNo != 1 || eligible)) &&
                        ((jType != SQLJoin.SubType.RIGHT_OUTER) || (sourceNo != 1 || !eligible) && (sourceNo != 0 || eligible)) &&
                        (jType != SQLJoin.SubType.FULL_OUTER)
                        )
                {
                    // The predicate is detached, the factor is taken out of the tree and
                    // re-inserted over the operand, then the predicate is attached again.
                    predicate.detach();
                    qBlock.getChild(0).insertParent(factor.extract());
                    factor.addChild(predicate);
                    // Inside a wrapped join, fids must be remapped to that join's query item list.
                    if (child.getType() == SQLNodeTypeEnum.SQLJOIN)
                        SQLPreoptimizerUtil.fixFieldIdentifiers(predicate.getFieldIdentifiers(), child.getQueryItemList());
                    FactorAnalyzer.analyze(factor);
                    // A pushed factor is removed so the join block does not evaluate it again.
                    fIterator.remove();
                }
            }
        }
        // project the expressions over this source that are used above the join;
        // aggregates are excluded, and for the null-supplying side of an outer join
        // null consumers are excluded too when they are processed after the join
        BitMask mask = new BitMask();
        mask.set(sourceNo);
        // Aggregates are excluded because they have to be evaluated above the join.
        List<IXQEQueryNode> excludeList = pQueryBlock.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLAGGREGATE, false);
        if (processNullConsumersAfterJoin(planningEnv, pQueryBlock.getGovernors()))
        {
            // On the null-supplying side, null consumers are left above the join so they see the
            // nulls the outer join produces.
            if ((jType == SQLJoin.SubType.LEFT_OUTER && sourceNo == 1) || (jType == SQLJoin.SubType.RIGHT_OUTER && sourceNo == 0) || (jType == SQLJoin.SubType.FULL_OUTER))
            {
                excludeList.addAll(pQueryBlock.getDescendantsOfTypesOrdered(new int[] { SQLNodeTypeEnum.SQLCOALESCE, SQLNodeTypeEnum.SQLISNULL}, false));
            }
        }
        List<IXQEQueryNode> eNodeList = pQueryBlock.getProjectableExpressions(dataSource, jType, sourceNo, excludeList, qBlock.getParent(), mask);
        SQLValueList vList = SQLPreoptimizerUtil.buildProjection(planningEnv, eNodeList, null, sourceNo, 0, dataSource, pQueryBlock.getXidList());
        List<SQLFid> fids = vList.getFieldIdentifiers();
        for (IXQEQueryNode queryNode : fids)
        {
            SQLFid fid = (SQLFid)queryNode;
            // Inside the new block the virtual number equals the column number, since it has a
            // single source.
            fid.setVirtualColumnNo(fid.getColumnNo());
        }
        SQLProject pNode = (SQLProject)nodeFactory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        qBlock.getChild(0).insertParent(pNode);
        // The column count of the block is what apply uses for the right-child offset.
        qBlock.setNumberColumns(vList.getNumberChildren());
        // project only used fields
        pNode.addChild(vList);
        if (child.getType() == SQLNodeTypeEnum.SQLJOIN)
            SQLPreoptimizerUtil.fixFieldIdentifiers(vList.getFieldIdentifiers(), child.getQueryItemList());
        return qBlock;
    }
    
    /**
     * Return true if null consumers are to be processed after join; the governors decide if they
     * set it, otherwise the configuration does (enabled by default).
     */
    private boolean processNullConsumersAfterJoin(IPlanningEnvironment planningEnv, Governors pGovernors)
    {
        // A governor value takes precedence; the configuration setting is read only when none is
        // given, and it defaults to true.
        if (pGovernors != null && pGovernors.getProcessNullConsumersAfterJoin() != null)
            return pGovernors.getProcessNullConsumersAfterJoin().booleanValue();
        return planningEnv.getMultiRequestContext().fetchBooleanConfiguration("queryPlanning.processNullConsumersAfterJoin[@enabled]", true);
    }
}
