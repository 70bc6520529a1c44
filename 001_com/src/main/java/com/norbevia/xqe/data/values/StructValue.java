/*
 * Models a struct as a row whose rowData holds one value per field, each created from the matching
 * field type of the StructType, with or without a collator; copy builds a fresh instance from the
 * same type before copying state into it.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.StructType;
import com.ibm.icu.text.Collator;

public class StructValue extends RowValue {
	/**
	 * Generated serial version id
	 */
	static final long serialVersionUID = 1L;
	
    StructValue(StructType dType)
    {
        super(dType);

        // Sized from the column count so slot i matches field i.
        rowData = new IValue[dType.getNumberColumns()];

        for (int i = 0; i < dType.getNumberColumns(); ++i)
            rowData[i] = dType.getFieldDataType(i).createValue();
    }
    
    StructValue(Collator collator, StructType dType) {
        super(dType);
        
        rowData = new IValue[dType.getNumberColumns()];

        for (int i = 0; i < dType.getNumberColumns(); ++i)
            rowData[i] = dType.getFieldDataType(i).createValue(collator);
           
    }

    @Override
    public Object copy() {
        StructValue v = new StructValue((StructType)dataType);
        v.copyFrom( this );
        return v;
    }
    
    @Override
	public void setNotNull() { 
		super.setNotNull(); 
	}
}
