/*
 * Holds a column's name, nullability and type, set once in the constructor, which rejects a null
 * name or type.
 */
package com.ibm.bi.platform.datasetutils.metadata;

import com.ibm.bi.platform.datasetutils.metadata.types.Type;

/**
 * Immutable column description.
 */
public class Column implements ColumnMetadata
{
    private final String name;
    private final boolean nullable;
    private final Type type;

    public Column(String name, boolean nullable, Type type)
    {
        if (name == null || type == null)
        {
            throw new IllegalArgumentException("A column needs a name and a type");
        }
        this.name = name;
        this.nullable = nullable;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        // A non-nullable int column named id prints as "id INT NOT NULL"; a nullable column adds
        // nothing after the type.
        return name + " " + type + (nullable ? "" : " NOT NULL");
    }
}
