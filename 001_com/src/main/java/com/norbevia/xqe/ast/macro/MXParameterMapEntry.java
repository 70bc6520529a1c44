/*
 * Reads one entry of a named parameter map as a string. With one child the map name is the stored
 * field and the child gives the key; with two, the first child names the map and the second gives
 * the key; zero or more than two children throw. A missing coordinator or missing entry yields the
 * empty string, with no fallback to owner metadata.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

public class MXParameterMapEntry extends MXNode
{
	private String mapName;
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.macro.MXNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	 */
	IValue executeImpl(XDataContext context) throws MacroException
	{
		MacroContext macroContext = context.getMacroContext();
		ParameterAccessCoordinator pac = macroContext.getPAC();
		String valueStr = ""; // return an empty string
		
		String tmapName = null;
		String tkey = null;

		switch(getNumberChildren())
		{
		case 1: // 1 child, the key
			tmapName = mapName;
			IValue kval = getParameter(context, 0);
			if (kval!=null) {
				tkey = kval.toString();
			}
			break;
			
		case 2: // 2 children: map and key
			IValue mval = getParameter(context, 0);
			if (mval!=null) {
				tmapName = mval.toString();
			}
			// Reuses the variable declared in the one-child case; Java allows this because case
			// labels share one block scope, and it is assigned here before use.
			kval = getParameter(context, 1);
			if (kval!=null) {
				tkey = kval.toString();
			}
			break;
			
		default:
			throw new MacroException("Macro exception - unexpected error.");
		}
		
		if (pac != null) {
			valueStr = pac.get(tmapName, tkey);
			if (valueStr == null) {
				valueStr = "";
			}
		}
				
		setPropertyValue("result", valueStr);
		StringValue sval = DataValueFactory.createStringValue();
		sval.set(valueStr);
		return sval;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.ASTNode#getType()
	 */
	public int getType()
	{
		return MXNodeTypeEnum.MXPARAMETERMAPENTRY;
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
