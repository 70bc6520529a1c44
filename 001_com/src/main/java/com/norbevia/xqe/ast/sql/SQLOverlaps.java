package com.norbevia.xqe.ast.sql;

import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.ast.sql.util.SQLQueryNodeVisitor;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;

/**
 * The SQLOverlaps class represents SQL 'OVERLAPS' predicate.
 */
public class SQLOverlaps extends SQLAbstractBooleanFunction
{

	private static final String FUNCTION_NAME = "Overlaps";

    /**
     * Factory method.
     *
     * @param p
     *            - the Parser
     * @param jjtid
     *            - the id of the node
     *
     * @return - the node
     */
	public static Node jjtCreate(SQLParser p, int jjtid)
	{
        return create(p, jjtid, SQLNodeTypeEnum.SQLOVERLAPS);
	}

	public void accept(SQLQueryNodeVisitor visitor, IDataSourceCapabilities targetCapabilities)
	{
		visitor.visit(this, targetCapabilities);
	}

	public int getType()
	{
        return SQLNodeTypeEnum.SQLOVERLAPS;
	}

	public String getFunctionName()
	{
	    return FUNCTION_NAME;
	}

    /**
     * @return Returns the capability key.
     */
    protected String getKey()
    {
        // Forms the capability key "predicates.Overlaps", which also serves as the capability
        // prefix.
        return ("predicates." + getFunctionName());
    }

    /**
     * Returns the capability prefix for the predicate.
     *
     * @return The capability prefix.
     */
    protected String getCapabilityPrefix()
    {
        return getKey();
    }

    /**
     * Returns the function pattern for the current set of supported
     * overloaded signatures.
     *
     * @return String the function pattern to be used for the predicate
     */
    public String getPattern(IDataSourceCapabilities capabilities)
    {
        // The pattern depends on which overloaded signatures the target capabilities support.
        return super.getOverloadedPattern(capabilities);
    }

}
