package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.Iterator;
import java.util.List;

 /** <pre namespace="com::norbevia::xqe::transformation::v5tocogsql::RQPQueryFormulation" >
 * GenerateOuterASTForDBQS
 *</pre>
 *describe="GenerateOuterASTForDBQS - This generates an outer SQL tree for the DB query subject with a select-list. If there is an embeded filter, the inner range variable is placed under an embedded filter node. If determinants are defined or there is a many-to-many join, a group by on the relevant query items is added and the sqlProject node is extracted."
 */
public class GenerateOuterASTForDBQS extends RQPTransformation
{
    /**
     * @esdoc="Constructor."
     */
    public GenerateOuterASTForDBQS()
    {
        // Runs in pass 6 for node types 801027 and 801031.
        mName = "Generate Outer AST for DB Query Subject";
        mPassNumbers = new int[] {6};
        mTypes = new int[] {RQPNodeTypeEnum.RMSQLCALCFILTER, RQPNodeTypeEnum.RMQUERYOPERATION};
    }

    public boolean hasManyToManyJoin (IXQEQueryNode node)
    {
    		// Only a direct child join path is considered, unlike the descendant lookup used
    		// elsewhere.
    		RQPJoinPath rqpJoinPath = (RQPJoinPath)node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
    		if (rqpJoinPath == null)
    		{
    			return false;
    		}
    		List<IMetadata> joins = rqpJoinPath.getJoinPath();
    		Iterator<IMetadata> iterator = joins.iterator();

    		while (iterator.hasNext())
    		{
    			IRelationship rel = (IRelationship)(iterator.next());
    			// Only a join whose both sides are ONE_MANY counts as many-to-many; a join path
    			// with no such join returns false.
    			if (rel.getLeftCardinality() == IRelationship.Cardinality.ONE_MANY &&
    				rel.getRightCardinality() == IRelationship.Cardinality.ONE_MANY)
    			{
    				return true;
    			}
    		}

    		return false;
    }

