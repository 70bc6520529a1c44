/*
 * Evaluates a set expression and, when the parser keyword is InlineSet (compared ignoring case),
 * also registers the result with the calculation engine as a named set. setParserNode has to run
 * before execution, because it fills the keyword field that executeImpl tests. Child 0 gives the
 * set expression and child 1 the set name. During execution the node records a Boolean flag in its
 * per-context parameter map, and isInlineIdentifier reads that flag back.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTInlineNamedSet;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Caster;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NamedSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;

public class XMdxInlineNamedSet extends XMdxNode
{
private static final long serialVersionUID = 1L;

	private String keyword;

	private static final String ATTRIBUTE_KEYWORD = "keyword";
	private static final String INLINE_SET_KEYWORD = "InlineSet";
	private static final String INLINE_IDENTIFIER_KEYWORD = "InlineIdentifier";
	
	@Override
	public int getType(){return XNodeTypeEnum.XMDXINLINENAMEDSET;};
	
	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		ASTInlineNamedSet inlineNamedSet = (ASTInlineNamedSet) node;
		keyword = inlineNamedSet.getKeyword();

		
		// Only the InlineSet keyword is copied into the node properties. Any other keyword stays
		// in the field alone.
		if(keyword != null && keyword.equalsIgnoreCase(INLINE_SET_KEYWORD)) {
			setPropertyValue(ATTRIBUTE_KEYWORD, new String(keyword));
		}
	}
	
	/**
	 * Evaluates the set expression and, for an inline set, registers it as a named set.
	 * 
	 * @param
	 * 			context- The data context for processing
	 */
	@Override
	protected IValue executeImpl(XDataContext context)
	{
		//The result of Expression
		Object result = executeXMdxChildNode(0, context);
		// add to named set
		if(keyword != null && keyword.equalsIgnoreCase(INLINE_SET_KEYWORD)) {
			try {
				// The flag is stored before the name child runs. From here on, isInlineIdentifier
				// returns true for this data context.
				setParameterObject(INLINE_IDENTIFIER_KEYWORD, Boolean.TRUE, context);
				InterpreterContext interpreterContext = context.getInterpreterContext();

				// named set name
				Block setNameB = (Block) executeXMdxChildNode(1, context);
				// The set name is the string value of the first cell of the name block.
				String setName = ((Value) setNameB.first()).getString();
	
			    // need to remove all 'null' tuples
				Block setB = (Block) result;
				// Null tuples are removed before the block is cast to a Set, so the registered
				// named set holds only valid tuples.
				setB.removeInvalidTuples();
		    	setB = Caster.cast(setB, Set.class, context.getInterpreterContext());

				NamedSet namedSet = new NamedSet(setName, setB, true, interpreterContext);
				ICalculationEngine calculationEngine = interpreterContext
						.getCalculationEngine();
				calculationEngine.addNamedSet(namedSet);

			} catch (InterpreterException e) {
				// On an interpreter failure nothing is registered, and no value is returned.
				throw new MDXEngineException(e);
			}
		}
		// For a non-inline set, the child result is returned wrapped but otherwise unchanged.
		return new CubicsValue(result);
	}

    public boolean isInlineIdentifier(XDataContext context)
	{
    	Object o = getParameterObject(INLINE_IDENTIFIER_KEYWORD, context);
		// A missing flag or a non-Boolean value both count as false.
		if (o != null && o instanceof Boolean )  {
			return ((Boolean)(o)).booleanValue();
	    } else {
	       return false;
	    }
	}
}
