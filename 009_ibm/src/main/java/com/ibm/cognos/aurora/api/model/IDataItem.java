package com.ibm.cognos.aurora.api.model;

import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalMetadata;
import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.decor.IValueDecoration;
import com.ibm.cognos.aurora.api.query.data.IValueIterator;
import com.ibm.cognos.aurora.api.util.IBinaryEncodable;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;

import java.util.Set;

/**
 * A single column-like data item, identified by a multi-part id and placed in one container.
 */
public interface IDataItem 
extends IBinaryEncodable
{
	MultiPartIdentifier getId();
	
	IPhysicalMetadata getPhysicalMetadata();
	
	IDataContainer getContainer();
	
	void setContainer(IDataContainer container);
	
	// There are 2 sorts of names: ShortName and Name
	//   + ShortName is just the last component of the dotted data item name
	//   + Name is the entire data item name
    // For example, if the QUALIFIED name of a column is "SCHEMA.TABLE.COL" 
    // consisting of table name ("SCHEMA.TABLE") and column name ("COL"), 
    // then the short name is "COL" and the name is "SCHEMA.TABLE.COL".
	//
	// Under the covers: ShortName = Id.Last, QualifiedName = Id
	String getName();
	
	/**
	 * Returns all property names
	 * @return
	 */
	String[] getPropertyNames();
	
	/**
	 * Returns the property value of the associated name, or null if such property is absent.
	 * @param name
	 * @return
	 */
	IValue getProperty(String name);
	
	/**
	 * getProperty returns null when a property is absent, so callers must handle null.
	 */
	void setProperty(String name, IValue value);
	
	IDataType getDataType();
	
	IDataItemStats getStats();
	
	Set<IValueDecoration> getValueDecorations();
	
	/**
	 * Both fetch methods start at a zero-based offset; the unique variant returns each distinct
	 * value once.
	 */
	IValueIterator fetchValues(long offset);
	
	IValueIterator fetchUniqueValues(long offset);
	
}
