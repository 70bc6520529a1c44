/*
 * Resolves a named parameter to a string value at macro run time. The key is the node's own name
 * when it has no children, or the string form of its single child's value; any other child count
 * is an error. The value is looked up in the parameter coordinator, then in metadata for the macro
 * owner, and falls back to the empty string, so the node never returns a null string.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

public class MXParameter extends MXNode 
{
	private String name;
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.macro.MXNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	 */
	IValue executeImpl(XDataContext context) throws MacroException
	{
		MacroContext macroContext = context.getMacroContext();
		ParameterAccessCoordinator pac = macroContext.getPAC();
		// Stays empty when the context has no parameter coordinator, since both lookups below are
		// skipped.
		String valueStr = ""; // return an empty string
		String key = null;

		switch(getNumberChildren())
		{
		case 0:
			key = name;
			break;

		case 1:
			IValue kval = getParameter(context, 0);
			// A null child value leaves the key null, and that null key is passed on to the
			// lookups.
			if (kval!=null) {
				key = kval.toString();
			}
			break;
			
		default:
			throw new MacroException("Macro exception - unexpected error.");
		}
		    
		if (pac != null) {
			valueStr = pac.get(key);
			if (valueStr == null) {
	    			Object owner = macroContext.getOwner();
				valueStr = MacroMetadataContextAccessor.evaluate(owner, key);
			}
			
			if (valueStr == null) {
				valueStr = "";
			}
		}

		setPropertyValue("result", valueStr);
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(valueStr);

		context.setVariableUsed(true);
		return sval;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.ASTNode#getType()
	 */
	public int getType()
	{
		return MXNodeTypeEnum.MXPARAMETER;
	}

	/**
     * @return The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     * @param theName The name to set.
     */
    public void setName(String theName)
    {
        this.name = theName;
    }	
 
    /**
     * @see ASTNode#getTraceName
     */
    @Override
    public String getTraceName()
    {
      // With a child, the trace name comes from that child rather than the stored name, matching
      // how the key is chosen.
      if (getNumberChildren()>0) {
           return ((MXNode)getChild(0)).getTraceName();
      }
      else  
         return getName();
    }  	

}
