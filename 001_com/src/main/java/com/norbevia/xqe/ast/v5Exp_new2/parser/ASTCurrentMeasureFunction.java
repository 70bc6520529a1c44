/*
 * Function node for the current measure. It reports MEMBER as its result type whatever its
 * children are, unlike ASTAggregateFunction, whose type can follow its first child. Beyond that it
 * supplies only factories, visitor dispatch and createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

public class ASTCurrentMeasureFunction extends ASTFunction {

    // Constructors
    public ASTCurrentMeasureFunction(int id) {
        super(id);
    }
    
    public ASTCurrentMeasureFunction(V5ExpressionParser p, int id) {
        super(p, id);
    }
    
    public static Node jjtCreate(int id) {
        return new ASTCurrentMeasureFunction(id);
    }
    
    public static Node jjtCreate(V5ExpressionParser p, int id) {
        return new ASTCurrentMeasureFunction(p, id);
    }
    
    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
        return visitor.visit(this, data);
    }

    protected SimpleNode createNode()
    {
        // Only the id is passed on, so the new node gets no parser reference from this call.
        return new ASTCurrentMeasureFunction(id);
    }
    
    /**
     * This function always returns a member.
     */
    public FDSDataTypeEnum getFDSDataType() {
        return FDSDataTypeEnum.MEMBER;   
    }
    
}
