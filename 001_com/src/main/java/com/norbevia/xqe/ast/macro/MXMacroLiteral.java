/*
 * Macro tree node that holds one fixed value, set after construction through the setter, and
 * yields that same value whenever the node is executed.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.runtree.XDataContext;

public class MXMacroLiteral extends MXNode
{
	private Value value;
	
	public MXMacroLiteral()
	{
	}

    @Override
	protected IValue executeImpl(XDataContext context) throws MacroException
	{
		// Ignores the context and returns null if setValue was never called.
		return value;
	}
	
	public Value getValue()
	{
		return value;
	}
	
	public void setValue(Value theValue)
	{
		value = theValue;
	}

    
    @Override
    public int getType()
    {
        return MXNodeTypeEnum.MXCOPYASISPIECES;
    }
}
