package com.norbevia.xqe.data.providers.olap.essbase;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.util.xml.XMLWriter;

public class EssbaseCell extends ProviderCellBase {


	private String formatString;
	public String getFormatString() {
		return formatString;
	}

	public void setFormatString(String s) {
		formatString = s;
	}
	private String formattedValue;
/**
 * Creates an Essbase cell and initializes the value to a NULL double
 */
public EssbaseCell() {
	// A new cell holds a null double, so isPrimitive is true until a value is set.
	value  = DataValueFactory.createDoubleValue();
	value.setNull();
	ordinal = -1L;
	formatString = null;
	formattedValue = null;
	}
/**
 * Shows whether the Essbase cell value is NULL
 *
 * @return True if the cell value is NULL
 */
public boolean isPrimitive() {
	return value.isNull();
	}
/**
 * Copies the Essbase cell from a specified source cell
 *
 * @param source The specified EssbaseCell from which to copy information
 */
public void copyFrom(IValue source) {
    // Only another EssbaseCell carries the format string and formatted value; any other IValue
    // replaces the value itself and leaves ordinal and format untouched.
    if (source instanceof EssbaseCell) {
    	super.copyFrom(source);
    	EssbaseCell copyMe = (EssbaseCell)source;
		formatString = copyMe.formatString;
		formattedValue = copyMe.formattedValue;
    }
    else {
    	// The source is stored, not copied, so later changes to it show in this cell.
    	value = (Value)source;
    }
}
/**
 * Outputs XML to an XMLWriter to represent this Essbase cell
 *
 * @param xmlWriter The output destination
 */
public void toXML(XMLWriter xmlWriter ) {
	// Only the ordinal, data type and value text are written; the format string and formatted
	// value are left out of the XML.
	xmlWriter.beginElement("Cell",-1);
	xmlWriter.attribute("CellOrdinal",ordinal);

	xmlWriter.beginElement("Value", -1);
	xmlWriter.attribute("dataType", value.getDataType());
	xmlWriter.data(value.toString());
	xmlWriter.endElement();

	xmlWriter.endElement();
	}
/**
 * Returns a copy of this Essbase cell
 *
 * @return a copied EssbaseCell object.
 */
public Object copy() {
	// The copy goes through copyFrom, so it carries the ordinal, value and both format fields of
	// this cell.
	EssbaseCell result = new EssbaseCell();
	result.copyFrom(this);
	return result;
}
/**
 * Releases object resources associated with this Essbase cell
 *
 */
public void release() {
	super.release();
	formatString = null;
	formattedValue = null;
}
}
