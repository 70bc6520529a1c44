package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.StringType;

import java.util.List;

/**
 * SQLIdentifier AST node. A special class to store the identifier parts that
 * make up the identifier.
 */
public class SQLIdentifier extends SQLExpression {

    /** the name separator character */
    static public final String NAME_SEPARATOR = ".";

    /** identifier chain property value name */
    public static final String PROP_OBJECT_IDENTIFIER_CHAIN = "identifierChain";
    /** "modelDatasource" property value name */
    public static final String PROP_STRING_MODEL_DATASOURCE = "modelDatasource";
    /** "database" property value name */
    public static final String PROP_STRING_DATABASE = "database";
    /** "catalog" property value name */
    public static final String PROP_STRING_CATALOG = "catalog";
    /** "schema" property value name */
    public static final String PROP_STRING_SCHEMA = "schema";
    /** "table" property value name */
    public static final String PROP_STRING_TABLE = "table";
    /** "name" property value name */
    public static final String PROP_STRING_NAME = "name";

    /** "connectionString" property value name */
    public static final String PROP_CONNECTION_STRING = "connectionString";
    
    /** "rawCatalog" property value name */
    public static final String PROP_STRING_RAW_CATALOG = "rawCatalog";
    
    /** "rawSchema" property value name */
    public static final String PROP_STRING_RAW_SCHEMA = "rawSchema";

    /**
     * "rawCmDatabaseName" property value name; holds the unexpanded database name,
     * which may be a macro or symbol.
     */
    public static final String PROP_STRING_RAW_CM_DATABASE_NAME = "rawCmDatabaseName";
    
    
    /** single quote */
    static public final String SINGLE_QUOTE = "'";

    /** a space for use in name with spaces */
    static public final String A_SPACE = " ";

    /**
     * The node type code passed here must stay equal to the value returned by getType, since both
     * identify this node kind.
     */
    static public Node jjtCreate(SQLParser p, int id) {
        return create(p, id, SQLNodeTypeEnum.SQLIDENTIFIER);
    }

