package com.ibm.cubeservices.metadata.api;

import com.ibm.jndisp.util.TextArrayRef;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * This class represents a column in the dimension (cursor) definition.
 * A column must contain a column name, a table name, and a table schema name,
 * i.e. the complete name of the column.
 */
public class Column extends MetaObjectBase {
    /**
     * The three name parts are kept separately; the inherited schema and name are derived from
     * them only at construction, so later setters do not refresh them.
     */
    private String mTableSchema;
    private String mTableName;
    private String mColumnName;

    /** The column data type, read from the database catalog. */ 
    private DataType mDataType = null;

    /**
     * Creates a column.
     * 
     * @param tableSchema the column table schema
     * @param tableName the column table name
     * @param columnName the column name
     */
    public Column(String tableSchema, String tableName, String columnName) {
        // The base constructor gets placeholder values that are overwritten just below once the
        // parts are known.
        super("NA", "NA");
        setTableSchema(tableSchema);
        setTableName(tableName);
        setColumnName(columnName);
        // Schema and name are set from the stored parts, so the name reads "TABLE.COLUMN", e.g.
        // table "SALES" and column "AMOUNT" give "SALES.AMOUNT".
        setSchema(getTableSchema());
        setName(getTableName() + "." + getColumnName());
        setObjectType(13);
    }

    /**
     * Constructs a Column object by reading an XML formatted string.
     * 
     * @param inString an XML formatted string
     */
    Column(String inString) {
        super("NA", "NA"); // call base class constructor with fake arguments
        // Each attribute is searched from position 0, so the order of the three lookups does not
        // matter; a missing attribute leaves its field null.
        findAndSetColumnName(inString, 0);
        findAndSetTableSchema(inString, 0);
        findAndSetTableName(inString, 0);
        // This must follow the three lookups because it reads the fields they set; a missing table
        // name yields "null.COLUMN".
        setSchema(getTableSchema());
        setName(getTableName() + "." + getColumnName());
        setObjectType(13);
    }

    /**
     * Returns the column name string with quotation marks added.
     * 
     * @return column name string with quotation marks added
     */
    public String getQuotedColumnName() {
        return checkAndSurroundWithQuotes(mColumnName);
    }

    /**
     * Returns the column name string.
     * 
     * @return column name string
     */
    public String getColumnName() {
        return mColumnName;
    }

    /**
     * Sets the column name string.
     * 
     * @param columnName column name string
     */
    public void setColumnName(String columnName) {
        mColumnName = columnName;
    }

    /**
     * Returns the schema name string of the column.
     * 
     * @return schema name string
     */
    public String getTableSchema() {
        return mTableSchema;
    }

    /**
     * Sets the schema name string of the column.
     * 
     * @param tableSchema schema name string of the column
     */
    public void setTableSchema(String tableSchema) {
        mTableSchema = tableSchema;
    }

    /**
     * Returns the table name string of the column with quotation marks added.
     * 
     * @return table name string of the column with quotation marks added
     */
    public String getQuotedTableName() {
        return checkAndSurroundWithQuotes(mTableName);
    }

    /**
     * Returns the table name string of the column.
     * 
     * @return table name string of the column
     */
    public String getTableName() {
        return mTableName;
    }

    /**
     * Sets the table name string of the column.
     * 
     * @param tableName the table name string of the column
     */
    public void setTableName(String tableName) {
        mTableName = tableName;
    }

    /**
     * Returns the string "TABLE_SCHEMA.\"TABLE_NAME\"".
     * 
     * @return returns the string "TABLE_SCHEMA.\"TABLE_NAME\""
     */
    public String getSchemaAndQuotedTableName() {
        return (getTableSchema() + "." + getQuotedTableName());
    }

    /**
     * Returns the string "TABLE_SCHEMA.TABLE_NAME".
     * 
     * @return returns the string "TABLE_SCHEMA.TABLE_NAME"
     */
    public String getSchemaAndTableName() {
        return (getTableSchema() + "." + getTableName());
    }

    /**
     * Changes the string "'" in the string value to the string "''".
     * 
     * @param value the string for checking
     * @return the modified string
     */
    public static String checkAndHandleApostrophe(String value) {
        // The single quotes in the string must be handled differently
        if (value.contains("'")) {
            // The pattern doubles every apostrophe, e.g. O'Brien becomes O''Brien, as SQL string
            // literals require. The input must not be null.
            Pattern pattern = Pattern.compile("'");
            value = pattern.matcher(value).replaceAll("''");
        }
        return value;
    }

