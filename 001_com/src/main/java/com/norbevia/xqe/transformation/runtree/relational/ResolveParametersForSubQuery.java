package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.ISQLQueryNode;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLParameterMapper;
import com.norbevia.xqe.ast.sql.SQLSubQuery;
import com.norbevia.xqe.ast.sql.SQLXid;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This transformation generates the parameters for the correlated subquery and
 * replaces the xids with parameters for the subquery sql.
 */
public final class ResolveParametersForSubQuery extends RQETransformation
{
    /**
     * Constructor.
     */
    public ResolveParametersForSubQuery()
    {
        mName = "Generate parameter map.";
        mPassNumbers = new int[1];
        mPassNumbers[0] = 11; 
        mTypes = new int[] { SQLNodeTypeEnum.SQLSUBQUERY };
    }

    /**
     * This method first creates the name list holding all the parameters for 
     * the subquery sql. Then it replaces the xids with parameters 
     * for the sql.
     * <P/>
     * @param node        The node.
     * @param environment The planning environment.
     * 
     * @see               com.norbevia.xqe.ast.IXQEQueryNode
     */
    public void apply(final IXQEQueryNode node,
                      final IPlanningEnvironment environment)
    {
        XQENodeFactory nodeFactory = environment.getNodeFactory();
        // The enclosing query block, which passesNodeCondition requires to be present;
        // the isAncestor check below then depends on this value.
        IXQEQueryNode qBlock       = node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        Map<Integer, SQLSubQuery> subQueryMap = new HashMap<Integer, SQLSubQuery>();
        // Construct the context number and subquery map. This is in case of nested
        // subquery and correlation on the parent subquery
        SQLSubQuery subQuery = (SQLSubQuery)node;
        // Each subquery in the chain is keyed by its parent context number, so an xid can be
        // matched to the nested subquery it correlates to. On duplicate numbers the outer subquery
        // replaces the inner one.
        subQueryMap.put(subQuery.getParentContextNo(), subQuery);
        while (subQuery.hasParentSubQuery())
        {
            subQuery = (SQLSubQuery)subQuery.getAncestorOfType(SQLNodeTypeEnum.SQLSUBQUERY);
            subQueryMap.put(subQuery.getParentContextNo(), subQuery);
        }

        // Find all correlated xids
        IXQEQueryNode[] xidList = node.getChild(0).getDescendantsOfType(SQLNodeTypeEnum.SQLXID, false);		
        List<String> nameList = new ArrayList<String>();
        for (IXQEQueryNode xidNode : xidList)
        {
            SQLXid xid = (SQLXid)xidNode;
            // Get the subquery that the current xid refer to
            subQuery = subQueryMap.get(xid.getContextNo());
            if (subQuery != null)
            {
                // Set the parameters
                ISQLQueryNode dfNode = (ISQLQueryNode)subQuery.getAncestorOfCategory(SQLNodeTypeEnum.SQLDATAFLOW);							
                SQLQueryItemList queryItemList = dfNode.getQueryItemList();
                // A parameter mapper is inserted only once for each owning node, even when several
                // xids point to it.
                if (dfNode.getChild(0).getType() != SQLNodeTypeEnum.SQLPARAMETERMAPPER)
                {
                    // Add a parameter map if one is not already there
                    SQLParameterMapper parameterMapper = (SQLParameterMapper)nodeFactory.createNode(
                                                                    SQLNodeTypeEnum.SQLPARAMETERMAPPER);
                    // share the query item list with the xid
                    parameterMapper.setQueryItemList(queryItemList);
                    dfNode.getChild(0).insertParent(parameterMapper);
                }
                // Only xids found in the query item list get a parameter name, but every matched
                // xid at another level is still replaced below.
                SQLQueryItem queryItem = queryItemList.getQueryItem(xid);
                // Add only xids found in the query item list to the parameter names list.
                if (queryItem != null)
                    nameList.add(xid.getParameterName());
                // Transform the xid node to the parameter node if it is not in the current level
                if (dfNode.isAncestor(qBlock) == false)
                {
                    SQLParameter parameter = (SQLParameter)nodeFactory.createNode(SQLNodeTypeEnum.SQLPARAMETER);
                    parameter.setName(xid.getParameterName());
                    parameter.setDataType(xid.getDataType());
                    // The exchange replaces the xid in the subquery tree; the name was already
                    // read from it above.
                    xid.exchange(parameter);
                }
            }
        }		

        // Set the correlated parameter names into the SQLSubQuery node
        ((SQLSubQuery)node).setParameters(nameList);
    }
    
    
    /**
     * This method checks if the subquery is at first level of query block 
     * and needs to generate parameters.
     * <P/>
     * @param node        The node.
     * @param environment The planning environment.
     * @return            True if this transformation should be run.
     * 
     * @see               com.norbevia.xqe.ast.IXQEQueryNode
     */
    public boolean passesNodeCondition(final IXQEQueryNode node,
                                       final IPlanningEnvironment environment)
    {
        XQETrace trace      = environment.getTrace();
        // Parameters are generated only when the subquery has a query block ancestor.
        IXQEQueryNode qBlock = node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        SQLSubQuery subQuery = (SQLSubQuery)node;
        // A non-null parameter list means the subquery was already handled.
        boolean status = qBlock != null &&
                         subQuery.isCorrelatedSubQuery() &&
                         subQuery.getParameters() == null;
        if (status)
        {
          traceQueryCondition(status, "Parameters need to be generated for subquery.", trace);
        }
        else
        {
          traceQueryCondition(status, "Parameters do not need to be generated for subquery.", trace);
        }
        return status;
    }
}
