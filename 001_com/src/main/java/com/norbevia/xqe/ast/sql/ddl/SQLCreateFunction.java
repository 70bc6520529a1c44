package com.norbevia.xqe.ast.sql.ddl;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.parser.Node;
import com.norbevia.xqe.ast.sql.parser.SQLParser;
import com.norbevia.xqe.data.types.IDataType;

/**
 * SQLCreateFunction is a node which represents a CREATE FUNCTION
 * DDL SQL/PSM statement.
 *
 */
public class SQLCreateFunction extends DDLNode
{
    public static enum SubType {
        AGGREGATE,
        FUNCTION,
        PROCEDURE
    }

    /**
     * Either setFunctionName overload replaces this value; the last call wins.
     */
    private String functionName;
    private String externalName;
    private IDataType dataType;
    private IDataType castFromDataType;
    private boolean callOnNullInput;
    private SubType subType;
    private String language;
    private SQLQueryNode ast;
	/**
	 * Left at 0 unless setMaxResultSets is called.
	 */
	private int maxResultSets;
    private String syntax;
	private String tip;
    /**
     * Decides whether getVariableStartIdx points at the last argument.
     */
    private boolean isVariadic;

    public static Node jjtCreate(SQLParser unused, int jjtid) {
        return new SQLCreateFunction();
    }

    /**
     * Get the argument names for the function
     * @return argument names
     */
    public String[] getArgumentNames()
    {
        // Every child is cast to SQLArgument, so the children must be argument nodes only; any
        // other node type throws ClassCastException.
        final int nArgs = jjtGetNumChildren();
        String[] argumentNames = new String[nArgs];

        for (int i = 0; i < nArgs; i++)
        {
            final SQLArgument arg = (SQLArgument) jjtGetChild(i);
            argumentNames[i] = arg.getName();
        }

        return argumentNames;
    }

    /**
     * Get the argument data types
     * @return argumentTypes
     */
    public IDataType[] getArgumentTypes()
    {
        // Relies on the same rule as getArgumentNames: each child must be an SQLArgument, and the
        // result order follows child order.
        final int nArgs = jjtGetNumChildren();
        IDataType[] argumentTypes = new IDataType[nArgs];

        for (int i = 0; i < nArgs; i++)
        {
            final SQLArgument arg = (SQLArgument) jjtGetChild(i);
            argumentTypes[i] = arg.getDataType();
        }

        return argumentTypes;
    }
    
    /**
     * Get the isVariadic value
     * @return whether or not the function is variadic
     */
    public boolean isVariadic()
    {
    	return isVariadic;
    }
    
    /**
     * Set the isVariadic value
     * @param variadic whether or not the function is variadic 
     */
    public void setIsVariadic(boolean variadic)
    {
    	isVariadic = variadic;
    }

    /**
     * Get the index of the variable argument
     * @return index of the last argument if the function is variadic; -1 otherwise
     */
    public int getVariableStartIdx()
    {
       // Only the last argument can be the variable one; with three arguments a variadic function
       // returns 2. A variadic function with no arguments returns -1 as well.
       if (!isVariadic)
         return -1;
       else
         return jjtGetNumChildren() - 1;
    }

    /**
     * Get the function name
     * @return functionName
     */
    public String getFunctionName()
    {
        return functionName;
    }

    /**
     * Set the function name
     * @param name functionName to set
     */
    public void setFunctionName(String name)
    {
        this.functionName = name;
    }

    /**
     * Set the function name from nameParts joined with dots, e.g.
     *      functionName part1[.part2[.part3]]
     * @param nameParts the name parts to join
     */

    public void setFunctionName(String[] nameParts)
    {
        // Parts are joined with a dot between each, so {"a","b","c"} becomes "a.b.c", a single
        // part stays as it is, and an empty array gives an empty name.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < nameParts.length; i++)
        {
            if (i > 0)
                sb.append(".");

            sb.append(nameParts[i]);
        }

        functionName = sb.toString();
    }

    /**
     * Get the externalName
     * @return externalName
     */
    public String getExternalName()
    {
        return externalName;
    }

