/*
 * Static helpers that search the query tree by node type. One helper scans a node's lineage
 * collection for the first node of a given type. A second repeats that scan on the node and then
 * each parent in turn. A third tells whether the node has a filter or nested-loops-join ancestor
 * reached with the value-list type as anchor.
 */
package com.norbevia.xqe.ast.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;

import java.util.Collection;

public abstract class ASTUtil {

    public static IXQEQueryNode getFirstNodeOfTypeFromQueryLineage(IXQEQueryNode node,
            int type) {
        Collection<IXQEQueryNode> lineage = node.getLineage();
        // A node without a lineage yields null, the same as one with no match.
        if (lineage == null) {
            return null;
        }

        for (IXQEQueryNode lineageNode : lineage) {
            if (lineageNode.getType() == type) {
                return lineageNode;
            }
        }
        return null;
    }

    public static IXQEQueryNode getFirstNodeOfTypeFromAncestorQueryLineage(IXQEQueryNode node,
            int type) {
        IXQEQueryNode match = null;
        // Stops at the nearest node, starting with the given one, whose lineage holds a match.
        while (node != null && match == null) {
            match = getFirstNodeOfTypeFromQueryLineage(node, type);
            node = node.getParent();
        }
        return match;
    }
    
    public static boolean isInFilterContext(IXQEQueryNode node){
        if(node.getAncestorOfTypeWithAnchor(SQLNodeTypeEnum.SQLFILTER, SQLNodeTypeEnum.SQLVALUELIST) != null ||
           node.getAncestorOfTypeWithAnchor(QEPNodeTypeEnum.QEPNESTEDLOOPSJOIN, SQLNodeTypeEnum.SQLVALUELIST) != null){
            return true;
        }
        return false;
    }

}
