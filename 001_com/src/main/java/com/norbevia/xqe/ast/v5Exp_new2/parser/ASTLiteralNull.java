package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTLiteralNull extends SimpleNode
{

	public ASTLiteralNull(int id)
	{
		super(id);
	}

	public ASTLiteralNull(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTLiteralNull(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTLiteralNull(p, id);
	}

	/*
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#jjtAccept(com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor, java.lang.Object)
	 */
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTLiteralNull(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// A null literal has no type of its own, so it reports ANY.
		return FDSDataTypeEnum.ANY;
	}

}
