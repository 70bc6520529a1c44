package com.norbevia.xqe.ast.ddl;

import com.norbevia.xqe.ast.ddl.parser.DDLParser;
import com.norbevia.xqe.data.types.IDataType;

/**
 * Represents a CREATE FUNCTION statement in a DDL file.
 *
 */
public class DDLCreateFunction extends DDLNode {
    private String functionName;
    private String externalName;
    private IDataType dataType;
    private boolean callOnNullInput;
    private SubType subType;
    private int maxResultSets;
    
    /**
     * The function sub-type.
     */
    public enum SubType {
    	AGGREGATE, 
    	FUNCTION, 
    	PROCEDURE };

    /**
     * Constructs a DDLCreateFunction instance.
     * @param parser the parser
     * @param id the id of this node.
     */
    public DDLCreateFunction(DDLParser parser, int id) {
    }
    
    /**
     * Gets the argument types of this function.
     * @return Returns an array of the argument data types.
     */
    public IDataType[] getArgumentTypes() {
    	// Assumes every child is a DDLArgument; any other child type makes the cast throw
    	// ClassCastException.
    	int nArgs = jjtGetNumChildren();
        IDataType[] argumentTypes = new IDataType[nArgs];
        for (int i = 0; i < nArgs; i++) {
        	DDLArgument arg = (DDLArgument)jjtGetChild(i);
        	argumentTypes[i] = arg.getDataType();
        }
    	return argumentTypes;
    }

    /**
     * Gets the function name.
     * @return the function name
     */
	public String getFunctionName() {
		return functionName;
	}
	
	/**
	 * Sets the function name.
	 * @param name the function name.
	 */
	public final void setFunctionName(String name) {
		functionName = name;
	}
	
	/**
	 * Joins the parts with dots, so {"s","f"} gives "s.f"; an empty array gives an empty name.
	 */
	public void setFunctionName(String[] nameParts) {
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<nameParts.length; i++) {
			if (i>0) sb.append(".");
			sb.append(nameParts[i]);
		}
		functionName = sb.toString();
	}
	
	/**
	 * Gets the external name for the function.
	 * @return Returns the external name for the function.
	 */
	public String getExternalName() {
		return externalName;
	}

	/**
	 * Sets the external name for the function.
	 * @param externalName the external name for the function.
	 */
	public final void setExternalName(String externalName) {
		this.externalName = externalName;
	}

	/**
	 * @return the result data type
	 */
	public IDataType getDataType() {
		return dataType;
	}

	/**
	 * @param theDataType the result data type to set
	 */
	public void setDataType(IDataType theDataType) {
		this.dataType = theDataType;
	}
	
	public SubType getSubType() {
		return subType;
	}
	
	public void setSubType(SubType theSubType) {
		this.subType = theSubType;
	}

	/**
	 * Answers if the function should be called on null input.
	 * @return Returns if the function should be called on null input.
	 */
	public boolean callOnNullInput() {
		return callOnNullInput;
	}

	/**
	 * Sets the null input indicator.
	 * @param indicator true if the function should be called on null input.
	 */
	public void setCallOnNullInput(boolean indicator) {
		this.callOnNullInput = indicator;
	}
	
	/**
	 * Gets the maximum number of result sets.
	 * @return Returns the maximum number of result sets.
	 */
	public int getMaxResultSets() {
		return maxResultSets;
	}

	/**
	 * Sets the maximum number of result sets.
	 * @param theMaxResultSets the maximum number of result sets.
	 */
	public void setMaxResultSets(int theMaxResultSets) {
		this.maxResultSets = theMaxResultSets;
	}

    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	IDataType resultType = getDataType();
    	// A missing result type is printed as "void".
    	if (resultType == null) {
    		builder.append("void");
    	}
    	else {
    		builder.append(getDataType().getSQLText());
    	}
    	builder.append(" "); //$NON-NLS-1$
    	builder.append(getFunctionName());
    	builder.append("("); //$NON-NLS-1$
    	// Each child is printed with its own toString, so an argument prints as "name type".
    	for (int i = 0; i < jjtGetNumChildren(); i++) {
    		if (i > 0) {
    			builder.append(", "); //$NON-NLS-1$
    		}
    		builder.append(jjtGetChild(i).toString());
    	}
    	builder.append(")"); //$NON-NLS-1$
    	builder.append(" ["); //$NON-NLS-1$
    	builder.append(getExternalName());
    	builder.append("]");

        return builder.toString();
    }


}
