package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Class used to represent a column star in the SQL abstract syntax tree
 *
 * <pre>
 *       ColumnStar
 *           String(star)
 *           : The name of the table, optional [optional]
 *           : * always is a child
 * </pre>
 *
 */
public class SQLColumnStar extends SQLIdentifier
{
	/**
	 * This uses the same property key as SQLColumn, so a type is stored and read the same way on
	 * both node kinds.
	 */
	public static final String PROP_OBJECT_DATATYPE = "dataType"; //$NON-NLS-1$
	 
	public static final String CHAR_ASTERISK = "*"; //$NON-NLS-1$

    public static Node jjtCreate(SQLParser p, int id)
    {
        // The id passed here must match the value returned by getType.
        return SQLQueryNode.create(p,id, SQLNodeTypeEnum.SQLCOLUMNSTAR);
    }

	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities target)
	{
	    visitor.visit(this, target);
	}
	
	/**
	 * Gets the data type of the column
	 * 
	 * @postcondition none
	 * @return the column's data type
	 */
	public IDataType getDataType()
	{
		// This returns null until setDataType has been called.
		return (IDataType) getPropertyValue(PROP_OBJECT_DATATYPE);
	}

	/**
	 * Sets the provided data type as the column's data type
	 * 
	 * @precondition dataType not null
	 * @postcondition none
	 * @param dataType the column's data type
	 */
	public void setDataType(IDataType dataType)
	{
		setPropertyValue(PROP_OBJECT_DATATYPE, dataType);
	}

     /**
     * Gets the tree node identifier
     * 
     * @postcondition none
     * @return the tree node identifier
     */
    public int getType()
    {
        return SQLNodeTypeEnum.SQLCOLUMNSTAR;
    }

    /*
     * Indicates that a column star is never a valid planned query.
     * @return -1
     */
    public int isValidPlannedQuery(){
        // A column star is always rejected as a planned query.
        return -1;
    }

}
