/*
 * The one-argument constructor makes a column that defaults to the double type; the two-argument
 * form takes any type, so isNumeric still depends on the type passed in.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

public class NumericColumnInfo extends ColumnInfo {

    private static final long serialVersionUID = 1L;
    
    public NumericColumnInfo() {
    	// default constructor
    }

    public NumericColumnInfo(String theColumnName) {
        super(theColumnName, DataTypeFactory.getDoubleType());
    }

    public NumericColumnInfo(String theColumnName, IDataType dt) {
        super(theColumnName, dt);
    }

}
