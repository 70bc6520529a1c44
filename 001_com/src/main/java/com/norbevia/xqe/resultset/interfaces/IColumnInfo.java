/*
 * Describes one result-set column: its data type, name and label, whether it may hold nulls,
 * whether it acts as a dimension or a measure, and its Unicode normalization form. It can be
 * encoded, persisted and copied into a concrete ColumnInfo.
 */
package com.norbevia.xqe.resultset.interfaces;

import com.norbevia.xqe.ast.IXQEPersist;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;

import java.text.Normalizer;

/**
 * An interface that reflects the metadata information on a column of a result set
 */
public interface IColumnInfo extends IEncodable, IXQEPersist
{
	public IDataType getDataType();
	public void setDataType(IDataType t);
	public String getName();
	public String getLabel();
	public ColumnInfo copy();
    public boolean isNullable();
    public void setNullable(boolean nullable);
    public boolean isDimension();
	public boolean isMeasure();
	public boolean isNormalized();
	public void setNormalizationForm(Normalizer.Form form);
	public Normalizer.Form getNormalizationForm();	
    public boolean isString();
    public boolean isNumeric();
    public boolean isSorted();
}
