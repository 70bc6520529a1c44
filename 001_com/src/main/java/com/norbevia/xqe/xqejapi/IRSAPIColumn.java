/*
 * Describes one result-set column: its data type, usage, name and nullability, its size as length,
 * precision and scale, and its display details such as currency code, label, format and
 * dependencies.
 */
package com.norbevia.xqe.xqejapi;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.rsapi.RSAPIUsage;

import java.util.List;

public interface IRSAPIColumn {
	public IDataType getDatatype();
	public RSAPIUsage getUsage();
	public String getName();
	public boolean getNullsOK();
	public int getLength();
	public int getPrecision();
	public int getScale();
	public String getCurrencyCode();
	public String getLabel();
	public String getFormat();
	public FormatId getFormatID();
	public String getFormatIDString();
	public List<String> getDependency();
	public boolean getIsCanonicalProperty();
}
