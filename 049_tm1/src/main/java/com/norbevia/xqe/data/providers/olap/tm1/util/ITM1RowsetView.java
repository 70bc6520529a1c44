/*
 * Declares read access to a rowset: a cursor moved by next and reset, plus lookups of a field's
 * index, type, qualified name and value on the current row. Every field operation has two forms,
 * one taking an enum constant T and one taking a field name string, so callers can use a fixed
 * field enum or names found at run time.
 */
package com.norbevia.xqe.data.providers.olap.tm1.util;

import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

public interface ITM1RowsetView<T extends java.lang.Enum<T>> {
    public long getRowCount() throws TM1Exception;
    public boolean next() throws TM1Exception;
    public void reset() throws TM1Exception;

    public boolean containsField(T field);
    public boolean containsField(String fieldName) throws TM1Exception;

    public long getFieldIndex(T field);
    public long getFieldIndex(String fieldName);

    public FieldType getFieldType(T field) throws TM1Exception;
    public FieldType getFieldType(String fieldName) throws TM1Exception;

    public String getQualifiedFieldName(T field);
    public String getQualifiedFieldName(String fieldName);

    public String getStringField(T field) throws TM1Exception;
    public String getStringField(String fieldName) throws TM1Exception;

    public boolean getBooleanField(T field) throws TM1Exception;
    public boolean getBooleanField(String fieldName) throws TM1Exception;

    public double getDoubleField(T field) throws TM1Exception;
    public double getDoubleField(String fieldName) throws TM1Exception;

    public long getIntegerField(T field) throws TM1Exception;
    public long getIntegerField(String fieldName) throws TM1Exception;
}
