package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.ast.v5Exp.V5BoundSQLQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This transformation is used to transfer SQLQueryBlock of an embedded V5SQLQuery to the
 * fromClause of the given RQPQuery.
 */
public class TransferV5SQLQueryToFromClause extends RQPTransformation {
    
    /**
     * Marks the copied SQL query block in the from clause as the root node of the V5 SQL for which
     * typed SQL is available.
     */
    public final static String PROP_BOOL_TYPEDINSQL_ROOTNODE = "typedInSQLRootNode"; //$NON-NLS-1$

    /**
     * Creates an instance of <code>TransferV5SQLQueryToFromClause</code>
     */
    public TransferV5SQLQueryToFromClause() {
        super();

        mName = "TransferV5SQLQueryToFromClause"; //$NON-NLS-1$
        mPassNumbers = new int[] { 22 };
        // Unlike the other transfers, this one sets no mode or iteration limit and so runs with
        // the defaults of RQPTransformation.
        mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY,
                RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPTABULARQUERY };
    }

    /**
     * Moves the embedded SQL query nodes into the fromClause node of given RQPQuery.
     * 
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#apply(IXQEQueryNode, PlanningEnvironment)
     */
    public void apply(IXQEQueryNode rqpQuery, PlanningEnvironment pe) {
        IXQENodeFactory nf = pe.getNodeFactory();
        List<IXQEQueryNode> dataSources = new ArrayList<IXQEQueryNode>();
        getDataSourcesFromRQPQuery((RQPQuery) rqpQuery, dataSources);
        
        // now add in all the V5SqlQueries
        IXQEQueryNode rqpFromClause = RQPUtilities.getFromClauseNode(rqpQuery, nf);

        Iterator<IXQEQueryNode> it = dataSources.iterator();
        while (it.hasNext()) {
            V5SqlQuery v5SqlQuery = (V5SqlQuery) it.next();
            addSqlQueryBlockForV5SqlQuery(rqpFromClause, v5SqlQuery, nf);
        }  
    }
    
    /**
     * Adds SQLQueryBlock of <code>v5SqlQuery</code> as a child of <code>fromClause</code>.
     * 
     * @param fromClause  The fromClause node of parent RQPQuery.
     * @param v5SqlQuery  The parent <code>V5SqlQuery</code> of <code>SQLQueryBlock</code> to be added.
     * @param nodeFactory Node factory to be used.
     */
    private void addSqlQueryBlockForV5SqlQuery(IXQEQueryNode fromClause, V5SqlQuery v5SqlQuery, IXQENodeFactory nodeFactory) {
        IXQEQueryNode sqlQueryBlock = v5SqlQuery.getFirstChildByType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        if(sqlQueryBlock != null) {
            // The SQL query block is deep-copied, so the embedded V5SqlQuery keeps its own block
            // and several RQPQueries can each take a copy.
            IXQEQueryNode sqlQueryBlockCopy = nodeFactory.deepCopyNode(sqlQueryBlock);
            fromClause.addChild(sqlQueryBlockCopy);
            // Indicate that this is the root node of the V5sql for which typedSql is available.
            sqlQueryBlockCopy.setPropertyValue(PROP_BOOL_TYPEDINSQL_ROOTNODE, true);
        }
    }
    
    /** 
     * Populates the list of dataSources with the embedded V5SqlQueries that rqpQuery refers to. 
     */
    private void getDataSourcesFromRQPQuery(RQPQuery rqpQuery, List<IXQEQueryNode> dataSources) {
        // Embedded SQL queries are looked up on the V5 query of the root RQPQuery, so nested
        // queries see the same candidate set.
        RQPQuery rQueryParent = rqpQuery.getRootRQPQuery();
        V5Query v5Query = rQueryParent.getRefV5Query();
        List<IXQEQueryNode> nodeList = v5Query.getDescendantsOfTypeOrdered(V5NodeTypeEnum.SQLQUERY, false);
        if(nodeList.isEmpty()) {
            // If empty, there is no embedded V5SQLQueries. So return.
            return;
        }
                
        // The dataSources list is shared across all three child types, and the contains check
        // keeps each V5SqlQuery in it at most once.
        getDataSourcesFromChildOfType(rqpQuery, nodeList, RQPNodeTypeEnum.RQPPROJECTIONLIST, dataSources);
        getDataSourcesFromChildOfType(rqpQuery, nodeList, RQPNodeTypeEnum.RQPDETAILFILTERLIST, dataSources);
        getDataSourcesFromChildOfType(rqpQuery, nodeList, RQPNodeTypeEnum.RQPSUMMARYFILTERLIST, dataSources);
    }
    
    /** 
     * Populates the list of dataSources with those of the specified type of children  
     */
    private void getDataSourcesFromChildOfType(RQPQuery rqpQuery, List<IXQEQueryNode> nodeList,
            int childtype, List<IXQEQueryNode> dataSources) {
     // add in all the dataItemRefs from all the groupbys, etc
        IXQEQueryNode childNode = rqpQuery.getFirstChildByType(childtype);        
        if (childNode == null) {
            return; //Returning if child isn't present
        }
        List<IXQEQueryNode> dataItemRefs = childNode.getDescendantsOfTypeOrdered(
                V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE, true);
        Iterator<IXQEQueryNode> it = nodeList.iterator();
        while (it.hasNext()) {
            V5SqlQuery v5SqlQuery = (V5SqlQuery) it.next();
            Iterator<IXQEQueryNode> dataItemRefIt = dataItemRefs.iterator();
             while (dataItemRefIt.hasNext()) {
                V5BoundSQLQueryItemReference sqlQueryItemRef = (V5BoundSQLQueryItemReference) dataItemRefIt
                            .next();
                String[] names = sqlQueryItemRef.getNameParts();
                // The first name part is matched against the V5SqlQuery name. For example, a
                // reference named "Q1", "col" matches the query named "Q1".
                String v5SQlQueryName = names[0];
                if(v5SQlQueryName.equals(v5SqlQuery.getName()) && !dataSources.contains(v5SqlQuery)) {
                    dataSources.add(v5SqlQuery);
                    // Only one matching ref per V5SqlQuery is needed, so the inner loop stops
                    // after the first match.
                    break;
                }
            }
        }
    }
    

    /**
     * We, wants to transfer embedded SQL query nodes into the fromClause node of given RQPQuery,
     * iff it refer to embedded SQL query node(s)
     * 
     * @see com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment)
     */
    public boolean passesNodeCondition(IXQEQueryNode n, PlanningEnvironment pe) {
        if (!super.passesNodeCondition(n, pe)) {
            return false;
        }
        XQETrace trace = pe.getTrace();
        List<IXQEQueryNode> dataSources = new ArrayList<IXQEQueryNode>();
        // The full data-source search runs here and again in apply, so both must apply the same
        // rules to stay consistent.
        getDataSourcesFromRQPQuery((RQPQuery) n, dataSources);
        
        if (dataSources.isEmpty()) {
            traceNodeCondition(false, "This RQPQuery does not refer directly to V5Sql queries.", //$NON-NLS-1$
                               trace);
            return false;
        }
        traceNodeCondition(true, "This RQPQuery refers to V5Sql queries.", //$NON-NLS-1$
                           trace);
        return true;
    }
}
