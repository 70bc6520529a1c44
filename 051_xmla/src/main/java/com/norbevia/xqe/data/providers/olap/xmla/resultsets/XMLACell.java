package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import com.norbevia.xqe.data.providers.olap.xmla.XMLAException;
import com.norbevia.xqe.data.providers.olap.xmla.XMLAMessageKeys;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Defines a Mdx cell
 * 
 * this class keeps track of the attributes of a cell using the CellInfo held in the XMLADataset and the XMLAValue.
 */
public final class XMLACell implements Comparable<XMLACell> {
    
    /**
     * Shifting an int by 32 leaves it unchanged, because Java masks shift distances for int to 5
     * bits. The hash therefore comes out as ordinal ^ ordinal, which is always 0.
     */
    private static final int HASH_BIT_SHIFT = 32;
    
    /**
     * Describes the properties available on the cell
	 */
	private final XMLADataset.CellInfo cellInfo;
	
	private final int ordinal;
		
	private final XMLAValue[] properties;
	
	public XMLACell(XMLADataset.CellInfo theCellInfo, int theOrdinal) {
		this.cellInfo = theCellInfo;
		this.ordinal = theOrdinal;
		
		// Has one slot per property, indexed by XMLAPropertyInfo.getIndex(). A null slot means the
		// property is unset and its default applies.
		this.properties = new XMLAValue[theCellInfo.numProperties()];
	}
	
	/**
	 * @return info
	 */
    public XMLADataset.CellInfo getCellInfo() {
    	return cellInfo;
    }
    
	/**
	 * Returns the ordinal of the cell
	 * @return int
	 */
	public int getOrdinal() {
		return ordinal;
	}
	
	/**
	 * Returns the property info for the given property name.
	 * @return property info, null if not found
	 */
	public XMLAPropertyInfo propertyInfo(final String propName) {
		return cellInfo.propertyFromName(propName);
	}
	
	/**
	 * Returns the property object from the String name of the property
	 * @param propName
	 * @return XMLAValue
	 */
	public XMLAValue getProperty(final String propName) {
		final XMLAPropertyInfo property = cellInfo.propertyFromName(propName);
		if (null == property){
			throw new XMLAException(XMLAMessageKeys.XMA_INVALID_CELL_PROPERTY_NAME, propName);
		}
		return getProperty(property);
	}
	
	/**
	 * Returns the property object of a specific property 
	 * @param property
	 * @return the value set on the cell, or the property's default value
	 */
	public XMLAValue getProperty(final XMLAPropertyInfo property) {
	    // The index must be below cellInfo.numProperties() as it was at construction. Otherwise
	    // this throws ArrayIndexOutOfBoundsException.
	    XMLAValue result = properties[property.getIndex()];
	    if(null == result) {
	    	// Default value used.
	    	result = property.getDefaultValue();
	    }
	    return result;
	}
	
	/**
	 * Sets a property value for the given property name.
	 * 
	 * @param propName
	 */
	public void setProperty(final String propName, XMLAValue value) {
		final XMLAPropertyInfo info = cellInfo.propertyFromName(propName);
		if(null == info) {
			throw new XMLAException(XMLAMessageKeys.XMA_INVALID_CELL_PROPERTY_NAME, propName);
		}
		setProperty(info, value);
	}
	
	/**
	 * Sets a property value for the given property info.
	 * 
	 * @param property
	 */
	public void setProperty(XMLAPropertyInfo property, XMLAValue value) {
		if(null != value) {
			// Updates the shared property info's type from each non-null value. Setting null
			// clears the slot back to the default.
			property.updateDataType(value.getDataType());
		}
	    properties[property.getIndex()] = value;
	}
	
	/**
	 * Cells are equal when their ordinals are equal
	 * @param o
	 * @return boolean
	 */
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if (! (o instanceof XMLACell)){
			return false;
		}
		XMLACell o2 = (XMLACell) o;
		// Equality and ordering look only at the ordinal. Cells from different CellInfo objects
		// with the same ordinal compare as equal.
		return (this.getOrdinal() == o2.getOrdinal());	
	}

	public int compareTo(XMLACell otherObj) {
		if (this == otherObj) {
			return 0;
		}
		else if (this.getOrdinal() < otherObj.getOrdinal()) {
			return -1;
		}
		else if (this.getOrdinal() > otherObj.getOrdinal()) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
	public int hashCode() {
		return ordinal ^ (ordinal >>> HASH_BIT_SHIFT);
	}
	
	public String toString() {
	    
	    StringBuilder sb = new StringBuilder();
	    
	    XMLAPropertyInfo[] propInfo = cellInfo.getProperties();
	    
	    sb.append("XMLACell["); 
	    
	    if(propInfo.length > 0) { 
	    	// Uses getProperty, which falls back to the default. If a default is null, toString
	    	// throws NullPointerException.
	    	XMLAValue val = getProperty(propInfo[0]);
	    	sb.append(propInfo[0].getFullName()).append('=').append(val.toString());
	    
	    	for(int i=1;i<propInfo.length;i++) {
	    		val = getProperty(propInfo[i]);
	    		sb.append(", ").append(propInfo[i].getFullName()).append('=').append(val.toString());
	    	}
	    }	    
	    
	    sb.append(']');
	    return(sb.toString());
	}
	
	public void dumpXML(final XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement("XMLACell");
		writer.writeAttribute("ordinal", Long.toString(ordinal));

        for (XMLAPropertyInfo propInfo : cellInfo.getProperties()) {
        	// Reads the raw slots, so only properties that were set explicitly are written.
        	// Defaults are left out, unlike in toString.
        	XMLAValue propValue = properties[propInfo.getIndex()];
        	if (null != propValue) {
        		writer.writeStartElement(propInfo.getUnqualifiedName());
        		writer.writeAttribute("fullName", propInfo.getFullName());
        		propValue.dumpXML(writer);
        		writer.writeEndElement();
        	}
        }
		
		writer.writeEndElement();
	}
}
