package com.ibm.cognos.aurora.api.storage.data.tabular;

/**
 * A constraint on the values of a table column, with the SQL that states it.
 */
public enum ColumnConstraint
{
    NOT_NULL("NOT NULL"),
    NULL("NULL"),
    UNIQUE("UNIQUE"),
    PRIMARY_KEY("PRIMARY KEY");

    private final String mSQL;

    private ColumnConstraint(String sql)
    {
        mSQL = sql;
    }

    /**
     * Returns the SQL text that goes into a column definition.
     */
    public String toSQL()
    {
        return mSQL;
    }
}
