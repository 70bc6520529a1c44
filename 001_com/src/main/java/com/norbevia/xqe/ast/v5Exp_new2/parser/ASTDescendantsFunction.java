/*
 * Parser tree node for a descendants call that keeps one integer option in its property map and
 * always reports a member-set data type; visitors reach it through jjtAccept, and createNode gives
 * a fresh node of the same class.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTDescendantsFunction extends ASTFunction
{
	
	public final static String PROP_INTEGER_OPTIONS = "options";
	/**
	 * Each nonzero option takes its own bit (1, 2, 4, 8), so a sum such as OPT_SELF | OPT_AFTER =
	 * 9 can still be split apart; zero means no option.
	 */
	public final static int OPT_UNSPECIFIED     = 0;
	public final static int OPT_SELF            = 1;
	public final static int OPT_BEFORE          = 2;
	public final static int OPT_BEFOREWITHMEMBER = 4;
	public final static int OPT_AFTER           = 8;
	
	public ASTDescendantsFunction(int id)
	{
		super(id);
	}
	
	public ASTDescendantsFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}
	
	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTDescendantsFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTDescendantsFunction(p, id);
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
		// The int is stored as given, with no check against the OPT_ constants.
		setPropertyValue(PROP_INTEGER_OPTIONS, option);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Only the id is passed, so the new node has no parser reference.
		return new ASTDescendantsFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// Fixed result that ignores the children and the option property.
		return FDSDataTypeEnum.MEMBERSET;
	}

}
