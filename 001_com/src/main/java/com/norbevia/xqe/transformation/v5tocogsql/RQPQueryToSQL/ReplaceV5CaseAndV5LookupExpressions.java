/*
 * Replaces V5 case and V5 lookup expressions with SQL case nodes during pass 44. Lookup
 * expressions and simple cases become SQL simple cases; all other case subtypes become searched
 * cases. The old node's children move onto the new case node, and a new value list is inserted
 * into it. Each when or lookup-map clause is then turned into an SQL when node and moved into that
 * list.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

/**
 * ReplaceV5CaseAndV5LookupExpressions - combines both V5 Lookup and V5 case when transformations
 * 
 */
public final class ReplaceV5CaseAndV5LookupExpressions extends RQPTransformation
{
    /**
     * Default Constructor.
     */
    public ReplaceV5CaseAndV5LookupExpressions()
    {
        mName = "ReplaceV5CaseAndV5LookupExpressions";
        mPassNumbers = new int[] {
            44
        };
        mTypes = new int[] {
            V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP
        };
    }

    /**
     * The order of these types sets the order passed to getChildrenOfTypesOrdered, which decides
     * the order of the when nodes in the value list.
     */
    final private int[] nodeTypesV5CaseWhenAndV5LookupMap = 
        { V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE, V5ExpNodeTypeEnum.V5_EXP_LOOKUPMAP };
    
    @Override
    public void apply( IXQEQueryNode node, PlanningEnvironment environment )
    {
        IXQEQueryNode vList, sqlCaseNode;
        int type = node.getType();
        boolean isLookupExpr = ( type == V5ExpNodeTypeEnum.V5_EXP_LOOKUP_EXP );
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
       
        vList = nodeFactory.createNode(SQLNodeTypeEnum.SQLVALUELIST);        
        
        // The short-circuit matters, because a lookup node is never cast to V5CaseExpression.
        if(isLookupExpr || ((V5CaseExpression)node).getSubType() == V5CaseExpression.SUBTYPE_SIMPLE_CASE)
        {
            sqlCaseNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLSIMPLECASE);            
        }
        else
        {
            sqlCaseNode = nodeFactory.createNode(SQLNodeTypeEnum.SQLSEARCHEDCASE);
        }
        
        // this will exchange the old v5 case or v5 lookup with the new sql case node        
        node.exchange(sqlCaseNode,true);
        
       
        // A simple case gets the list at index 1, after its first child; a searched case has no
        // such leading child, so the list goes at index 0.
        if(sqlCaseNode.getType() == SQLNodeTypeEnum.SQLSIMPLECASE)
        {
            // add sqlexpressionlist list to sqlCaseNode
            sqlCaseNode.addChild(vList,1);
        }
        else
        {
            sqlCaseNode.addChild(vList,0);
        }
        
        // Translate v5 case and v5 lookup nodes into sql case nodes
        IXQEQueryNode [] nodeList = sqlCaseNode.getChildrenOfTypesOrdered( nodeTypesV5CaseWhenAndV5LookupMap );
        // Each clause is exchanged for an empty when node that takes over its children, and is
        // then moved into the value list.
        for(IXQEQueryNode queryNode:nodeList)
        {
            IXQEQueryNode sqlWhen = nodeFactory.createNode(SQLNodeTypeEnum.SQLWHEN);
            queryNode.exchange(sqlWhen, true);
            sqlWhen.move(vList);
        }
    }
}
