package com.norbevia.xqe.transformation.v5.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;

public abstract class V5QueryTypeCheck
{
    /**
     * Private constructor; only the static check is used.
     */
    private V5QueryTypeCheck()
    {

    }

    /**
     * Check if the query definition is a relational query based on the query
     * that this V5QueryResultDefinition is associated with. It uses
     * V5Query.isTabular() method to do the check. It also checks for the number
     * of resultsets. The query has to be tabular and only have one result
     * set.
     * 
     * @param node
     *            the V5QueryResultDefinition itself or a node below it
     * @return True if the query definition is relational
     */
    public static boolean isRelationalQuery(IXQEQueryNode node)
    {
        V5QueryResultDefinition qrd = null;
        // The result definition is either the node itself or its nearest ancestor of that type;
        // with neither, the query is not relational.
        if (node.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION)
        {
            qrd = (V5QueryResultDefinition) node;
        }
        else
        {
            qrd = (V5QueryResultDefinition) node.getAncestorOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        }

        if (qrd != null)
        {
            V5Query v5Query = qrd.getV5Query();
            if (v5Query != null 
                && v5Query.isTabular() 
                && qrd.getChildrenOfType(V5NodeTypeEnum.EDGE).length == 1)
            {
                return true;
            }
        }

        return false;
    }
}