    /**
     * @esdoc="This generates an outer SQL tree for the DB query subject with a select-list. If there is an embeded filter, the inner range variable is placed under an embedded filter node. If determinants are defined or there is a many-to-many join, a group by on the relevant query items is added and the sqlProject node is extracted."
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // XQENodeFactory helps us create AST nodes in the form of a tree.
        XQENodeFactory factory = environment.getNodeFactory();

        // get the rmSqlFilterList
        IXQEQueryNode rmFilterList = node.getFirstChildByType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);

        // get the original sqlRangeVariable
        SQLRangeVar sqlRangeVarAST = (SQLRangeVar) node.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);
        // These stay null unless the matching branch below creates them.
        IXQEQueryNode rmEmbeddedSqlFilter = null;
        IXQEQueryNode rmSqlValueList = null;

        // create a new SQLRangeVar node
        SQLRangeVar newSqlRangeVar = (SQLRangeVar) factory.createNode (SQLNodeTypeEnum.SQLRANGEVAR);

        // Insert the new sqlRangeVar node as the first child of the node
        node.addChild(newSqlRangeVar, 0);

        // copy the content of the original sqlRangeVar node into the new one
        sqlRangeVarAST.copyContentTo (factory, newSqlRangeVar);

        // set this new sqlRangeVar node to be RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW
        newSqlRangeVar.setSubQueryType (SQLRangeVar.PropertySubqueryTypeEnum.RMSQLCALCFILTER_OR_RMMODELQUERYASVIEW);

        // reset the original sqlRangeVar node to be SIMPLE_DBQUERY
        sqlRangeVarAST.setSubQueryType (SQLRangeVar.PropertySubqueryTypeEnum.SIMPLE_DBQUERY);

        // add a new sqlProject for the outer subquery
        IXQEQueryNode newSqlProject = factory.createNode(SQLNodeTypeEnum.SQLPROJECT);
        // The outer sqlProject becomes the body of the new range variable, which now wraps the
        // original one.
        newSqlRangeVar.addChild(newSqlProject);

        // if there is an rmSqlFilter, insert an embedded filter node and place the original sqlRangeVar under it.
        // Else, place the original sqlRangeVar directly under the new sqlProject
        if (rmFilterList.getNumberChildren() > 0)
        {
            // With at least one filter, the inner range variable is nested one level deeper, under
            // the embedded filter node.
            rmEmbeddedSqlFilter = factory.createNode(RQPNodeTypeEnum.RMEMBEDDEDSQLFILTER);
            newSqlProject.addChild(rmEmbeddedSqlFilter, 0);

            // move the original sqlRangeVar under the embedded filter node
            sqlRangeVarAST.move(rmEmbeddedSqlFilter, 0);
        }
        else
        {
            // insert the inner sqlRangeVar to be the first child of the new sqlProject
            sqlRangeVarAST.move(newSqlProject, 0);
        }

        // The value list is always added after the range variable or filter, so it is never the
        // first child.
        rmSqlValueList = factory.createNode(RQPNodeTypeEnum.RMSQLVALUELIST);
        newSqlProject.addChild(rmSqlValueList);

        // If determinants are defined or the join path has a many-to-many join,
        // group the outer sql by the relevant query items.
        if ((node.getPropertyValue("hasDeterminant") != null)
        	|| hasManyToManyJoin (node))
        {
        	// create a new groupBy node
            IXQEQueryNode groupBy = factory.createNode (SQLNodeTypeEnum.SQLGROUPBY);
            // Marking the outer range variable lets later steps see that this level is grouped.
            newSqlRangeVar.addChild(groupBy);
            newSqlRangeVar.setPropertyValue("hasDeterminant", true);

            // move the new sqlProject under the groupBy node
            newSqlProject.move(groupBy);

            // create groupingList node
            IXQEQueryNode groupByList = factory.createNode(SQLNodeTypeEnum.SQLGROUPBYLIST);
            groupBy.addChild(groupByList);

            // get the rmQueryItemList
            IXQEQueryNode rmQueryItemList = node.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST);

            // add a grouping column or expression for each relevant RMQueryItem
            IXQEQueryNode[] rmItems = rmQueryItemList.getChildren();

            // for each RMQueryItem in the AST
            for(IXQEQueryNode rmItem:rmItems)
            {
            	// ignore the unused queryItem
                if (((RMQueryItem)rmItem).getCount() > 0)
                {
                    // For a many-to-many join every referenced item is grouped, not only
                    // determinant key items.
                    if ((rmItem.getPropertyValue("isUsedInDeterminantKey") != null) ||
                    	 hasManyToManyJoin (node))
                    {
                        // expose the v5expression ast
                        IXQEQueryNode[] v5Expression = rmItem.getChildren();
                        // An item with no embedded expression is grouped by a column named after
                        // its unique name, qualified by the outer range variable name.
                        if (v5Expression.length == 0)
                        {
                            // The factory is fetched again from the environment; it is the same
                            // one stored in factory above.
                            SQLColumn sqlColumn = (SQLColumn) environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLCOLUMN);
                            sqlColumn.setName(((RMQueryItem)rmItem).getUniqueName());
                            sqlColumn.setTableName(newSqlRangeVar.getName());
                            groupByList.addChild(sqlColumn);
                        }
                        else
                        {
                            // The expression is deep copied so the group-by list does not share
                            // nodes with the item.
                            groupByList.addChild(environment.getNodeFactory().deepCopyNode(v5Expression[0]));
                        }
                   }
                }
            }

            // extract the newSqlProject node
            newSqlProject.extract();
        }
    }

    /**
     * @esdoc="An outer SQL AST is needed if determinants are defined, for an aggregate query subject, if a referenced query item has an embedded calculation, or (for an RMQuery) if there is an embedded filter or a join path."
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        // XQETrace helps us trace the status of a transformation engine.
        XQETrace xqeTrace = environment.getTrace();

        // The checks below run in order; determinants and aggregate subjects win before the item
        // or filter checks.
        if (!super.passesNodeCondition(node, environment))
        {
            return false;
        }

        // If determinants are defined, the outer ast is always needed.
        if (node.getPropertyValue("hasDeterminant") != null)
        {
            traceNodeCondition(true, "Always generate an outer SQL AST if determinants are defined.", xqeTrace);
            return true;
        }
        // If it's an aggregate query subject, the outer ast is always needed.
        if (node.getPropertyValue("aggregateQuerySubject") != null)
        {
            traceNodeCondition(true, "Always generate an outer SQL AST for aggregate query subject.", xqeTrace);
            return true;
        }

        // the outer ast is needed if a referenced queryItem has an embedded calculation
        IXQEQueryNode rmQueryItemList =  node.getFirstChildByType(RQPNodeTypeEnum.RMQUERYITEMLIST);
        // Only items that are referenced and carry an embedded calculation force the outer tree;
        // unreferenced calculations are ignored.
        for (IXQEQueryNode queryItemNode:rmQueryItemList.getChildren())
        {
            RMQueryItem queryItem = (RMQueryItem)queryItemNode;
            // A count of zero marks an unreferenced item.
            if ((queryItem.getCount() > 0) && (queryItem.getChildren().length > 0))
            {
                traceNodeCondition(true, "Always generate an outer SQL AST if embedded calculation are defined and referenced.", xqeTrace);
                return true;
            }
        }

        // Type 801031 nodes only get an outer tree for the reasons above; filters and join paths
        // are checked just for 801027.
        if (node.getType() == RQPNodeTypeEnum.RMQUERYOPERATION)
        {
            traceNodeCondition(false, "No need to generate nested SQL AST if the queryOperation has no embedded calculation.", xqeTrace);
            return false;
        }

        // the outer ast is needed if there is an embedded filter or a join path
        IXQEQueryNode rmFilterList =  node.getFirstChildByType(RQPNodeTypeEnum.RMEMBEDDEDFILTERLIST);
        IXQEQueryNode rqpJoinPath = node.getFirstChildByType(RQPNodeTypeEnum.RQPJOINPATH);
        // An empty filter list and no join path means the query subject can be used without
        // nesting.
        if ((rmFilterList.getNumberChildren() == 0) && (rqpJoinPath == null))
                return false;

        traceNodeCondition(true, "Always generate an outer SQL AST if there is a filter or joinPath", xqeTrace);
        return true;
    }
}
