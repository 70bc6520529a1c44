/*
 * Tree node that runs each child in index order and wraps the results in a CubicsValue.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;

public class XMdxFormulaSpecification extends XMdxNode
{
	private static final long serialVersionUID = 1L;
	@Override
	public int getType()
	{
		return XNodeTypeEnum.XMDXFORMULASPECIFICATION;
	}


	@Override
	protected IValue executeImpl(XDataContext dataContext) {
		// The array has one slot per child, so with no children the CubicsValue gets an empty
		// array.
		Object [] result = new Object[getNumberChildren()];
		IValue v;
		for(int i = 0; i < getNumberChildren(); i++){			
			// Slot i holds child i's result, which keeps the children's order.
			result[i] = executeXMdxChildNode(i, dataContext);
		}

		v = new CubicsValue(result);		
		return v;
	}

}
