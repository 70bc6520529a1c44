/*
 * Rebuilds a multi-CTE WITH clause so its CTEs follow the root query set's ordered query list.
 * passesNodeCondition lets through only WITH nodes flagged "createdForNorbeviaSQL" that have at
 * least one name. In apply, a one-name WITH only has its V5Query's count incremented. Otherwise
 * the old WITH is detached and each matching child is moved, in order, into a new flagged SQLWith.
 * The first child left in the old node is then added, the identifier index is copied, and the new
 * node is attached to the old parent.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPQueryRef;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;
import java.util.List;

/**
 * Rebuilds a WITH clause created for Norbevia SQL so its CTEs follow the root query set's
 * "orderedQueryList", with the outer query kept as the last child.
 */
public class ReorderCTEsInWithClause extends Transformation
{
    /**
     * Registers the transformation to run only in pass 40 and only on SQLWITH nodes.
     */
    public ReorderCTEsInWithClause()
    {
        mName = "ReorderCTEsInWithClause";
        mPassNumbers = new int[] { 40 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLWITH };
 
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        SQLWith sqlWith = (SQLWith)node;
        // The parent is read before detach so the rebuilt WITH can be attached to the same parent
        // at the end.
        IXQEQueryNode parentSqlWithNode = sqlWith.getParent();
        List<String> nameList = sqlWith.getNameList();
        V5QuerySet rootQuerySet = V5QuerySet.getRootQuerySet(environment, node);
        
        // passesNodeCondition rejects empty name lists, so one name is the smallest case that
        // reaches here.
        if (nameList.size() == 1)
        {
        	V5Query v5Query = rootQuerySet.getV5Query(nameList.get(0));
        	if (v5Query != null)
        		v5Query.incrementCount();
        	// WITH has only one query, no need to reorder.
        	return;
        	
        }
        
        // get the ordered list of names
    	List<String> orderedQueryList = (List<String>)rootQuerySet.getPropertyValue("orderedQueryList");
        // Keeps the global order but only this WITH's names; e.g. ordered [A, B, C] with nameList
        // [C, A] gives [A, C]. Names missing from orderedQueryList are dropped.
        List<String> newNameList = new ArrayList<String>();
       
        for(String query :orderedQueryList)
        {
        	if (nameList.contains(query))
        	{
        		newNameList.add(query);
        	}
        }
        
        IXQEQueryNode oldSqlWith = sqlWith.detach();
        SQLWith newSqlWith = (SQLWith)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLWITH);
        // The flag lets the new node pass the first check in passesNodeCondition.
        newSqlWith.setPropertyValue("createdForNorbeviaSQL", true);
        
        // attach all the inline views in order
        IXQEQueryNode[] rqpQueryRefs = oldSqlWith.getChildren();
        for (String queryName: newNameList)
        {
    		// The lookup also increments the matched V5Query's count, once per moved CTE.
    		IXQEQueryNode rqpQueryRef = getRQPQueryRef(rqpQueryRefs, queryName);
        	rqpQueryRef.move(newSqlWith);
        }
        
        // attach the outerQuery
        newSqlWith.addChild(oldSqlWith.getChild(0));
        
        // Carries the identifier index over from the old node to the new one.
        newSqlWith.setPropertyValue( "identifierIndex", oldSqlWith.getPropertyValue( "identifierIndex") );

        parentSqlWithNode.addChild(newSqlWith);
       
    }
    
    /**
     * Scans the children in array order and returns the first whose referenced V5Query has this
     * name, incrementing that query's count. Each inspected child is cast to RQPQueryRef. Returns
     * null if nothing matches.
     */
    private IXQEQueryNode getRQPQueryRef(IXQEQueryNode[] rqpQueryRefs, String queryName)
    {
    	for (IXQEQueryNode rqpQueryRef : rqpQueryRefs)
    	{
    		V5Query v5Query = ((RQPQueryRef)rqpQueryRef).getReferenceOf();
    		if (v5Query.getV5QueryName().equals(queryName))
    		{
    			v5Query.incrementCount();
    			return rqpQueryRef;
    		}
    	}
    	return null;
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
       
        // only apply to WITH clauses created for Norbevia SQL
        if (node.getPropertyValue("createdForNorbeviaSQL") == null) 
        {
        	traceQueryCondition( false, "This WITH clause is generated from a V5SQLQuery, do not need to reorder its CTE.",
                    trace );
        	return false;
        }
        
        SQLWith sqlWith = (SQLWith)node;
        List<String> nameList = sqlWith.getNameList();
        // Rejecting an empty name list guarantees apply always has at least one CTE name.
        if (nameList.isEmpty())
        {

            traceQueryCondition( false,
                                 "This WITH clause has no CTEs.",
                                 trace );

            return false;
        }

        return true;
    }

}
