/*
 * Resolves a map reference to either a bound macro object or its plain name. The name comes from
 * the stored field with no children or from the first child's string form with one; more children
 * throw. If a variable of that name exists and holds an MXObject, that object is returned;
 * otherwise the name itself is returned as a string value.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXParameterMapRef extends MXNode
{
	private String mapName;
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.macro.MXNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	 */
	IValue executeImpl(XDataContext context) throws MacroException
	{
		
		String tmapName = null;

		switch (getNumberChildren()) 
		{
			case 0:
				tmapName = mapName;
				break;
				
			case 1:
				IValue mval = getParameter(context, 0);
				if (mval!=null) {
					tmapName = mval.toString();
				}
				break;
				
			default:
				throw new MacroException("Macro exception - unexpected error.");
		}
		
		setPropertyValue("result", tmapName);
		
		MacroContext macroContext = context.getMacroContext();
		// A variable bound to a value that is not an MXObject, such as a string, also falls
		// through to returning the name.
		if (macroContext.isDefined(tmapName)) {
			IValue v = macroContext.getVariable(tmapName);
			if (v == null) {
				MacroContext.throwMacroExceptionReferenceNotFound(this, tmapName);
			}
			
			if (v instanceof MXObject) {
				MXObject hm = (MXObject)v;					
				return hm;
			}
		}
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(tmapName);
		return sval;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.ASTNode#getType()
	 */
	public int getType()
	{
		return MXNodeTypeEnum.MXPARAMETERMAPREF;
	}

   
   /**
     * @return The mapName.
     */
    public String getMapName()
    {
        return mapName;
    }

    /**
     * Sets the name.
     * @param theName The name to set.
     */
    public void setMapName(String theName)
    {
        this.mapName = theName;
    }	

}
