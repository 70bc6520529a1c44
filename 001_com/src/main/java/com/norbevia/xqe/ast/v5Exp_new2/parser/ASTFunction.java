package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTFunction extends SimpleNode
{
	/**
	 * Subclasses inherit these keys and may ignore the stored type by overriding getFDSDataType.
	 */
	public static final String PROP_STRING_NAME          = "name";
	public static final String PROP_FDS_DATATYPE          = "fdsDataType";
	public static final String PROP_FDS_USAGE = "fdsUsage";

	public ASTFunction(int id)
	{
		super(id);
	}

	public ASTFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTFunction(p, id);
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
	 * Gets the value of the name property.
	 * @return a string value.
	 */
	public String getName()
	{
		return (String)getPropertyValue(PROP_STRING_NAME);
	}
	
	/**
	 * Sets the value of the name property.
	 * @param name a string value.
	 */
	public void setName(String name)
	{
		setPropertyValue(PROP_STRING_NAME, name);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// Returns null until setFDSDataType has been called.
		return (FDSDataTypeEnum) getPropertyValue(PROP_FDS_DATATYPE);
	}

	/**
	 * Sets the FDS data type property returned by getFDSDataType().
	 */
	public void setFDSDataType(FDSDataTypeEnum dataType)
	{
		setPropertyValue(PROP_FDS_DATATYPE, dataType);
	}
	
	/**
	 * Sets the FDS usage property.
	 */
	public void setFDSUsage(String usage)
	{
		// Stored only; nothing in this class reads it back.
		setPropertyValue(PROP_FDS_USAGE, usage);
	}	
	
}
