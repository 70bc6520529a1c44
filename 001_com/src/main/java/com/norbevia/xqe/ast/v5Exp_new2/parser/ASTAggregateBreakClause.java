/*
 * Parse-tree node for the break form of an aggregate clause. It declares three integer subtype
 * codes for the report, all and any forms. Beyond these it supplies only factories, visitor
 * dispatch and createNode.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

public class ASTAggregateBreakClause extends ASTAggregateClause {

	    /**
	     * Codes 0, 1 and 2 are distinct values; this class defines them but never branches on them
	     * itself.
	     */
	    public static final int SUBTYPE_BREAK_FOR_REPORT = 0;
        
        public static final int SUBTYPE_BREAK_FOR_ALL = 1;
        
        public static final int SUBTYPE_BREAK_FOR_ANY = 2;

	    public ASTAggregateBreakClause(int id) {
	        super(id);
	    }
	
	    public ASTAggregateBreakClause(V5ExpressionParser p, int id) {
	        super(p, id);
	    }
	
	    public static Node jjtCreate(int id) {
	        return new ASTAggregateBreakClause(id);
	    }
	
	    public static Node jjtCreate(V5ExpressionParser p, int id) {
	        return new ASTAggregateBreakClause(p, id);
	    }
	
	    public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data) {
	        return visitor.visit(this, data);
	    }
	    
	    protected SimpleNode createNode()
	    {
	        return new ASTAggregateBreakClause(id);
	    }
	    
	}
