/*
 * Declares a result cell that carries an ordinal, per-edge coordinates and a value.
 */
package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.data.values.IValue;

public interface IRSAPICell extends IRSAPIValue
{
    public int getCellOrdinal();
    public int[] getEdgeCoordinates();
    public IValue  getValue();
}
