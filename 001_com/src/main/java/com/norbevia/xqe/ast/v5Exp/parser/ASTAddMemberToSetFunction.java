/*
 * A parse-tree node that keeps one extra value, a position string, in the inherited property store
 * and declares string and integer constants for other code to use. Instances come from the two
 * static jjtCreate factories, one with a parser and one without. Traversal enters through
 * jjtAccept, which hands the node to the matching visitor method.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTAddMemberToSetFunction extends SimpleNode {

    public static final String PROP_STRING_POSITION = "position";

    public static final String PROP_STRING_BEFORE = "before";

    public static final String PROP_STRING_AFTER = "after";

    public static final int CALC_MEMBER_POS = 0;

    public static final int SET_POS = 1;

    public static final int PARENT_POS = 2;

    public static final int SIBLING_POS = 3;

    public ASTAddMemberToSetFunction(int id) {
        super(id);
    }

    public ASTAddMemberToSetFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }

    public static Node jjtCreate(int id) {
        return new ASTAddMemberToSetFunction(id);
    }

    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTAddMemberToSetFunction(p, id);
    }

    @Override
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        // Overload resolution on this concrete type picks the visitor's visit method for this
        // class, and that method's result is returned unchanged.
        return visitor.visit(this, data);
    }

    /**
     * The string is stored under the position key without any check, so null or any other text
     * reaches setPropertyValue as given; nothing in this class reads the before and after
     * constants.
     */
    public void setPosition(String aPosition) {

        setPropertyValue(PROP_STRING_POSITION, aPosition);
    }

}
