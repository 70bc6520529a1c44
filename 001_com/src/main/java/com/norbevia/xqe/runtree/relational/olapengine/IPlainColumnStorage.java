/*
 * Column storage that keeps every stored value and can drop the most recently stored ones.
 */
package com.norbevia.xqe.runtree.relational.olapengine;

import com.norbevia.xqe.data.values.IValue;

public interface IPlainColumnStorage extends IColumnStorage {

    /**
     * @param theValue
     *            store a value
     */
    public void store(IValue theValue);

    
    public void clearlast(int n);
}
