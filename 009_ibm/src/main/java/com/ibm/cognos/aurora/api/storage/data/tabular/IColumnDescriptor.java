package com.ibm.cognos.aurora.api.storage.data.tabular;

import java.util.EnumSet;

/**
 * A column of a table to create: its name, its identifier in the database, its type, constraints
 * and default, and whether it is generated.
 */
public interface IColumnDescriptor
{
    String getName();

    /**
     * The name used in SQL statements, which can differ from getName.
     */
    String getIdentifier();

    ColumnType getType();

    EnumSet<ColumnConstraint> getConstraints();

    Object getDefaultValue();

    boolean isAutoIncrement();

    boolean isGenerateAsIdentity();

    SequenceParameters getIdentityParameters();
}
