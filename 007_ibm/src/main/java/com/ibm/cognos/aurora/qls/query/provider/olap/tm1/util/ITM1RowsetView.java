/*
 * Defines read access to a rowset in which each field can be named either by a constant of the
 * enum type T or by a string. Rows are walked with next and reset, and the typed getters read one
 * field of the current row. Each lookup comes as a pair of overloads, one keyed by T and one keyed
 * by String.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import com.ibm.norbevia.tm1.FieldType;
import com.ibm.norbevia.tm1.TM1Exception;

public interface ITM1RowsetView<T extends Enum<T>>
{
    long getRowCount() throws TM1Exception;
    boolean next() throws TM1Exception;
    void reset() throws TM1Exception;
    
    boolean containsField(T accessor);
    boolean containsField(String resultSetName) throws TM1Exception;
    
    long getFieldIndex(T accessor);
    long getFieldIndex(String qualifiedName);
    FieldType getFieldType(T accessor) throws TM1Exception;
    FieldType getFieldType(String resultSetName) throws TM1Exception;
    /**
     * Maps a lookup name to the full field name as the rowset reports it.
     */
    String getQualifiedFieldName(T accessor);
    String getQualifiedFieldName(String resultSetName);
    
    String getStringField(T accessor) throws TM1Exception;
    String getStringField(String resultSetName) throws TM1Exception;
    
    boolean getBooleanField(T accessor) throws TM1Exception;
    boolean getBooleanField(String resultSetName) throws TM1Exception;
    
    double getDoubleField(T accessor) throws TM1Exception;
    double getDoubleField(String resultSetName) throws TM1Exception;
    
    long getIntegerField(T accessor) throws TM1Exception;
    long getIntegerField(String resultSetName) throws TM1Exception;
}
