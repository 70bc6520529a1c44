package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

import java.util.List;

/**
 * The SQLOrdinal class represents an SQL ordinal. This is essentially a number column
 * used as an order by clause column.
 */
public class SQLOrdinal extends SQLExpression
{
    public static final String PROP_OBJECT_VALUE = "value";

    /**
     * Factory method.
     *
     * @param p
     *            -- the parser
     * @param jjtid
     *            -- the id of the node
     *
     * @return -- the node
     */
	public static Node jjtCreate(SQLParser p, int jjtid)
	{
		return create(p, jjtid, SQLNodeTypeEnum.SQLORDINAL);
	}

    /**
     * Returns the represented ordinal value
     * @return value of this ordinal
     */
	public int getValue()
	{
		// Unboxing throws if no value was ever set, so setValue must run before getValue.
		return (Integer) getPropertyValue(PROP_OBJECT_VALUE);
	}

	/**
	 * Sets the value of the represented ordinal
	 * @param sValue value of this ordinal
	 */
	public void setValue(int sValue)
	{
	    setPropertyValue(PROP_OBJECT_VALUE, sValue);
	}

    public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
    {
        visitor.visit(this, targetCapabilities);
    }

    public int getType()
    {
        return SQLNodeTypeEnum.SQLORDINAL;
    }

	/**
     * Returns true if the expression can be used within Vector Query Engine.
     * Should be overridden by classes which can be vectorized.
	 */
	public boolean isVectorizable(List<String> ul)
	{
		// Ordinals are never vectorized; the reason is recorded so the caller can report why.
		addUnsupportedReasonForVQE(ul, "Unsupported node: " + getNodeTypeName());
		return false;
	}

}
