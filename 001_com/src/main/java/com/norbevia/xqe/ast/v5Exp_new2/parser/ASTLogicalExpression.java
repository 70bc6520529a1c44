/*
 * Parse-tree node for the and, or and not operators, built on the boolean expression node. Setting
 * the subtype also sets the native name to the operator word, so the operator can be read back as
 * text.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

/**
 * An expression beneath a logical operator.
 */
public class ASTLogicalExpression extends ASTBooleanExpression {
    
	public static final int SUBTYPE_AND = 0;
	public static final int SUBTYPE_OR = 1;
	public static final int SUBTYPE_NOT = 2;

    public ASTLogicalExpression(int id) {
      super(id);
    }

    public ASTLogicalExpression(V5ExpressionParser p, int i) {
      super(p, i);
    }

    public static Node jjtCreate(int id) {
      return new ASTLogicalExpression(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
      return new ASTLogicalExpression(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
      return visitor.visit(this, data);
    }
    
	/**
	 * Keeps the native name in step with the subtype. For example, setSubType(1) stores subtype 1
	 * and native name "or".
	 */
	public void setSubType(int theSubType) {
		// this will get us the super.setSubType() action.
		super.setSubType(theSubType);
		
		// use the operator name as the native name
		setNativeName(getSubTypeName(theSubType));
		
	}
	
	/**
	 * Returns the lower-case operator word for codes 0 to 2. Any other code gives an empty string,
	 * so an unknown subtype leaves an empty native name rather than failing.
	 */
	public String getSubTypeName(int theSubType) {
		String name = "";
		switch (theSubType) {
		case SUBTYPE_AND:
			name = "and";
			break;
		case SUBTYPE_OR:
			name = "or";				
			break;
		case SUBTYPE_NOT:
			name = "not";
			break;
		default:
			break;
		}
		return name;
	}
    
	protected SimpleNode createNode() {
		return new ASTLogicalExpression(this.id);
	}
}
