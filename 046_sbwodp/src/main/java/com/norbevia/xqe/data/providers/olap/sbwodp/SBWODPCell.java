package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.data.providers.ProviderCellBase;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.util.pool.XQELongPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Represents a cell with data retrieved from SAP. Cell can be of various data
 * types and also has an ordinal and a format string.
 *
 */
public class SBWODPCell
	extends ProviderCellBase {
	//	Format string that represents this cell.

	private String formatString;

	//	Formatted value as supplied in the cell properties.
	private String formattedValue;

	/**
	 * Creates a new SAP Cell and initializes format string, value and ordinal.
	 *
	 */
	public SBWODPCell() {
		// A new cell starts as a null double with no ordinal (-1), no format and no properties.
		value = DataValueFactory.createDoubleValue();
		value.setNull();

		ordinal = -1;
		formatString = null;
		formattedValue = null;

		cellProperties = null;
	}

	/**
	 * Returns this cell's format string.
	 *
	 *@return This cell's format string.
	 */
	public String getFormatString() {
		return formatString;
	}

	public void setFormattedValue(String aVal) {
		formattedValue = aVal;
	}

	public String getFormattedValue() {
		return formattedValue;
	}

	/**
	 *  Copy the contents of the passed in value to this SBWODPCell.
	 * @param src - The datavalue to copy from.
	 *
	 * @see com.norbevia.xqe.data.values.IValue#copyFrom(IValue)
	 */
	public void copyFrom(IValue src) {
		// Only another SBWODPCell carries the format fields. Otherwise the value reference itself
		// is taken over, not copied, and the format fields keep their current contents.
		if (src instanceof SBWODPCell) {
			//	call base class's copy
			super.copyFrom(src);

			//	Need to set our member data.
			SBWODPCell aCell = (SBWODPCell) src;
			formatString = aCell.formatString;
			formattedValue = aCell.formattedValue;
		} else {
			//	The source isn't a SAP Cell, so handle directly.
			this.value = src;
		}
	}

	/**
	 * Null values for FORMAT_STRING or FORMATTED_VALUE leave the current settings unchanged; all
	 * other entries are passed on as cell properties, even when null.
	 */
	public void setProperties(Map<String, Object> aProps) {
		Set<String> names = aProps.keySet();
		Iterator<String> iterator = names.iterator();
		String propertyName;

		while (iterator.hasNext()) {
			propertyName = iterator.next();

			if (propertyName.equals("FORMAT_STRING")) {
				Object prop = aProps.get(propertyName);
				if (prop != null) {
					formatString = (String) prop;
				}
			} else if (propertyName.equals("FORMATTED_VALUE")) {
				Object prop = aProps.get(propertyName);
				if (prop != null) {
					formattedValue = (String) prop;
				}
			} else {
				setCellProperty(propertyName, aProps.get(propertyName));
			}
		}
	}

	/**
	 * @see com.norbevia.xqe.data.providers.provider.IProviderCell#copy
	 */
	public Object copy() {
		SBWODPCell aCopy = new SBWODPCell();

		aCopy.copyFrom(this);

		return aCopy;
	} //end of copy()

	/**
	 * This overrides the base ProviderCellBase.toXML method.
	 *
	 * @param writer Writer to serialize this object into
	 */
	public void toXML(XMLWriter writer) {
		//ordinal
		writer.beginElement("Cell", -1);
		writer.attribute("CellOrdinal", XQELongPool.getLong(ordinal));

		//value
		writer.beginElement("Value", -1);
		writer.attribute("dataType", value.getDataType());
		// The formatted value and format string are not serialized, so the XML carries only the
		// ordinal and the raw value.
		writer.data(value.toString()); //the raw value is written, not the formatted value
		writer.endElement();

		writer.endElement();
	}

	public void release() {
		// call base class's release
		super.release();
		formatString = null;
		formattedValue = null;
	}
}
