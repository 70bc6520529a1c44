package com.norbevia.xqe.data.values;

/**
 * A row of values
 *
 */
public interface IRow extends IValue, IEncodable {
    /**
     * Returns the IValue of the column at the position specified by 'index'
     * @param index
     * @return IValue for the column
     */
    public IValue getColumn(int index);

    /**
     * Replaces the column at a zero-based index.
     */
    public void setColumn(int index, IValue v);

    public IValue[] getColumns();

    public int getNumColumns();

    public boolean isSummary();
}
