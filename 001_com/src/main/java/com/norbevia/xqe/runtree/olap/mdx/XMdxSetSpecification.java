package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;

/** The node that adds a calculated set to the interpreter context
 * <Calculation Statement> ~ <Set Specification> | <Calculated Member Definition>
 * <Set Specification> ~ CREATE [SESSION] SET <Set Name> AS <Set Expression>
 * @see {@link ASTSetSpecification}
 */

public class XMdxSetSpecification extends XMdxNode {

	private static final long serialVersionUID = 1L;
	
    /** The node identifier */
    public int getType() { return XNodeTypeEnum.XMDXSETSPECIFICATION; }
        
    /** @see {@link AbstractRunNode#executeImpl(XDataContext)} Implementation */
	protected IValue executeImpl (XDataContext data) 
    {
        NamedSet namedSet = null;
        XMdxNode setExpressionNode = null;
        Object result = null;
        
        InterpreterContext interpreterContext = data.getInterpreterContext();

	    // Child 0 yields the set name; its first value's text becomes the name.
	    Block setNameB = (Block)executeXMdxChildNode(0, data);
	    String setName = setNameB.first().toString();
    
        setExpressionNode = (XMdxNode) getChild(1);
        if (setExpressionNode instanceof XMdxStringValueExpression)
        {
            Block setStringB = (Block)executeXMdxChildNode(1, data);
            String setString = (String) setStringB.first();
            
            // A set given as a string literal has doubled single quotes collapsed before parsing,
            // e.g. O''Neil becomes O'Neil.
            setString = setString.replaceAll("''", "'"); // collapse doubled single quotes
            //set is declared from a string.
        	namedSet = new NamedSet(setName, setString);
        }
        else if (setExpressionNode instanceof XMdxValueExpressionPrimary || setExpressionNode instanceof XMdxSet || setExpressionNode instanceof XMdxSetTerminal)
        {
            // Expression-form sets keep the node itself, to be evaluated when the set is used.
            namedSet = new NamedSet(setName, setExpressionNode);
        }
        else throw new MDXEngineException("X01515");
        
        Cube c = (Cube)interpreterContext.getCube();
        ICalculationEngine calculationEngine = interpreterContext.getCalculationEngine();
        
        // see if the namedSet is already in the cube
        if((calculationEngine.getNamedSet(namedSet.getName()) != null) && 
                (!interpreterContext.getSession().isNamedSetSessionObject(namedSet.getUniqueName(), c)))
            throw new MDXEngineException("X01428", new String[] {namedSet.getUniqueName()});
        
        calculationEngine.addNamedSet(namedSet);
        
        // The null result makes CREATE SET produce no visible output.
        return new CubicsValue(result); //empty cubicsvalue for CREATE SET puts nothing on the screen.
    }
}
