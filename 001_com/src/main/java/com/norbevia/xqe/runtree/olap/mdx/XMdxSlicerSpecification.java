/*
 * Evaluates a query's WHERE clause: it runs the first child node, casts the resulting block to a
 * tuple through the interpreter context, and returns the block's first element wrapped in a
 * CubicsValue. An InterpreterException from the child or the cast is rethrown as
 * MDXEngineException.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;

/** The slicer specification 
 * <Slicer Specification> ::= <Where Keyword> <Slicer Expression>
 * <Slicer Expression> ::= <Tuple> | <Set>
 * @see {@link ASTSlicerSpecification}
 */

public class XMdxSlicerSpecification extends XMdxNode {

	private static final long serialVersionUID = 1L;
	
    /** The node identifier */
    public int getType() { return XNodeTypeEnum.XMDXSLICERSPECIFICATION; }
        
    /** @see {@link AbstractRunNode#executeImpl(XDataContext)} Implementation */
	protected IValue executeImpl (XDataContext data) 
    {
	    ITuple whereTuple = null; 
        try
		{
			Block resultB = (Block)executeXMdxChildNode(0, data);
	        // The grammar allows a tuple or a set here, so the block is cast to Tuple before its
	        // first element is read as one.
	        resultB = Caster.cast(resultB, Tuple.class, data.getInterpreterContext());
	        
	        	 // Only the block's first element becomes the slicer tuple.
	        	 whereTuple = (Tuple)resultB.first();
		}
		catch(InterpreterException e)
		{
			// Interpreter failures leave this node as MDXEngineException, the same type the other
			// MDX nodes throw.
			throw new MDXEngineException(e);
		}
        return new CubicsValue(whereTuple);
    }
}
