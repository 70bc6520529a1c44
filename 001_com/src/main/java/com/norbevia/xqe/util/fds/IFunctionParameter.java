package com.norbevia.xqe.util.fds;

import java.util.List;

public interface IFunctionParameter {
	
	/** 
	 * Value indicating that a max occurrence limit on the parameter is not specified
	 */
	public static final int NO_MAX = -1;
	
	public String getTypeString();
	
	public List<FDSDataTypeEnum> getTypes();

	public boolean getIsOptional();
	
	/**
	 * Together with getMaxOccurs, this bounds how many arguments this parameter can take.
	 */
	public int getMinOccurs();
	
	/**
	 * Returns the max occurrences for this parameter, if NO_MAX, then no max.
	 */
	public int getMaxOccurs();
	
	public boolean getIsNullable();
}