    /**
     * Set the externalName
     * @param name externalName to set
     */
    public final void setExternalName(String name)
    {
        externalName = name;
    }

    /**
     * Get the SQL dataType
     * @return dataType
     */
    public IDataType getDataType()
    {
        return dataType;
    }

    /**
     * Set the dataType
     * @param theDataType theDataType to set
     */
    public void setDataType(IDataType theDataType)
    {
        dataType = theDataType;
    }

    /**
     * Get the subType
     * @return subType
     */
    public SubType getSubType()
    {
        return subType;
    }

    /**
     * Set the subType
     * @param theSubType theSubType to set
     */
    public void setSubType(SubType theSubType)
    {
        subType = theSubType;
    }

    /**
     * Get the language
     * @return language
     */
    public String getLanguage()
    {
        return language;
    }

    /**
     * Set the language
     * @param theLanguage theLanguage to set
     */
    public void setLanguage(String theLanguage)
    {
        language = theLanguage;
    }

    /**
     * Get the ast
     * @return ast
     */
    public SQLQueryNode getSQLAst()
    {
        return ast;
    }

    /**
     * Set the ast
     * @param tree ast to set
     */
    public void setSQLAst(SQLQueryNode tree)
    {
        ast = tree;
    }

    /**
     * Get the castFromDataType
     * @return castFromDataType
     */
    public IDataType getCastFromDataType()
    {
        return castFromDataType;
    }

    /**
     * Set the castFromDataType
     * @param theCastFromDataType theCastFromDataType to set
     */
    public void setCastFromDataType(IDataType theCastFromDataType)
    {
        castFromDataType = theCastFromDataType;
    }

    /**
     * Get the callOnNullInput indicator
     * @return callOnNullInput true if the function is called on NULL input.
     */
    public boolean callOnNullInput()
    {
        return callOnNullInput;
    }

    /**
     * Set the callOnNullInput indicator
     * @param theCallOnNullInput theCallOnNullInput to set
     */
    public void setCallOnNullInput(boolean theCallOnNullInput)
    {
        callOnNullInput = theCallOnNullInput;
    }

    /**
     * Get the maximum permitted number of result sets
     * @return the maximum permitted number of result sets
     */
    public int getMaxResultSets()
    {
        return maxResultSets;
    }

    /**
     * Set the maximum permitted number of result sets
     * @param theMaxResultSets the maximum permitted number of result sets to set
     */
    public void setMaxResultSets(int theMaxResultSets)
    {
        maxResultSets = theMaxResultSets;
    }

    /**
     * Get the syntax text
     * @return the syntax text
     */
    public String getSyntax()
    {
        return syntax;
    }

    /**
     * Set the syntax text
     * @param theSyntax the syntax text to set
     */
    public void setSyntax(String theSyntax)
    {
        syntax = theSyntax;
    }

    /**
     * Get the tip text
     * @return the tip text
     */
    public String getTip()
    {
        return tip;
    }

    /**
     * Set the tip text
     * @param aTip the tip text to set
     */
    public void setTip(String aTip)
    {
        tip = aTip;
    }

    @Override
    public String toString()
    {
        /* <result type> <name>(<args>) [<ex name>] */
        StringBuilder builder = new StringBuilder();
        IDataType resultType = getDataType();

        // A null result type is printed as "void", as for a procedure with no return value.
        if (resultType == null)
            builder.append("void");
        else
            builder.append(getDataType().getSQLText());

        builder.append(" ");
        builder.append(getFunctionName());
        builder.append("(");

        // Each argument is rendered with its own toString and separated by ", ", giving for
        // example "INTEGER f(x, y) [ext]".
        for (int i = 0; i < jjtGetNumChildren(); i++)
        {
            if (i > 0)
                builder.append(", ");

            builder.append(jjtGetChild(i).toString());
        }

        builder.append(")");
        builder.append(" [");
        // A null external name is printed as the text "null" inside the brackets.
        builder.append(getExternalName());
        builder.append("]");

        return builder.toString();
    }
}
