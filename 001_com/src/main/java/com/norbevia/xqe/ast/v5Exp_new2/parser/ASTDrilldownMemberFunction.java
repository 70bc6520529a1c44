package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTDrilldownMemberFunction extends ASTFunction
{	
	/**
	 * The key is present only when the flag is true.
	 */
	public final static String PROP_BOOLEAN_RECURSIVE = "recursive";
	
	public ASTDrilldownMemberFunction(int id)
	{
		super(id);
	}
	
	public ASTDrilldownMemberFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}
	
	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTDrilldownMemberFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTDrilldownMemberFunction(p, id);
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
	public void setRecursive(boolean recursive)
	{
		// False removes the key rather than storing false, so a cleared node and a never-set node
		// look the same.
		if (!recursive)
			removePropertyValue(PROP_BOOLEAN_RECURSIVE);
		else
			setPropertyValue(PROP_BOOLEAN_RECURSIVE, recursive);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTDrilldownMemberFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// Always a member set, regardless of the recursive flag.
		return FDSDataTypeEnum.MEMBERSET;
	}

}
