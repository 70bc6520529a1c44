/*
 * Evaluates an MDX boolean OR or XOR between two terms by handing both to a ResultSetProcessor
 * built on the current cube. The operator comes from the parser node or from a captured XML
 * attribute. It is also kept as a node property, so dumpExtraInfo can write it out. A node with a
 * single child simply passes that child's value through.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTSearchCondition;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Search Condition
 *
 */
public class XMdxSearchCondition extends XMdxNode {
    
	private static final long serialVersionUID = 1L;

	/**
	 * Operator keyword, matched case-insensitively at execution; setParserNode or capture must set
	 * it before executeImpl evaluates two terms.
	 */
	private String operator;
    
    private static final String ATTRIBUTE_OPERATOR = "operator";
    
    public XMdxSearchCondition() {
    }
    
    /**
     * Returns type value
     * @return type value
     */
    public int getType() {
        return XNodeTypeEnum.XMDXSEARCHCONDITION;
    }

    /**
     * Set the MDX Parser node
     * @param node
     */
    public void setParserNode( MDXQueryNode node ) {
        super.setParserNode(node);
        final ASTSearchCondition searchCondition = (ASTSearchCondition) node ;
        this.operator = searchCondition.getParameter( ATTRIBUTE_OPERATOR );
        setPropertyValue( ATTRIBUTE_OPERATOR, new String( this.operator ) );
    }
    
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        // Both the field and the property are restored, so executeImpl on a node rebuilt by capture
        // alone sees the operator.
        this.operator = inputNode.attributeValue( ATTRIBUTE_OPERATOR );
        setPropertyValue( ATTRIBUTE_OPERATOR, this.operator );
    }
    
    /**
     * dump the XQE trace 
     */
    public void dumpExtraInfo( final XQETrace trace, final boolean includeRuntimeSpecifics )
    {
        dumpProperty( trace, ATTRIBUTE_OPERATOR );
    }
    
    protected IValue executeImpl( final XDataContext context ) {
        
        Object result = null;
        final InterpreterContext interpreterContext = context.getInterpreterContext();
        
        // The first term is always evaluated; with one child it is the whole condition, and the
        // operator is never consulted.
        Object booleanTerm1 = executeXMdxChildNode(0, context);
        if ( getNumberChildren() <= 1 ) {
            return new CubicsValue( booleanTerm1 );
        }
       
        Object booleanTerm2 = executeXMdxChildNode( 1, context );
        
        try {
            ICube cube = interpreterContext.getCube();
            ResultSetProcessor rsProcessor = new ResultSetProcessor(cube);
            // operation codes: 3 = or, 5 = xor
            if ( this.operator.equalsIgnoreCase( "or" ) ) {
                result = rsProcessor.performSimpleOp( interpreterContext, booleanTerm1, booleanTerm2, ResultSetProcessor.OR_OPERATOR );
            } else if ( this.operator.equalsIgnoreCase( "xor" ) ) {
                result = rsProcessor.performSimpleOp( interpreterContext, booleanTerm1, booleanTerm2, ResultSetProcessor.XOR_OPERATOR );
            } else {
                throw new MDXEngineException("X01434", new String[] {this.operator, "or, xor"});
            }  
        } catch ( InterpreterException e ) {
          // Interpreter failures from the processor are rewrapped as MDXEngineException, the same
          // error type the node throws for a bad operator.
          throw new MDXEngineException(e);
        }
        return new CubicsValue( result );
    }
    
}
