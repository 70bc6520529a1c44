package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTHierarchizeFunction extends ASTFunction
{
	
	/**
	 * Unlike the drilldown flag, false is stored explicitly rather than removed.
	 */
	public final static String PROP_BOOLEAN_POST = "post";
	
	public ASTHierarchizeFunction(int id)
	{
		super(id);
	}
	
	public ASTHierarchizeFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}
	
	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTHierarchizeFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTHierarchizeFunction(p, id);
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
	 * Sets the Boolean property.
	 */
	public void setPost(boolean post)
	{
		setPropertyValue(PROP_BOOLEAN_POST, post);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies are built as this class.
		return new ASTHierarchizeFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// Always a member set, whatever the post flag is.
		return FDSDataTypeEnum.MEMBERSET;
	}

}
