/*
 * Describes a column whose value is a string. It reports itself as a string and not as a
 * dimension, measure, numeric or simple calculation, and it uses its name as its label.
 */
package com.norbevia.xqe.resultsets.tabular;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

public class StringColumnInfo extends ColumnInfo {

	private static final long serialVersionUID = 1L;

    public StringColumnInfo() {
		super();
	}    
    
    public StringColumnInfo( String theColumnName ) {
        this( theColumnName, -1 );
    }

    /**
     * Builds a varchar type from the given maximum length; the one-argument constructor passes -1.
     */
    public StringColumnInfo( String theColumnName, int maxLength ) {
        this( theColumnName, DataTypeFactory.getVarcharType( maxLength ), maxLength );
    }

    public StringColumnInfo( String theColumnName, IDataType dt ) {
        this( theColumnName, dt, -1 );
    }

    public StringColumnInfo( String theColumnName, IDataType dt, int maxLength ) {
        super( theColumnName, dt );
    }

    /**
     * Return the appropriate string value of this column for a label
     */
    public String getLabel() {
        return getName();
    }
    
	public boolean isDimension() {
		return false;
	}
	
	public boolean isMeasure() {
		return false;
	}

	public boolean isString() {
		return true;
	}

	public boolean isNumeric() {
		return false;
	}
	
	public boolean isSimpleCalc() {
		return false;
	}
}
