package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTJsonFunction extends SimpleNode
{
	/**
	 * This class extends SimpleNode, not ASTFunction, so it has its own name key and no stored
	 * data type.
	 */
	public static final String PROP_STRING_NAME          = "name";
	/**
	 * Sequential subtype codes with 0 as unknown; this class does not store them itself.
	 */
	public static final int SUBTYPE_UNKNOWN              = 0;	
	public static final int SUBTYPE_JSONEXISTS           = 1;
	public static final int SUBTYPE_JSONQUERY            = 2;
	public static final int SUBTYPE_JSONVALUE            = 3;
	public static final int SUBTYPE_TOJSON               = 4;
	
	public ASTJsonFunction(int id)
	{
		super(id);
	}

	public ASTJsonFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTJsonFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id) 
	{
		return new ASTJsonFunction(p,id);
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
		return new ASTJsonFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// The same type for every subtype.
		return FDSDataTypeEnum.ANY_VALUE;
	}	

}
