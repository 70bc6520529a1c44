package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.NullType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.util.xml.XMLWriter;
import com.ibm.icu.text.Collator;

/**
 * Value marking a variable that has no value; every instance equals every other and reports itself
 * as null.
 */
public class MXUndefined implements IValue {

	public MXUndefined() {
		setNull();
	}

	public String getString() {
		// Text form used in output, whereas toString gives the bracketed form used in traces.
		return "undefined";
	}
	
	public String toString() {
		return "<undefined>";
	}


	public int hashCode() {
		// Shares the null string hash so the hash stays consistent with equals across all
		// instances.
		return NullValue.NULL_STRING_HASH;
	}
	
	public boolean equals(Object obj) {
		return obj instanceof MXUndefined;		
	}
	public int compareTo(Object o) {
		// Undefined values sort after anything that is not undefined.
		return (o instanceof MXUndefined) ? 0 : 1;
	}

	 /**
     * Return the data type object that represents the type of this data value.
     * 
     * @return The data type object.
     * 
     * @see com.norbevia.xqe.data.types.IDataType
     */
	public IDataType getDataType() {
		return NullType.NULLTYPE;
	}
		
	public void release() {
		
	}
		
     /**
     * Returns <code>true</code> if this value represents a primitive.
     * 
     * @return <code>true</code> if this value represents a primitive.
     */
	public boolean isPrimitive() {
		return true;
	}
		
    /**
     * Returns <code>true</code> if this value represents a metadata value.
     * 
     * @return <code>true</code> if this value represents a metadata value.
     */
	public boolean isMetadata() {
		return false;
	}
		
    /**
     * Returns <code>true</code> if this value represents a ResultSet.
     * 
     * @return <code>true</code> if this value represents a ResultSet.
     */
	public boolean isResultSet() {
		return false;
	}
		
    /**
     * Returns <code>true</code> if this value represents an empty value.
     * 
     * @return <code>true</code> if this value represents an empty value.
     */
	public boolean isNull() {
		return true;
	}

	public void setNull() {
		
	}
	
	public void toXML(XMLWriter xmlWriter) {
		
	}
		
	public Object toJSON(){
		return null;
	}
		
	/**
	 * Copying gives null, not another undefined value.
	 */
	public Object copy() {
		return null;
	}
		
	public void copyFrom(IValue value) {
		
	}
	
	public Object hashKey() {
		return null;
	}
	
	public Object hashKey(Collator collator) {
		return null;
	}
	

	public int fastHash() {
		return 0;
	}

	
	public int sizeOf() {
		return 0;
	}        
	
}
