/*
 * BCell is a Cell addressed by a BigInteger ordinal instead of the long one. Each constructor puts
 * the fixed marker BCELL_ORDINAL in the inherited long ordinal and keeps the real position in
 * bigOrdinal, which the overridden getter and setter expose.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import java.math.BigInteger;

public class BCell extends Cell {

    private BigInteger bigOrdinal = null; // Big ordinal
    /**
     * Marker held in the long ordinal, showing that the real position is in bigOrdinal.
     */
    public static final long BCELL_ORDINAL = -123;
    
    public BCell(BigInteger bigOrd, Object val, boolean defValueAssigned, boolean checkValue) {
        super(val, BCELL_ORDINAL, checkValue);
        ordinal = BCELL_ORDINAL;
        bigOrdinal = bigOrd;
    }
    
    public BCell(BCell clone) {
        super(clone);
       
        // BigInteger is immutable, so the reference is shared rather than copied.
        this.bigOrdinal = clone.bigOrdinal;
    }
    
    /*
     * Constructor takes a cell and big ordinal.  The resulting cell can
     * only use a big ordinal.
     */
    public BCell(Cell c, BigInteger bOrdinal) {
        super(c);
        // Replaces the long ordinal taken from c with the marker, so only bigOrdinal identifies
        // this cell.
        ordinal = BCELL_ORDINAL;
        bigOrdinal = bOrdinal;
    }

    public BCell(BigInteger bigOrd, Object value, boolean defValueAssigned, boolean checkValue, boolean allowNullObj) {
        super(BCELL_ORDINAL, value, checkValue, allowNullObj);
        ordinal = BCELL_ORDINAL;
        bigOrdinal = bigOrd;
    }


    @Override
    public int hashCode() {
        // Hashes the joined text of value, bigOrdinal, cellFormat and formatId, skipping null
        // parts; value "5" with bigOrdinal 12 and no format hashes the string "512".
        StringBuilder strCode = new StringBuilder();
        if (value != null) {
            strCode.append(value.toString());
        }
        if (bigOrdinal != null) {
            strCode.append(bigOrdinal.toString());
        }
        if (cellFormat != null) {
            strCode.append(cellFormat);
        }
        if (formatId != null) {
            strCode.append(formatId.toString());
        }
        return strCode.toString().hashCode();
    }
    
    
    /*
     * Equality is delegated to Cell.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    
    @Override
    public void setBigOrdinal(BigInteger bOrdinal) {
        bigOrdinal = bOrdinal;
    }
    
    @Override
    public BigInteger getBigOrdinal() {
        return bigOrdinal;
    }   
    
}