    /**
     * Accept a visitor class for handling this SQLIdentifierNode.
     * 
     * @param visitor
     * @param capabilities
     */
    @Override
    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities capabilities) {
        visitor.visit(this, capabilities);
    }

    @Override
    public int getType() {
        return SQLNodeTypeEnum.SQLIDENTIFIER;
    }

    /**
     * Set the modelDatasource name for this identifier.
     * 
     * @param name
     *            the modelDatasource name
     */
    public void setModelDatasourceName(String name) {
        setPropertyValue(PROP_STRING_MODEL_DATASOURCE, name);
    }

    /**
     * Get the modelDatasource name for this identifier, if one was defined.
     * 
     * @return the modelDatasource name
     */
    public String getModelDatasourceName() {
        return (String) getPropertyValue(PROP_STRING_MODEL_DATASOURCE);
    }

    /**
     * Set the database name for this identifier.
     * 
     * @param database
     *            the database name
     */
    public void setDatabaseName(String database) {
        setPropertyValue(PROP_STRING_DATABASE, database);
    }

    /**
     * Get the database name for this identifier, if one was defined.
     * 
     * @return the database name
     */
    public String getDatabaseName() {
        return (String) getPropertyValue(PROP_STRING_DATABASE);
    }

    /**
     * Set the raw database (or connection) name for this data source.
     * @param database The raw database name (which may be a macro or symbol).
     */
    public void setRawCmDatabaseName(String database) {
        setPropertyValue(PROP_STRING_RAW_CM_DATABASE_NAME, database);
    }

    /**
     * Get the raw database (or connection) name for this data source.
     * @return The raw database name.
     */
    public String getRawCmDatabaseName() {
        // A raw name set explicitly wins; otherwise the expanded database name stands in, so
        // callers always get a name when either one is set.
        String dbName = (String) getPropertyValue(PROP_STRING_RAW_CM_DATABASE_NAME);
        
        if (dbName != null) {
            return dbName;
        } else {
            return getDatabaseName();
        }
    }
    /**
     * Sets the catalog name for this identifier.
     * 
     * @param catalog
     *            the catalog name
     */
    public void setCatalogName(String catalog) {
        setPropertyValue(PROP_STRING_CATALOG, catalog);
    }

    /**
     * Gets the catalog name for this identifier, if one is defined.
     * 
     * @return the catalog name
     */
    public String getCatalogName() {
        return (String) getPropertyValue(PROP_STRING_CATALOG);
    }
    
    /**
     * Sets the unexpanded catalog name for this identifier.
     * @param catalog The raw catalog name (which may be a macro or symbol).
     */
    public void setRawCatalogName(String catalog) {
        setPropertyValue(PROP_STRING_RAW_CATALOG, catalog);
    }

    /**
     * Gets the unexpanded catalog name for this identifier.
     * @return The raw catalog name.
     */
    public String getRawCatalogName() {
        // Falls back to the expanded catalog name when no raw catalog was recorded.
        String cat = (String) getPropertyValue(PROP_STRING_RAW_CATALOG);
        
        if (cat != null) {
            return cat;
        } else {
            return getCatalogName();
        }
    }
    

    /**
     * Sets the schema name for this identifier.
     * 
     * @param schema
     *            the schema name
     */
    public void setSchemaName(String schema) {
        setPropertyValue(PROP_STRING_SCHEMA, schema);
    }

    /**
     * Gets the schema name for this identifier, if one is defined.
     * 
     * @return the schema name
     */
    public String getSchemaName() {
        return (String) getPropertyValue(PROP_STRING_SCHEMA);
    }

    /**
     * Sets the unexpanded schema name for this identifier.
     * @param schema The raw schema name (which may be a macro or symbol).
     */
    public void setRawSchemaName(String schema) {
        setPropertyValue(PROP_STRING_RAW_SCHEMA, schema);
    }

    /**
     * Gets the raw schema name for this identifier, if one is defined.
     * @return The raw schema name.
     */
    public String getRawSchemaName() {
        // Falls back to the expanded schema name when no raw schema was recorded.
        String schema = (String) getPropertyValue(PROP_STRING_RAW_SCHEMA);
        
        if (schema != null) {
            return schema;
        } else {
            return getSchemaName();
        }
    }
    
    /**
     * Sets the table name for this identifier.
     * 
     * @param table
     *            the table name
     */
    public void setTableName(String table) {
        setPropertyValue(PROP_STRING_TABLE, table);
    }

    /**
     * Gets the table name for this identifier, if one is defined.
     * 
     * @return the table name
     */
    public String getTableName() {
        return (String) getPropertyValue(PROP_STRING_TABLE);
    }

    /**
     * Set the name for this identifier.
     * 
     * @param name
     *            the name
     */
    public void setName(String name) {
        setPropertyValue(PROP_STRING_NAME, name);
    }

    /**
     * Get the name for this identifier.
     * 
     * @return the identifier name
     */
    public String getName() {
        String name = (String) getPropertyValue(PROP_STRING_NAME);
        // An explicit name takes precedence; only when none is set is the last part of the
        // identifier chain used, for example "c" from the chain {"a", "b", "c"}. An empty or
        // absent chain leaves the result null.
        if (name == null) {
            String[] nameParts = getIdentifierChain();
            if (nameParts != null && nameParts.length > 0) {
                name = nameParts[nameParts.length - 1];
            }
        }
        return name;
    }

    /**
     * Sets the connection string for this identifier.
     * 
     * @param connectionString
     *            the connection string of data source for this identifier.
     */
    public void setConnectionString(String connectionString) {
        setPropertyValue(PROP_CONNECTION_STRING, connectionString);
    }

    /**
     * Gets the connection string of the data source for this identifier, if one is defined.
     * 
     * @return the connection string of data source
     */
    public String getConnectionString() {
        return (String) getPropertyValue(PROP_CONNECTION_STRING);
    }

    /**
     * Constructs and returns a fully qualified name of the form
     * [database.][catalog.][schema.][table.]name
     * 
     * @return the fully qualified name
     */
    public String getQualifiedName() {
        // Each qualifier is emitted only when set, so database "db" with table "t" and name "x"
        // gives "db.t.x". Nothing is quoted or escaped here, and a null name is appended as the
        // text "null".
        String dbName = getDatabaseName();
        String catalog = getCatalogName();
        String schema = getSchemaName();
        String table = getTableName();
        StringBuilder qName = new StringBuilder();
        if (dbName != null) {
            qName.append(dbName);
            qName.append(NAME_SEPARATOR);
        }
        if (catalog != null) {
            qName.append(catalog);
            qName.append(NAME_SEPARATOR);
        }
        if (schema != null) {
            qName.append(schema);
            qName.append(NAME_SEPARATOR);
        }
        if (table != null) {
            qName.append(table);
            qName.append(NAME_SEPARATOR);
        }
        qName.append(getName());
        return qName.toString();
    }

    /**
     * Get the identifier chain for this identifier.
     * 
     * @return the array of identifier parts
     */
    public String[] getIdentifierChain() {
        return (String[]) getPropertyValue(PROP_OBJECT_IDENTIFIER_CHAIN);
    }

    /**
     * set the identifierChain property using an array of Strings.
     * 
     * @param nameParts
     *            The array of strings which will be assigned as the identifier
     *            chain property value
     */
    public void setIdentifierChain(String[] nameParts) {
        setPropertyValue(PROP_OBJECT_IDENTIFIER_CHAIN, nameParts);
    }

    /**
     * set the identifierChain property using a list of Strings.
     * 
     * @param nameParts
     *            The list of strings which will be assigned as the identifier
     *            chain property value
     */
    public void setIdentifierChain(List<String> nameParts) {
        // The list is copied into a new array, so later changes to the list do not reach this
        // node.
        setPropertyValue(PROP_OBJECT_IDENTIFIER_CHAIN, nameParts.toArray(new String[nameParts.size()]));
    }

    /**
     * Appends the name to the buffer, delimited with the identifier quote string of the data
     * source (as SQLFunction does), without the quoting of names with spaces done for planning.
     */
    public static void delimitName(IDataSourceCapabilities capabilities, StringBuilder buffer, String name) {
        delimitName(buffer, name, capabilities.getIdentifierQuoteString(), false);
    }

    /**
     * Create a delimited string.
     * 
     * @param buffer
     *            The buffer onto which the delimited string will be appended.
     * @param name
     *            The string which will be delimited
     * @param delimiter
     *            The string used to delimit the specified string
     * @param forPlanning
     *            whether a name containing a space must be quoted
     */
    public static void delimitName(StringBuilder buffer, String name, String delimiter, boolean forPlanning) {
        // If this name has a space and we are planning, we must make sure it gets a quote
        if (forPlanning && name.contains(A_SPACE) && (delimiter == null || delimiter.length() == 0)) {
            // With no delimiter supplied, a planning name containing a space is wrapped in double
            // quotes so it stays one token.
            delimiter = "\"";
        }

        if (delimiter == null || delimiter.length() == 0) {
            buffer.append(name);
        } else {
            buffer.append(delimiter);
            if (name.contains(delimiter)) {
                // The delimiter is used as a regular expression by split, so it works as a literal
                // only when it holds no regex metacharacters. The limit of -1 keeps trailing empty
                // tokens, so a delimiter at the end of the name is still doubled.
                String[] tokens = name.split(delimiter, -1);
                for (int idx = 0; idx < tokens.length; idx++) {
                    buffer.append(tokens[idx]);
                    if (idx < tokens.length - 1) {
                        // Each embedded delimiter is written twice, the SQL convention for
                        // escaping a quote inside a quoted name; for example, with delimiter " the
                        // name a"b becomes "a""b".
                        buffer.append(delimiter);
                        buffer.append(delimiter);
                    }
                }

            } else {
                buffer.append(name);
            }
            buffer.append(delimiter);
        }
    }

    /**
     * Replace all instances of a single quote with two single quotes.
     * 
     * @param name
     *            the string to be converted
     * @return the converted string
     */
    public static String escapeSingleQuotes(String name) {
        if (name.contains(SINGLE_QUOTE)) {
            StringBuilder buffer = new StringBuilder();
            // A limit of -1 keeps trailing empty tokens, so "it'" becomes "it''" and no quote at
            // the end is lost.
            String[] tokens = name.split(SINGLE_QUOTE, -1);
            for (int idx = 0; idx < tokens.length; idx++) {
                buffer.append(tokens[idx]);
                if (idx < tokens.length - 1) {
                    buffer.append(SINGLE_QUOTE);
                    buffer.append(SINGLE_QUOTE);
                }
            }
            return buffer.toString();
        } else {
            return name;
        }
    }

    /**
     * Drop the existing qualifiers on this identifier.
     */
    public void dropQualifiers() {
        // Only the four qualifiers are removed; the name, the identifier chain and the raw names
        // stay, so getRawCatalogName and related getters can still return a raw value.
        removeProperty(PROP_STRING_DATABASE);
        removeProperty(PROP_STRING_CATALOG);
        removeProperty(PROP_STRING_SCHEMA);
        removeProperty(PROP_STRING_TABLE);
    }

    /**
     * Copy the qualifiers from the given SQLIdentifier node.
     * 
     * @param node
     *            the node to copy the qualifiers from
     */
    public void setQualifiers(SQLIdentifier node) {
        // Null qualifiers on the source are copied as well, so this overwrites every qualifier
        // rather than merging with existing ones.
        setDatabaseName(node.getDatabaseName());
        setCatalogName(node.getCatalogName());
        setSchemaName(node.getSchemaName());
        setTableName(node.getTableName());
    }

    @Override
    public IDataType getDataType() {
        // Just return something for now
        return StringType.DEFAULTSTRINGTYPE;
    }

    @Override
    public boolean isConstantValue() {
        // We shouldn't be pulling this in the optimizations, if it
        // were a constant, the optimization pass should have removed
        // it
        return false;
    }
    
    /**
     * Checks if any of the raw (unexpanded) database, catalog or schema names has been set.
     * @return True if any of the raw names is defined.
     */
    public boolean containsExpandedMacros() {
        // Only the raw properties are tested, since their getters fall back to the expanded names
        // and would report true whenever any expanded name is set.
        if (getPropertyValue(PROP_STRING_RAW_CM_DATABASE_NAME) != null || getPropertyValue(PROP_STRING_RAW_CATALOG) != null
                || getPropertyValue(PROP_STRING_RAW_SCHEMA) != null) {
            return true;
        }
        return false;
    }
}
