/*
 * Boolean parse-tree node for comparisons. The operator (less, equal, starts with, ends with,
 * contains and so on) is an integer subtype code. setOption records a separate quantifier code
 * under the "compare" property. The result type comes from ASTBooleanExpression.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTComparisonExpression extends ASTBooleanExpression {

    public static final String PROP_INTEGER_COMPARE = "compare";

    public static final int SUBTYPE_LESS = 0;

    public static final int SUBTYPE_LESSEQUAL = 1;

    public static final int SUBTYPE_EQUAL = 2;

    public static final int SUBTYPE_NOTEQUAL = 3;

    public static final int SUBTYPE_GREATEREQUAL = 4;

    public static final int SUBTYPE_GREATER = 5;

    public static final int SUBTYPE_STARTSWITH = 6;

    public static final int SUBTYPE_ENDSWITH = 7;

    public static final int SUBTYPE_CONTAINS = 8;

    /**
     * Quantifier codes for setOption: 0 when none is given, 1 for all, 2 for any. They reuse the
     * values 0 to 2 that the operator codes also use, so operators belong in the subtype and these
     * in the "compare" property.
     */
    public static final int COMPARE_UNSPECIFIED = 0;

    public static final int COMPARE_ALL = 1;

    public static final int COMPARE_ANY = 2;

    // Constructors
    public ASTComparisonExpression(int id) {
        super(id);
    }

    public ASTComparisonExpression(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTComparisonExpression(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTComparisonExpression(p, id);
    }

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }
    
    protected SimpleNode createNode()
    {
        return new ASTComparisonExpression(id);
    }

    public void setOption(int option) {
        setPropertyValue(PROP_INTEGER_COMPARE, option);
    }
}
