/*
 * Evaluates an object literal by reading its children as alternating key and value nodes and
 * storing each pair in a new MXObject.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXObjectLiteral extends MXMacroLiteral
{
    @Override
    public int getType()
    {
    	return MXNodeTypeEnum.MXOBJECTLITERAL;
    }

    @Override
	protected IValue executeImpl(XDataContext context) throws MacroException
	{
    	context.getMacroContext();
    	MXObject n = new MXObject(); // this is also a value
    	// iterate over key value pairs, save as HashMap
		int nc = getNumberChildren();
		// Stops before a last unpaired child: with 5 children i takes 0 and 2, and child 4 is
		// ignored.
		for (int i = 0; i < nc-1; i += 2 )
		{
			MXNode key = (MXNode) getChild(i);
			IValue keyValue = key.execute( context ); // could be a macro ref
			String k = null;
			// A literal key uses its own stored value as the key text, even though it was executed
			// above; any other key uses the executed result's text.
			if( key instanceof MXMacroLiteral )
			{
				MXMacroLiteral ml = (MXMacroLiteral) key;
				k = ml.getValue().toString();
			}
			else
				k = keyValue.toString();
			
			MXNode expr = (MXNode) getChild( i+1 );
			IValue exprValue = expr.execute( context );
			n.add(k, exprValue);
		}  
		
		return n;
	}  
}
