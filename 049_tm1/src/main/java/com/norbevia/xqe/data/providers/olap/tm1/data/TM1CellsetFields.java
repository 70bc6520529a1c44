/*
 * Names the cellset fields that TM1CellIterator reads; every constant is declared with the
 * no-argument constructor, so each field name equals the constant's own name.
 */
package com.norbevia.xqe.data.providers.olap.tm1.data;

import com.norbevia.xqe.data.providers.olap.tm1.util.ITM1Field;

public enum TM1CellsetFields implements ITM1Field {
    VALUE,
    FORMAT_STRING,
    TM1FORMAT_STRING,
    CELL_ORDINAL,
    TM1RULEDERIVED;
    private final String mFieldName;
    TM1CellsetFields() {
        mFieldName = name();
    }
    TM1CellsetFields(String fieldName) {
        mFieldName = fieldName;
    }
    @Override
    public String getFieldName() {
        return mFieldName;
    }

}