    /**
     * Finds and sets the column name attribute.
     * 
     * @param inString the input string
     * @param index the start position of the input string for finding
     * @return the next position in the current string after finding the attribute value
     */
    int findAndSetColumnName(String inString, int index) {
        Vector<String> myVector = new Vector<String>(1, 1);
        int endIndex = extractFieldValue(inString, "name", index, myVector);

        // A result of -1 means the attribute was not found; the field is left unchanged and -1 is
        // passed back to the caller.
        if (endIndex == -1) {
            return endIndex;
        }

        String value = myVector.get(0);
        value = convertFromXMLChars(value);
        // Quotes are stripped before apostrophes are doubled, so the stored value is unquoted but
        // has its apostrophes escaped.
        value = checkAndRemoveQuotes(value);
        value = checkAndHandleApostrophe(value);
        setColumnName(value);
        return endIndex;
    }

    /**
     * Finds and sets the table schema name attribute.
     * 
     * @param inString the input string
     * @param index the start position of the input string for finding
     * @return the next position in the current string after finding the attribute value
     */
    int findAndSetTableSchema(String inString, int index) {
        Vector<String> myVector = new Vector<String>(1, 1);
        int endIndex = extractFieldValue(inString, "tableSchema", index, myVector);

        if (endIndex == -1) {
            return endIndex;
        }

        String value = myVector.get(0);
        value = convertFromXMLChars(value);
        value = checkAndRemoveQuotes(value);
        value = checkAndHandleApostrophe(value);
        setTableSchema(value);
        return endIndex;
    }

    /**
     * Finds and sets the table name attribute.
     * 
     * @param inString the input string
     * @param index the start position of the input string for finding
     * @return the next position in the current string after finding the attribute value
     */
    int findAndSetTableName(String inString, int index) {
        Vector<String> myVector = new Vector<String>(1, 1);
        int endIndex = extractFieldValue(inString, "tableName", index, myVector);

        if (endIndex == -1) {
            return endIndex;
        }

        String value = myVector.get(0);
        value = convertFromXMLChars(value);
        value = checkAndRemoveQuotes(value);
        value = checkAndHandleApostrophe(value);
        setTableName(value);
        return endIndex;
    }

    /**
     * Outputs the object state.
     */
    @Override
    void dump(int indent, boolean bChildren) {
        for (int i = 0; i < indent; i++) {
            System.out.print(" ");
        }
        System.out.println("-------------------------------------------------------------");

        for (int i = 0; i < indent; i++) {
            System.out.print(" ");
        }
        // Each part is wrapped in '#' so that leading or trailing blanks, or a null, show up in
        // the dump.
        String label = "#" + getTableSchema() + "#" + ".#" + getTableName() + "#.#" + getColumnName() + "#";
        System.out.println("Column: " + label);
    }

    /**
     * Generates an R3 XML string for the current instance.
     * A line break sequence "\r\n" will be added at the end of the string.
     * 
     * @return the generate XML string by this instance
     */
    String getXMLOutput() {
        // Values are converted to XML characters on output, the reverse of the decoding done when
        // parsing, so a written column can be read back by the string constructor.
        String xml = "<column " + 
                "name=" + "\"" + convertToXMLChars(getColumnName()) + "\"";
        xml += " " + "tableSchema=" + "\"" + convertToXMLChars(getTableSchema()) + "\"";
        xml += " " + "tableName=" + "\"" + convertToXMLChars(getTableName()) + "\"/>" + "\r"
                + "\n";

        return xml;
    }

