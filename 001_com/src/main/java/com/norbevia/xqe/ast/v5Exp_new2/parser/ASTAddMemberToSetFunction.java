/*
 * Parse-tree node for a function that adds a member to a set. It records where the member goes as
 * a "position" string property. It reports a member set as its result type without looking at its
 * children. JJTree-style factories create it, and jjtAccept lets tree walkers dispatch on it.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTAddMemberToSetFunction extends ASTFunction {

    /**
     * Key that setPosition stores the placement string under; PROP_STRING_BEFORE and
     * PROP_STRING_AFTER are the two placement words declared with it.
     */
    public static final String PROP_STRING_POSITION = "position";

    public static final String PROP_STRING_BEFORE = "before";

    public static final String PROP_STRING_AFTER = "after";

    // Constructors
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

    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    // Property accessors
    public void setPosition(String position) {
        setPropertyValue(PROP_STRING_POSITION, position);
    }

    
    protected SimpleNode createNode()
    {
        // Only the id is passed on, so the new node gets no parser reference from this call.
        return new ASTAddMemberToSetFunction(id);
    }
    
    /**
     * This function always returns a member set.
     */
    public FDSDataTypeEnum getFDSDataType() {
        return FDSDataTypeEnum.MEMBERSET;   
    }
}
