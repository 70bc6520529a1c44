/*
 * Describes the columns of a result set as column descriptions read by index. Other descriptions
 * can be appended whole or one column at a time, and the whole layout can be copied out, copied in
 * or written as formatted XML.
 */
package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.text.Normalizer;

/**
 * An interface that defines the metadata for a result set.
 */
public interface IRowsetInfo extends IEncodable, IXQEPersist
{
	public IColumnInfo[] getColumnInfos();
	public void add(IRowsetInfo info);
	public void addColumnInfo(IColumnInfo info);
	public IRowsetInfo copy();
	public void copyFrom(IRowsetInfo rowInfo);
	
	public IColumnInfo getColumnInfo(int index);
    public int getNumColumns();
	
	public IDataType getDataType();
	public void setNormalizationForm(Normalizer.Form form);
	
	public void dumpFormattedXMLResult(XMLWriter writer);
}
