package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLExpression;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * This transformation removes the SQLDistinct node and marks the SQLSort node above it as distinct.
 * The SQLSort node above already implies what we want.  And therefore, we can get rid of the 
 * SQLDistinct node.
 */
public class RemoveSQLDistinct extends RQETransformation 
{
    /**
     * The constructor.
     */
    public RemoveSQLDistinct()
    {
        mName = "Remove SQLDistinct node.";
        // The planner runs this rule only in pass 5 and only on nodes of type 301008, the
        // SQLDistinct node.
        mPassNumbers = new int[] {5};
        mTypes = new int[] {SQLNodeTypeEnum.SQLDISTINCT};
    }
    
    /**
     * Apply the transformation.
     * @param pNode tree node that the transformation applies to
     * @param pEnv The planning environment
     */
    @Override
    public void apply(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
        // Get information about the environment
        XQENodeFactory pNodeFactory = pEnv.getNodeFactory();

        // The SQLSort node is either the parent or, with an intermediate
        // node of type 301022, the grandparent.
        IXQEQueryNode pSort = pNode.getParent();
        SQLSort sortNode = null;
        // Type 301022 is the one intermediate node allowed between the distinct and its sort;
        // passesNodeCondition has already checked that the node reached here is a 301019 sort, so
        // the cast holds.
        if (pSort.getType() == SQLNodeTypeEnum.SQLWITH) {
            sortNode = (SQLSort) pSort.getParent();
            
        }
        else {
            sortNode = (SQLSort) pSort;
        }
        
        // Child 1 of the sort holds its key list, and the sort is made distinct before the keys
        // are completed so the duplicate elimination the removed node did is kept.
        SQLSortKeyList pSortList = (SQLSortKeyList)sortNode.getChild(1);
        sortNode.setDistinct(true);
        
        // The value list of the projection below the SQLDistinct node
        IXQEQueryNode pVList = pNode.getChild(0).getChild(1);  
        // A distinct sort must order on every non-constant output column, or equal rows may not
        // end up adjacent; comparing only the counts means a list of the same size but different
        // columns is left alone.
        if (pVList.getNumberChildren() != pSortList.getNumberChildren() )        
        {
            // The sort keys do not match the value list, thus some sort keys
            // need to be added.
            adjustSortList(pNodeFactory, pSortList, pVList);
        }

        // The distinct node is taken out last, after its value list has been read through child 0.
        pNode.extract();
    }
    
    /**
     * Adjust a sort list to match the value expressions, adding new sort keys where necessary.
     * @param pNodeFactory the node factory to use
     * @param pSortList the list of sort information keys
     * @param pVList the list of value expressions
     */
    public static void adjustSortList(XQENodeFactory pNodeFactory, 
                               SQLSortKeyList pSortList,
                               IXQEQueryNode pVList)
    {
        // The count is taken before the loop, so keys added here are not searched again; each
        // column index gets at most one new key.
        int nSortKeys = pSortList.getNumberChildren();
        for (int i = 0; i < pVList.getNumberChildren(); ++i) {
            // Constant columns are the same on every row, so they need no sort key.
            if (! ((SQLExpression)pVList.getChild(i)).isConstantValue() ) {
                boolean found = false;
                // Look for a sort key with a column number corresponding to this column no
                for (int j = 0; j < nSortKeys && !found; ++j) {
                    SQLSortKey sk = (SQLSortKey)pSortList.getChild(j);
                    // Matching is by output column number, so a key on column 2 covers value 2
                    // whatever its expression is.
                    found = (sk.getColumnNo() == i);
                }
                // If not found, add a sort key in the sort list that 
                // will sort on this column.
                if (!found) {
                    // New keys sort ascending and leave null placement open, so a later pass can
                    // resolve it.
                    pSortList.addSortKey(pNodeFactory, i,
                                         ((SQLQueryNode)pVList.getChild(i)).getDataType(),
                                         true, SQLSortKey.NullOrdering.UNSPECIFIED);
                }
            }
        }
    }
    
    /**
     * Check whether the transformation passes the node condition.
     * @param pNode    - pointer to the tree node that the transformation applies to
     * @param pEnv     - the planning environment
     * @return boolean - indicates whether the node passes the condition of the transformation
     */
    @Override
    public boolean passesNodeCondition(IXQEQueryNode pNode, IPlanningEnvironment pEnv)
    {
        XQETrace trace = pEnv.getTrace();

        SQLQueryBlock pQueryBlock= (SQLQueryBlock) pNode.getAncestorOfType( SQLNodeTypeEnum.SQLQUERYBLOCK );
        // A query block marked foreign is skipped; nodes outside any query block still pass.
        boolean status = (pQueryBlock == null) || !pQueryBlock.isForeign();
        // Child 0 must be a projection (301015), because apply reads its value list at child 0,
        // child 1.
        status = status && pNode.getChild(0).getType() == SQLNodeTypeEnum.SQLPROJECT;

        if (status) {
            IXQEQueryNode pSort = pNode.getParent();
            int type = pSort.getType();
            if (type == SQLNodeTypeEnum.SQLWITH) {
                pSort = pSort.getParent();
                type = pSort.getType();
            }
            // Only a sort (301019) directly above, or above one 301022 node, allows the collapse.
            status = (type == SQLNodeTypeEnum.SQLSORT);

        }

        if (status) {
            traceQueryCondition(status, "SORT and DISTINCT nodes can be collapsed.", trace);
        } else {
            traceQueryCondition(status, "SORT and DISTINCT nodes cannot be collapsed.", trace);
        }

        return status;
    }
}
