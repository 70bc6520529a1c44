package com.norbevia.xqe.ast.sql.ddl;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Represents an argument of a CREATE FUNCTION statement: its name and its data type. The
 * arguments are the children of the SQLCreateFunction node, in declaration order.
 */
public class SQLArgument extends DDLNode
{
    /**
     * Both fields stay null until the parser's actions set them; nothing here checks that they
     * were set.
     */
    private String name;
    private IDataType dataType;

    /**
     * Builds the argument node for the SQLParser.
     * @param unused the parser building the node.
     * @param jjtid the node id.
     * @return a new argument node.
     */
    public static Node jjtCreate(SQLParser unused, int jjtid) {
        // The parser and id are not used; every node made here is a plain SQLArgument.
        return new SQLArgument();
    }

    /**
     * Gets the argument name.
     * @return the argument name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the argument name.
     * @param theName the argument name.
     */
    public void setName(String theName) {
        this.name = theName;
    }

    /**
     * Gets the function argument's data type.
     * @return the data type.
     */
    public IDataType getDataType() {
        return dataType;
    }

    /**
     * Sets the function argument's data type.
     * @param theDataType the data type.
     */
    public void setDataType(IDataType theDataType) {
        this.dataType = theDataType;
    }
}
