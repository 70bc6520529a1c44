/*
 * Holds a name and, when executed, returns it as a new string value; for traces it gives the name
 * wrapped in square brackets.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

/**
* A bracketed name in a macro script.
*/
public class MXBracketedName extends MXNode {
    private String name;


	@Override
    IValue executeImpl(XDataContext context) throws MacroException {
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(name);
		return sval;
    }
    
    @Override
	public int getType() {
    	return MXNodeTypeEnum.MXBRACKETEDNAME;
    }
    
    
    public String getName() {
    	return this.name;
    }
    
    
    public void setName(String theName) {
    	this.name = theName;
    }
    
    
    @Override
    public String getTraceName() {
    	// Each closing bracket inside the name is doubled before the name is wrapped, so a]b gives
    	// the trace name [a]]b].
    	return "[" + getName().replaceAll("]", "]]") + "]";
    }
	
}