    /**
     * Generates an R3 XML string for the current instance, and writes the string
     * to the output stream specified by the input parameter.
     * 
     * @param outputDev the output stream instance for writing the generated string
     */
    protected void writeXMLString(Object outputDev) {
        // Only these three output types are written; any other object is ignored without a
        // message, and write errors are only printed.
        try {
            if (outputDev instanceof FileWriter) {
                FileWriter fw = (FileWriter) outputDev;
                fw.write(getXMLOutput());
            } else if (outputDev instanceof OutputStreamWriter) {
                OutputStreamWriter osw = (OutputStreamWriter) outputDev;
                osw.write(getXMLOutput());
            } else if (outputDev instanceof TextArrayRef) {
                TextArrayRef ref = (TextArrayRef) outputDev;
                ref.appendText(getXMLOutput());
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Generates a tree node structure for displaying.
     * 
     * @param node current node for building the sub trees.
     */
    void populateTreeNode(DefaultMutableTreeNode node) {
        // create a tree node for this object
        DefaultMutableTreeNode myColumnNode = new DefaultMutableTreeNode(toString());

        // add this tree node to input node
        node.add(myColumnNode);

        // create tree nodes for the attributes
        DefaultMutableTreeNode myTableSchemaLabelNode = new DefaultMutableTreeNode("TableSchema: " + getTableSchema());
        myColumnNode.add(myTableSchemaLabelNode);

        DefaultMutableTreeNode myTableNameLabelNode = new DefaultMutableTreeNode("TableName: " + getTableName());
        myColumnNode.add(myTableNameLabelNode);

        DefaultMutableTreeNode myColumnNameLabelNode = new DefaultMutableTreeNode("ColumnName: " + getColumnName());
        myColumnNode.add(myColumnNameLabelNode);
    }

    /** Gets the column data type from DB2 system catalog and saved in the DataType object. */
    protected void getSetDataType() throws MetadataException.DBConnectionNotExist, MetadataException.ColumnNotExist,
            MetadataException.UnsupportedDataType {
        // This walks up the parent chain to the owning MDSchema for its connection. A column with
        // no MDSchema ancestor fails once getParent returns null.
        MetaObjectBase parent = this;
        while (!(parent instanceof MDSchema)) {
            parent = parent.getParent();
        }
        Connection con = ((MDSchema) parent).getConnection();
        if (con == null) {
            throw new MetadataException.DBConnectionNotExist();
        }

        try {
            PreparedStatement stmt = null;
            ResultSet rs = null;
            Boolean isAlias = false; 
            String sqlStatement = null;

            // Aliases are followed until a non-alias table is reached, replacing the stored schema
            // and table name with the base object each time. An alias cycle would loop forever.
            do { //resolve the alias
                // The catalog is chosen from the product version: a version containing "DSN" uses
                // the z/OS SYSIBM tables, and anything else uses SYSCAT.
                if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1)
                    sqlStatement = "SELECT TYPE, RTRIM(BASE_TABSCHEMA), RTRIM(BASE_TABNAME)"
                        + " FROM SYSCAT.TABLES WHERE TABSCHEMA = ? AND TABNAME = ?";
                else //DB2/z
                    sqlStatement = "SELECT TYPE, RTRIM(TBCREATOR), RTRIM(TBNAME)"
                        + " FROM SYSIBM.SYSTABLES WHERE CREATOR = ? AND NAME = ?";

                stmt = con.prepareStatement(sqlStatement);
                stmt.setString(1, mTableSchema);
                stmt.setString(2, checkAndRemoveQuotes(mTableName));
                rs = stmt.executeQuery();

                // The statement and result set are closed by hand before throwing, because the
                // catch below handles only SQLException.
                if (!rs.next()) {
                    rs.close();
                    stmt.close();
                    throw new MetadataException.ColumnNotExist(new Object[] {this});
                }

                // Type "A" marks an alias in the catalog. Columns 2 and 3 give the base schema and
                // table, which the next pass then looks up.
                if (rs.getString(1).equals("A")) {
                    isAlias = true;
                    mTableSchema = rs.getString(2);
                    mTableName = rs.getString(3);
                } else {
                    isAlias = false;
                }
                rs.close();
                stmt.close();
            } while (isAlias == true);

            if (con.getMetaData().getDatabaseProductVersion().indexOf("DSN") == -1)
                sqlStatement = "SELECT COLNAME, RTRIM(TYPENAME), RTRIM(TYPESCHEMA), LENGTH, SCALE, RTRIM(NULLS)"
                    + " FROM SYSCAT.COLUMNS WHERE TABSCHEMA = ? AND TABNAME = ? AND COLNAME = ?"; 
            else //DB2/z
                sqlStatement = "SELECT NAME, RTRIM(TYPENAME), RTRIM(TYPESCHEMA), LENGTH, SCALE, RTRIM(NULLS)"
                    + " FROM SYSIBM.SYSCOLUMNS WHERE TBCREATOR = ? AND TBNAME = ? AND NAME = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, mTableSchema);
            stmt.setString(2, checkAndRemoveQuotes(mTableName));
            stmt.setString(3, checkAndRemoveQuotes(mColumnName));
            rs = stmt.executeQuery();

            //get the type of the column
            if (!rs.next()) {
                rs.close();
                stmt.close();
                throw new MetadataException.UnsupportedDataType(new Object[] {"column", this});
            } else {
                if (mDataType == null)
                    mDataType = new DataType();

                mDataType.setName(rs.getString(2));
                // The z/OS catalog spells this type "TIMESTMP"; it is changed to "TIMESTAMP" so
                // the cast form below matches it.
                if (mDataType.getName().compareTo("TIMESTMP") == 0)
                    mDataType.setName("TIMESTAMP");
                mDataType.setSchema(rs.getString(3));
                mDataType.setLength(rs.getInt(4));
                mDataType.setScale(rs.getInt(5));
                // Catalog "N" means not nullable; every other value is treated as nullable.
                if (rs.getString(6).equals("N"))
                    mDataType.setNullIndicator(false);
                else
                    mDataType.setNullIndicator(true);
            }

            // Only built-in types, whose type schema is SYSIBM, are accepted. A column of a
            // user-defined type keeps its DataType but still fails here.
            if (!mDataType.getSchema().equals("SYSIBM")) {
                rs.close();
                stmt.close();
                throw new MetadataException.UnsupportedDataType(new Object[] {"column",  this});
            }

            rs.close();
            stmt.close();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MetadataException.DBConnectionNotExist();
        }
    }

    /**
     * Generates the type form like "CAST('' AS CHAR)" for the P1 template definition.
     * Table name and column name are parepared at first for retriving the DB2 data type.
     * 
     * @return the type form like "CAST('' AS CHAR)"
     */
    protected String getCastTypeForm()
        throws MetadataException.DBConnectionNotExist, MetadataException.ColumnNotExist,
            MetadataException.UnsupportedDataType {
        //get the data type
        StringBuffer form = new StringBuffer("CAST(");
        String dataType = null;
        int typeLength = 0;
        int typeScale = 0;

        // The catalog is queried only on the first call; later calls reuse the cached type.
        if (mDataType == null)
            getSetDataType();

        dataType = mDataType.getName();

        typeLength = mDataType.getLength();
        typeScale = mDataType.getScale();
    
        // The first operand is a typed placeholder value. A nullable column always uses NULL,
        // whatever its type.
        if (mDataType.getNullIndicator())
            form.append("NULL AS "); //nullable column
        else {
            if ((dataType.compareToIgnoreCase("VARCHAR") == 0) ||
                (dataType.compareToIgnoreCase("LONG VARCHAR") == 0) ||
                (dataType.compareToIgnoreCase("CHAR") == 0) ||
                (dataType.compareToIgnoreCase("CHARACTER") == 0) ||
                (dataType.compareToIgnoreCase("CLOB") == 0) ||
                (dataType.compareToIgnoreCase("BLOB") == 0))
                form.append("'' AS ");
            else if ((dataType.compareToIgnoreCase("GRAPHIC") == 0) ||
                (dataType.compareToIgnoreCase("VARGRAPHIC") == 0) ||
                (dataType.compareToIgnoreCase("DBCLOB") == 0) ||
                (dataType.compareToIgnoreCase("LONG VARGRAPHIC") == 0))
                form.append("G'' AS ");
            else if ((dataType.compareToIgnoreCase("INTEGER") == 0) ||
                (dataType.compareToIgnoreCase("SMALLINT") == 0) ||
                (dataType.compareToIgnoreCase("BIGINT") == 0))
                form.append("1 AS ");
            else if ((dataType.compareToIgnoreCase("DECIMAL") == 0) ||
                (dataType.compareToIgnoreCase("REAL") == 0) ||
                (dataType.compareToIgnoreCase("DOUBLE") == 0) ||
                (dataType.compareToIgnoreCase("NUMBERIC") == 0) ||
                (dataType.compareToIgnoreCase("FLOAT") == 0))
                form.append("1.0 AS ");
            else if ((dataType.compareToIgnoreCase("TIME") == 0) ||
                (dataType.compareToIgnoreCase("TIMESTAMP") == 0))
                form.append("CURRENT TIMESTAMP AS ");
            else if (dataType.compareToIgnoreCase("DATE") == 0)
                form.append("CURRENT DATE AS ");
            else
                form.append("NULL AS ");
        }

        // The second operand is the target type. DECIMAL and NUMERIC carry both precision and
        // scale, e.g. DECIMAL(10,2); the length-only types give forms such as CHAR(20); all other
        // types use the bare name.
        if ((dataType.compareToIgnoreCase("DECIMAL") == 0) ||
            (dataType.compareToIgnoreCase("NUMERIC") == 0))
            form.append(dataType + "(" + typeLength + "," + typeScale + ")");
        else if ((dataType.compareToIgnoreCase("INTEGER") == 0) ||
            (dataType.compareToIgnoreCase("LONG VARCHAR") == 0) ||
            (dataType.compareToIgnoreCase("LONG VARGRAPHIC") == 0))
            form.append(dataType);
        else if ((dataType.compareToIgnoreCase("GRAPHIC") == 0) ||
            (dataType.compareToIgnoreCase("VARGRAPHIC") == 0) ||
            (dataType.compareToIgnoreCase("LOB") == 0) ||
            (dataType.compareToIgnoreCase("CHAR") == 0) ||
            (dataType.compareToIgnoreCase("VARCHAR") == 0) ||
            (dataType.compareToIgnoreCase("BINARY") == 0))
            form.append(dataType + "(" + typeLength + ")");
        else
            form.append(dataType);

        form.append(")");
        return form.toString();
    }

    /**
     * Verifies the column by reading its data type from the database catalog.
     * 
     * @param option the verification option
     * @param mdMessage the object for recording the verification message
     * @return true if the column is valid, otherwise false
     */
    @Override
    public boolean verify(int option, MetadataMessage mdMessage) {
        boolean isValid = true;
        // Create a invalid object
        MetaInvalidObject invalidObj = new MetaInvalidObject(this);
        // Clear out previous invalid objects
        clearInvalidObjects();

        // verify the column data type
        try {
            // The type is read again when verify status 2 is set, even if it is already cached.
            if ((mDataType == null) || (getVerifyStatus() == MetaObjectBase.UNCHECKED))
                getSetDataType();
        } catch (MetadataException.ColumnNotExist e) {
            Object[] arguments = { mTableSchema + "." + mTableName + "." + mColumnName };
            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST, arguments);
            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_COLUMN_DOES_NOT_EXIST, errorMessage)) {
                logMessage(errorMessage, 2, mdMessage);
            }
            isValid = false;
        } catch (MetadataException.DBConnectionNotExist e) {
            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_API_DB_CONNECTION_NOT_EXIST);
            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_API_DB_CONNECTION_NOT_EXIST, errorMessage)) {
                logMessage(errorMessage, 2, mdMessage);
            }
            isValid = false;
        } catch (MetadataException.UnsupportedDataType e) {
            Object[] arguments = { "Column", mTableSchema + "." + mTableName + "." + mColumnName };
            String errorMessage = MetadataError.getErrorMessage(MetadataError.MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE, arguments);
            if (invalidObj.addErrorInfo(MetadataError.MD_ERROR_VALIDATION_UNSUPPORTED_DATATYPE, errorMessage)) {
                logMessage(errorMessage, 2, mdMessage);
            }
            isValid = false;
        }

        // On failure, the invalid object with its recorded errors is attached and the status is
        // set to 1; success sets the status to 0.
        if (!isValid) {
            addInvalidObject(invalidObj);
        }

        if (isValid) {
            setVerifyStatus(MetaObjectBase.VALID);
        } else {
            setVerifyStatus(MetaObjectBase.INVALID);
        }

        return isValid;
    }

    /**
     * Compares with another object of the same type for equality.
     * 
     * @param column the object with which to do comparison
     * @return returns true if the two object properties are equal, otherwise
     *         returns false
     */
    @Override
    public boolean equals(MetaObjectBase column) {
        if (!(column instanceof Column)) {
            return false;
        }

        Column myCol = (Column) column;

        // check the common properties
        if (!this.toString().equals(myCol.toString())) {
            return false;
        }

        if (mColumnName != null) {
            if (!mColumnName.equals(myCol.getColumnName())) {
                return false;
            }
        } else {
            if (myCol.getColumnName() != null) {
                return false;
            }
        }

        if (mTableName != null) {
            if (!mTableName.equals(myCol.getTableName())) {
                return false;
            }
        } else {
            if (myCol.getTableName() != null) {
                return false;
            }
        }

        if (mTableSchema != null) {
            if (!mTableSchema.equals(myCol.getTableSchema())) {
                return false;
            }
        } else {
            if (myCol.getTableSchema() != null) {
                return false;
            }
        }

        return true;
    }
}
