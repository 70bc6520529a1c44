package com.norbevia.xqe.ast.qep;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.data.model.IDataSource;

/**
 * Ordering for query execution plans
 */
public class QEPOrdering extends QEPAbstractPlan {

    /** Number of join keys. */
    private static final String PROP_INTEGER_NJOINKEYS = "nJoinKeys";

    /**
     * Empty Cstr.
     */
    QEPOrdering() {
        super();
    }

    /**
     * Gets node type.
     * 
     * @return The node type
     */
    @Override
    public int getType() {
        return QEPNodeTypeEnum.QEPORDERING;
    }

    /**
     * Sets number of join keys.
     * 
     * @param nJoinKeys The number of join keys to use.
     */
    public void setNumberJoinKeys(final int nJoinKeys) {
        setPropertyValue(PROP_INTEGER_NJOINKEYS, nJoinKeys);
    }
    
    /**
     * Gets number of join keys.
     * 
     * @return The number of join keys
     */
    public int getNumberJoinKeys() {
        // Unboxing throws NullPointerException if setNumberJoinKeys was never called.
        return (Integer) getPropertyValue(PROP_INTEGER_NJOINKEYS);
    }

    /**
     * Adds an item.
     * 
     * @param factory The node factory to use
     * @param sourceNo The source number to use
     * @param columnNo The column number to use
     */
    public void addItem(final XQENodeFactory factory, final int sourceNo, final int columnNo) {
        // The cast assumes the factory maps QEPORDERITEM to a QEPOrderItem; if it returns null,
        // the next line throws NullPointerException.
        QEPOrderItem orderItem = (QEPOrderItem) factory.createNode(QEPNodeTypeEnum.QEPORDERITEM);
        orderItem.setSourceNo(sourceNo);
        orderItem.setColumnNo(columnNo);

        // Items are appended in the order added, and that child order is the sort-key order.
        addChild(orderItem);
    }

    /**
     * Determines whether a data source is supported
     * 
     * @param dataSource The data source
     * @return Boolean indicating whether specified data source is supported
     */
    @Override
    public boolean isSupported(final IDataSource dataSource) {
        boolean result = true;
        
        // The loop stops at the first unsupported item; an empty ordering is supported.
        for (int i = 0; i < getNumberChildren() && result; i++) {
            result = getChild(i).isSupported(dataSource);
        }

        return result;
    }
}
