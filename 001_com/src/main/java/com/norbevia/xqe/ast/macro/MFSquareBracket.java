package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

//=========================================================================
//  MFSquareBracket                 
//  
//  TM1 Macro function sb(x) wraps x in a pair of square brackets after replacing all 
//  occurrences of ] in x with ]].
//
//=========================================================================
public class MFSquareBracket extends MFAbstractFunction
{

	/**
	 * Escapes a closing bracket by doubling it, then wraps in brackets: a]b becomes [a]]b].
	 */
	@Override
	IValue executeImpl (XDataContext theContext, MXFunction theFunctionNode)
	{
		final String openSquareBracket   = "[";
		final String closeSquareBracket  = "]";
		final String twoCloseSquareBrackets = "]]";
		
		IValue rval = null;
		
		if (theFunctionNode.getNumberChildren() == 1) { //sb() requires 1 argument

			rval = theFunctionNode.getParameter(theContext, 0);
	        if (rval instanceof StringValue) {
				
				StringValue outputVal = DataValueFactory.createStringValue();
				outputVal.set("");
				String sval = rval.toString();
		    	// The regex is a lone closing bracket, which matches literally.
		    	sval = sval.replaceAll(closeSquareBracket, twoCloseSquareBrackets);
		    	sval = openSquareBracket + sval + closeSquareBracket;
				outputVal.append(sval);
		        return outputVal;
	        }
	        else {
	        	
	        	// A non-string argument yields null, not an error.
	        	return null; //TODO: Is an (XQE / TM1) exception required here?
	        }
		}
		else {
			
			// With a number of arguments other than one, the result is the empty pair [].
			StringValue outputVal = DataValueFactory.createStringValue();
			outputVal.set("[]");
	        return outputVal;
		}
	}

	@Override
	public String getFunctionName ()
	{
		return "sb";
	}
	
}
