/*
 * Holds the parts of a qualified SQL name (database, catalog, schema, table and the object's own
 * name) as string properties in the inherited property store, one key per part. Each get/set pair
 * reads and writes just its own key, so a part that was never set comes back as null. A static
 * helper appends one name part to a buffer, wrapped in a delimiter when one is given.
 */
package com.ibm.cognos.aurora.qls.query.planner.ast.sql;

public abstract class SQLIdentifier extends SQLExpression
{
	public static final String NAME_SEPARATOR = ".";
    public static final String PROP_STRING_DATABASE = "database";
    public static final String PROP_STRING_CATALOG = "catalog";
    public static final String PROP_STRING_SCHEMA = "schema";
    public static final String PROP_STRING_TABLE = "table";
    public static final String PROP_STRING_NAME = "name";

    public void setDatabaseName(String database)
    {
        setPropertyValue(PROP_STRING_DATABASE, database);
    }

    public String getDatabaseName()
    {
        return (String) getPropertyValue(PROP_STRING_DATABASE);
    }

    public void setCatalogName(String catalog)
    {
        setPropertyValue(PROP_STRING_CATALOG, catalog);
    }

    public String getCatalogName()
    {
        return (String) getPropertyValue(PROP_STRING_CATALOG);
    }

    public void setSchemaName(String schema)
    {
        setPropertyValue(PROP_STRING_SCHEMA, schema);
    }

    public String getSchemaName()
    {
        return (String) getPropertyValue(PROP_STRING_SCHEMA);
    }

    public void setTableName(String table)
    {
        setPropertyValue(PROP_STRING_TABLE, table);
    }

    public String getTableName()
    {
        return (String) getPropertyValue(PROP_STRING_TABLE);
    }

    public void setName(String name)
    {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    public String getName()
    {
        return (String) getPropertyValue(PROP_STRING_NAME);
    }

    /**
     * Surround the name with quotes and if the name contains a quote sign, then quote the quote
     */
    public static void delimitName( StringBuilder buffer, String name, String delimiter)
    {
    	//Without a delimiter the name is appended as is
    	if(delimiter==null || delimiter.length() == 0){
    		buffer.append( name);
    		return;
    	}
    	// The opening delimiter is written before any content is checked, and the closing one is
    	// written after the name, so the output is always wrapped once.
    	buffer.append( delimiter);
		// A delimiter inside the name is doubled so it is not read as the end of the name: with
		// delimiter " the name a"b is written as "a""b".
		if( name.contains( delimiter)) {
			buffer.append( name.replace( delimiter, delimiter + delimiter));
		} else {
			buffer.append( name);
		}
        buffer.append( delimiter);
    
    }
}
