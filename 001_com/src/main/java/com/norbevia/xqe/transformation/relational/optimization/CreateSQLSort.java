/*
 * Rewrites a QEPSort in pass 1, bottom-up, into an SQLSort that keeps the collation and
 * pushability flags. Each order item becomes a sort key over a new field identifier, which takes
 * the item's column number, data type, direction and null order. The first item seen for a column
 * wins; later items on the same column are dropped. A temporary order item holds the kept keys
 * until it is exchanged for the sort key list.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.qep.QEPOrderItem;
import com.norbevia.xqe.ast.qep.QEPOrdering;
import com.norbevia.xqe.ast.qep.QEPSort;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLSort;
import com.norbevia.xqe.ast.sql.SQLSortKey;
import com.norbevia.xqe.ast.sql.SQLSortKeyList;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.LinkedList;
import java.util.List;

/**
 * Transforms a QEPSort operator into a SQLSort
 */
public class CreateSQLSort extends RQETransformation {

    /** Constructor. */
    public CreateSQLSort() {
        mName = "Create SQLSort node.";
        mPassNumbers = new int[] {1};
        mMode = QTEAbstractTransformation.Mode.BOTTOM_UP;
        mTypes = new int[] {QEPNodeTypeEnum.QEPSORT};
    }

    /**
     * Given the following tree: <pre>
     * [QEPSort]
     *  | ---- [input]
     *  | ---- [QEPOrdering]
     *           |--- [QEPOrderItem]
     * </pre>
     * <p>
     * Transform the above into: <pre>
     * [SQLSort]
     *  | ---- [input]
     *  | ---- [SQLSortKeyList]
     *           |--- [SQLSortKey]
     *                   |--- [SQLFid]
     * </pre>
     * <p>
     * Order items on a column number that was already seen are dropped.
     * 
     * @param aNode the QEPSort to transform
     * @param aContext environment
     */
    @Override
    public void apply(IXQEQueryNode aNode, IPlanningEnvironment aContext) {
        
        XQENodeFactory factory = aContext.getNodeFactory();
        QEPSort qSort = (QEPSort) aNode;
        SQLSort sort = (SQLSort) factory.createNode(SQLNodeTypeEnum.SQLSORT);
        
        sort.setCollationIdRequired(qSort.isCollationIdRequired());
        sort.setPushable(qSort.isPushable());
        
        // This list holds the column numbers already keyed. For order items on columns 3, 1, 3,
        // keys are made for 3 and 1 only, and the direction of the second item on column 3 is
        // ignored.
        List<Integer> orderItemColNumber = new LinkedList<Integer>();
        // This is only a holder for the kept sort keys; it replaces the old ordering and is then
        // exchanged for the key list.
        QEPOrderItem newOrdering = (QEPOrderItem) factory.createNode(QEPNodeTypeEnum.QEPORDERITEM);
        QEPOrdering ordering = (QEPOrdering) aNode.getChild(1);

        for (int i = 0; i < ordering.getNumberChildren(); i++) {
            QEPOrderItem orderItem = (QEPOrderItem) ordering.getChild(i);
            int columnNo = orderItem.getColumnNo();
            if (!orderItemColNumber.contains(columnNo)) {
                orderItemColNumber.add(columnNo);
                SQLFid fid = (SQLFid) factory.createNode(SQLNodeTypeEnum.SQLFID);
                SQLSortKey sortKey;
                
                // The identifier is given source 0 and the item's column as its virtual column
                // number, not a per-source column.
                fid.setSourceNo(0);
                fid.setVirtualColumnNo(columnNo);
                fid.setDataType(orderItem.getDataType());
                
                sortKey = (SQLSortKey) factory.createNode(SQLNodeTypeEnum.SQLSORTKEY);
                sortKey.addChild(fid);
                sortKey.setAscending(orderItem.isAscending());
                sortKey.setNullOrder(orderItem.getNullOrder());
                // The key takes the order item's place and is also added under the holder, which
                // gathers only the kept keys.
                orderItem.exchange(sortKey, true);
                newOrdering.addChild(sortKey);
            }
        }
        
        // The old ordering, and with it any dropped duplicate items, is replaced by the holder.
        ordering.exchange(newOrdering, false);
        
        SQLSortKeyList keyList = (SQLSortKeyList) factory.createNode(SQLNodeTypeEnum.SQLSORTKEYLIST);
        
        // The holder is exchanged for the SQLSortKeyList, which per the tree above ends up holding
        // the sort keys.
        newOrdering.exchange(keyList, true);
        // The SQLSort takes the QEPSort's place, with the input and key list under it as in the
        // target tree.
        aNode.exchange(sort, true);
    }
    
}
