package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTFormatFunction extends SimpleNode
{
	
	/**
	 * A node can carry a numeric format code, a format string, or both, under separate keys.
	 */
	public final static String PROP_INTEGER_FORMAT         = "format";
	public final static String PROP_STRING_FORMAT          = "stringFormat";
	/**
	 * Sequential codes, one at a time; 0 means none was given.
	 */
	public final static int FORMAT_UNSPECIFIED        = 0;
	public final static int FORMAT_PERCENTAGE_0       = 1;
	public final static int FORMAT_PERCENTAGE_1       = 2;
	public final static int FORMAT_PERCENTAGE_2       = 3;
	
	public ASTFormatFunction(int id)
	{
		super(id);
	}
	
	public ASTFormatFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}
	
	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTFormatFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTFormatFunction(p, id);
	}
	
	/*
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#jjtAccept(com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor, java.lang.Object)
	 */
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}
	
	/**
	 * Sets the option property.
	 */
	public void setOption(int option)
	{
		// Stores the code unchecked.
		setPropertyValue(PROP_INTEGER_FORMAT, option);
	}
	
	/** 
	 * Sets the format property.
	 * @param format A string value
	 */
	public void setFormat(String format)
	{
		setPropertyValue(PROP_STRING_FORMAT, format);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTFormatFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// The type passes through from the first child, so the node must have at least one child
		// before this is called, or the child lookup fails.
		return ((SimpleNode)jjtGetChild((0))).getFDSDataType();
	}


}
