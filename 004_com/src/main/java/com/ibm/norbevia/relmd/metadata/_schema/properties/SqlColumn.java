/*
 * Describes a column's SQL type: a data type name, an optional size, precision, scale,
 * nullability, default value and collation, and a source type. Each optional value has a boxed
 * Boolean presence method, so both the flag and the value may be null.
 */
package com.ibm.norbevia.relmd.metadata._schema.properties;

public interface SqlColumn
{

    public static enum SourceType
    {
        native_,
        frameworkManager
    }

    // Getters
    public String datatype();
    public Boolean hasSize();
    public Integer size();
    public Boolean hasPrecision();
    public Integer precision();
    public Boolean hasScale();
    public Integer scale();
    public Boolean hasIsNullable();
    public Boolean isNullable();
    public Boolean hasDefaultValue();
    public String defaultValue();
    public Boolean hasCollationSequence();
    public String collationSequence();
    public SourceType sourceType();
}
