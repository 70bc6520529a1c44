/*
 * Parse-tree node for a comparison between two time periods, such as overlaps or precedes;
 * choosing the subtype also sets the node's native name to the operator's keyword text, and the
 * node always reports a boolean result.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTPeriodPredicate extends SimpleNode
{
	public static final int
	SUBTYPE_OVERLAPS                = 0,
	SUBTYPE_EQUALS                  = 1,
	SUBTYPE_CONTAINS                = 2,
	SUBTYPE_PRECEDES                = 3,
	SUBTYPE_SUCCEEDS                = 4,
	SUBTYPE_IMMEDIATELY_PRECEDES    = 5,
	SUBTYPE_IMMEDIATELY_SUCCEEDS    = 6;

	public ASTPeriodPredicate(int i)
	{
		super(i);
	}

	public ASTPeriodPredicate(V5ExpressionParser p, int i)
	{
		super(p, i);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTPeriodPredicate(p, id);
	}
	
	public static Node jjtCreate(int id)
	{
		return new ASTPeriodPredicate(id);
	}
	
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}
	
	/**
	 * Keeps subtype and native name in step: the code is stored first, then its keyword text
	 * becomes the native name, so each later change of subtype through this method also refreshes
	 * the name.
	 */
	public void setSubType(int theSubType)
	{
		super.setSubType(theSubType);

		String subTypeName;

		subTypeName = getSubTypeName(theSubType);
		this.setNativeName(subTypeName);
	}
	
	/**
	 * Maps a code to its keyword text, e.g. SUBTYPE_IMMEDIATELY_PRECEDES (5) gives "PRECEDES
	 * IMMEDIATELY"; a code outside 0 to 6 matches no case and yields an empty string.
	 */
	public String getSubTypeName(int theSubType){
		String subTypeName = "";
		switch(theSubType){
			case SUBTYPE_OVERLAPS: subTypeName = "OVERLAPS";break;
			case SUBTYPE_EQUALS: subTypeName = "EQUALS";break;
			case SUBTYPE_CONTAINS: subTypeName = "CONTAINS";break;
			case SUBTYPE_PRECEDES: subTypeName = "PRECEDES";break;
			case SUBTYPE_SUCCEEDS: subTypeName = "SUCCEEDS";break;
			case SUBTYPE_IMMEDIATELY_PRECEDES: subTypeName = "PRECEDES IMMEDIATELY";break;
			case SUBTYPE_IMMEDIATELY_SUCCEEDS: subTypeName = "SUCCEEDS IMMEDIATELY";break;
		}
		return subTypeName;
	}
	
	@Override
	protected SimpleNode createNode() {
		return new ASTPeriodPredicate(id);
	}

	@Override
	public FDSDataTypeEnum getFDSDataType() {
		return FDSDataTypeEnum.BOOLEAN;
	}
}
