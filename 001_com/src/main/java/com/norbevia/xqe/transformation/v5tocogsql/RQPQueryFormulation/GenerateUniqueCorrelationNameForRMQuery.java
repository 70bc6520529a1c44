/*
 * Gives each RM query node that has no correlation name one that does not clash with its sibling
 * RM queries or with the enclosing RQP query's subqueries. passesNodeCondition passes only unnamed
 * nodes, so once named a node is skipped. apply collects the taken names, builds a unique name
 * from the node's name parts, and stores it on the node and, for most types, its range variable.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSubqueryList;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPNameGenerator;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashSet;

 /** <pre namespace="com::norbevia::xqe::transformation::v5tocogsql::RQPQueryFormulation" >
 * GenerateUniqueCorrelationNameForRMQuery
 *</pre>
 */
public class GenerateUniqueCorrelationNameForRMQuery extends RQPTransformation
{
    /**
     * @esdoc="Constructor."
     */
    public GenerateUniqueCorrelationNameForRMQuery()
    {
        mName = "Generate Unique Correlation Name for RMQuery";
        mPassNumbers = new int[] {18};
        mTypes = new int[] {RQPNodeTypeEnum.RMSQLASVIEW, RQPNodeTypeEnum.RMSQLCALCFILTER,
                            RQPNodeTypeEnum.RMMODELQUERYASVIEW, RQPNodeTypeEnum.RMQUERYOPERATION,
                            RQPNodeTypeEnum.RMQUERYSTOREDPROCEDURE};
        mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
    }

    /**
     * @esdoc="applies the transformation."
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RMQuery rmQuery = (RMQuery) node;
        // The node's parent is assumed to be an RMQueryList; the cast fails otherwise.
        RMQueryList rmqList = (RMQueryList) rmQuery.getParent();
        HashSet<String> allNames = new HashSet<String>();

        IXQEQueryNode[] rmQueries = rmqList.getChildren();
        for (int i = 0; i < rmQueries.length; i++) {
        	RMQuery query = (RMQuery) rmQueries[i];
            // Reference comparison leaves out the node being named, so its own current name is not
            // treated as taken.
            if (rmQuery != query)
            {
                String correlationName = query.getCorrelationName(); 
                // Siblings not yet given a correlation name block their name-part name instead, so
                // a later rename cannot collide with them.
                if(correlationName != null)
                    allNames.add(correlationName);
                else
                    allNames.add(query.getNameFromNameParts());
            }
        }
        // Subquery names share the namespace, so the enclosing RQPQuery ancestor must exist.
        RQPQuery rqpQuery = (RQPQuery) rmqList.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        RQPSubqueryList rqpSubList = (RQPSubqueryList) rqpQuery.getSubqueryList();
        IXQEQueryNode[] rqpSubQueries = rqpSubList.getChildren();
        for (int j = 0; j < rqpSubQueries.length; j++) {
        	RQPQuery subQuery = (RQPQuery) rqpSubQueries[j];
            allNames.add(subQuery.getName());
        }
        String rmQueryName = rmQuery.getNameFromNameParts();
        // The node's name-part name is the base, with every collected name passed as taken.
        String newName = RQPNameGenerator.makeUniqueName(rmQueryName, allNames, 0);
        rmQuery.setCorrelationName(newName);
        // except for node type 801029, the range variable in the ast gets the correlationName as well
        if(rmQuery.getType() != RQPNodeTypeEnum.RMMODELQUERYASVIEW)
        {
        	 SQLRangeVar rangeVar = (SQLRangeVar) rmQuery.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
             // The range variable must already exist here.
             rangeVar.setName(newName);
        }
    }

    /**
     * @esdoc="the node condition."
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        RMQuery rmQuery = (RMQuery) node;
        // Already-named nodes are skipped, which stops a later visit from renaming them.
        if (rmQuery.getCorrelationName() != null) {
            return false;
        }
        return true;
    }
}
