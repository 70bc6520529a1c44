/*
 * Evaluates a reference to a macro variable by name, searching every scope in the macro context.
 * An unbound name throws a reference error; otherwise the bound value is returned unchanged.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MXVariable extends MXNode
{
	private String name;
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.macro.MXNode#executeImpl(com.norbevia.xqe.runtree.XDataContext)
	 */
	IValue executeImpl(XDataContext context) throws MacroException
	{
		MacroContext macroContext = context.getMacroContext();
		String key = getName();
		IValue v = macroContext.getVariable(key);
		if (v == null) {
			// This helper always throws, so the return below only runs with a non-null value.
			MacroContext.throwMacroExceptionReferenceNotFound(this, key);
		} else {
			String valueStr;
			// Node values appear in the trace as their type name and the variable name rather than
			// their own string form.
			if (v instanceof MXNode) {
				MXNode varMXNode = (MXNode) v;
				valueStr = varMXNode.getNodeTypeName() + ":" + key;
			} else {
				valueStr = v.toString();
			}
			setPropertyValue("result", valueStr);
		}
		return v;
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
     * @param vName The name to set.
     */
    public void setName(String vName)
    {
        this.name = vName;
    }
    
	/**
	 * @see Object#toString
	 * @return String 
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(getNodeTypeName()).append(":");
		if (getName() != null) {
			sb.append(getName());
		}
		
		return sb.toString();
	}
		
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.ASTNode#getType()
	 */
	public int getType()
	{
		return MXNodeTypeEnum.MXVARIABLE;
	}

}
