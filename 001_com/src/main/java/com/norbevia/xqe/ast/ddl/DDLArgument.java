package com.norbevia.xqe.ast.ddl;

import com.norbevia.xqe.ast.ddl.parser.DDLParser;
import com.norbevia.xqe.ast.ddl.parser.Node;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Represents an argument of a CREATE FUNCTION statement in a DDL file.
 *
 */
public class DDLArgument extends DDLNode {
    private String name;
    private IDataType dataType;

    /**
     * Generates the AST node for DDLNode to be built by the DDLParser.
     * @param parser the DDLParser instance.
     * @param id the node type.
     * @return the DDLNode instance corresponding to the node id.
     */
    public static Node jjtCreate(DDLParser parser, int id) {
       // Factory the parser calls to build an argument node for a node id.
       return new DDLArgument(parser, id);
    }

    /**
     * Constructs a DDLArgument instance.
     * @param parser the DDLParser instance.
     * @param id the id of this node.
     */
    public DDLArgument(DDLParser parser, int id) {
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

    /**
     * Sets the argument name.
     * @param theName the argument name.
     */
    public void setName(String theName) {
        this.name = theName;
    }

    /**
     * Gets the argument name.
     * @return the argument name.
     */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getName());
        builder.append(" "); //$NON-NLS-1$
        // Throws NullPointerException when no data type has been set.
        builder.append(getDataType().getSQLText());
        return builder.toString();
    }
}
