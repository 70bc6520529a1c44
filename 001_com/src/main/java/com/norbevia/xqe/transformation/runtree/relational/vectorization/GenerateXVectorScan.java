/*
 * Replaces a relation that names a non-recursive common table expression with a scan node bound to
 * the vectorization context of that expression's definition. apply climbs the enclosing WITH
 * clauses to find the definition, so passesNodeCondition must first confirm the relation really is
 * such a reference.
 */
package com.norbevia.xqe.transformation.runtree.relational.vectorization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLWith;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XScan;
import com.norbevia.xqe.runtree.relational.vectorization.IVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQEVectorTransformation;

import java.util.List;

public final class GenerateXVectorScan extends RQEVectorTransformation
{
    public GenerateXVectorScan()
    {
        mName  = "Generate XScan node.";
        mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
    }

    @Override
    public void apply(
        IXQEQueryNode    query,
        IPlanningEnvironment env)
    {
        IXQENodeFactory factory = env.getNodeFactory();
        
        XScan xNode = (XScan)factory.createXNode(XNodeTypeEnum.XSCAN);
        
        xNode.setName(((SQLRelation)query).getName());
        
        // Walk up the WITH clauses until one defines the referenced name.
        IXQEQueryNode tmpNode = query;
        int index = -1;
        do 
        { 
            // Each pass continues upward from the previous WITH node, so the innermost WITH
            // listing the name is chosen; with an outer WITH t and an inner WITH t, the inner one
            // wins.
            tmpNode = tmpNode.getAncestorOfType(SQLNodeTypeEnum.SQLWITH); 
            List<String> nameList = ((SQLWith)tmpNode).getNameList();
            index = nameList.indexOf(xNode.getName());
        } while (index < 0);
        
        // The WITH node's children line up with its name list, so the position found in the list
        // selects the child that defines the expression.
        IVectorContext cte = (IVectorContext)((SQLWith)tmpNode).getChild(index);
        
        // The scan takes the definition's vectorization context instead of allocating its own, so
        // its column numbering follows the definition's.
        xNode.setVectorizationContext(cte.getVectorizationContext());

        query.exchange(xNode, false);
    }
    

    @Override
    public boolean passesNodeCondition(IXQEQueryNode query, IPlanningEnvironment env)
    {
        XQETrace trace = env.getTrace();
        
        // Only non-recursive WITH references pass; anything else stays a plain relation for this
        // transformation.
        boolean status = ((SQLRelation)query).isWithClauseQueryRef() && !((SQLRelation)query).isRecursive();
        
        if (status)
        {
            traceQueryCondition(status, "Relation node references a non-recursive common table expression.", trace);
        }
        else
        {
            traceQueryCondition(status, "Relation node references a recursive common table expression.", trace);
        }
        
        return status;
    }
}
