/*
 * Renders numeric values as plain toString text and ignores the format properties and locale. The
 * one exception is a double holding a whole number that converts to an int, which prints in
 * integer form, so 3.0 prints as 3.
 */
package com.norbevia.xqe.format.value;

import com.norbevia.xqe.data.DataTypeComparator;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.IntegerValue;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.format.FormatPropertySet;

import java.util.Locale;

public class NumberValueFormatter implements IValueFormatter {

    /**
     * The package-private constructor means only classes in this package, such as
     * ValueFormatterManager, create instances.
     */
    NumberValueFormatter() {
    }

    public String applyFormat(IValue value, FormatPropertySet formatProperties, Locale locale) {
    	IDataType dataType = value.getDataType();
    	if (dataType==DoubleType.DOUBLETYPE) {
    		DoubleValue doubleValue = (DoubleValue)value;
    		try {
    			// If getInteger throws ValueConversionException, the catch falls through to the
    			// double's own toString.
    			int intValue = doubleValue.getInteger();
    			IntegerValue integerValue = DataValueFactory.createIntegerValue(intValue);
    			// The comparison is unequal for a fractional double such as 2.5, so only exact
    			// whole numbers take the integer form.
    			if (doubleValue.compareTo(integerValue)==0)
    				return integerValue.toString();
    		} catch (ValueConversionException e) {
    			// Do nothing
    		}
    	}
    	
    	return value.toString();
    }

    public boolean canApply(IValue value) {
    	IDataType dataType = value.getDataType();
    	
    	// Any type compatible with double, integer or the default decimal type is accepted.
    	return (DataTypeComparator.areCompatibleDataTypes(dataType, DoubleType.DOUBLETYPE) ||
    			DataTypeComparator.areCompatibleDataTypes(dataType, IntegerType.INTEGERTYPE) ||
    			DataTypeComparator.areCompatibleDataTypes(dataType, DecimalType.DEFAULT_DECIMALTYPE));
    }

}
