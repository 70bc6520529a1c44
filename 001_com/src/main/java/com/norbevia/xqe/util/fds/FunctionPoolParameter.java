package com.norbevia.xqe.util.fds;

import java.util.ArrayList;
import java.util.List;

public class FunctionPoolParameter {
	
	public enum ENullableValue
	{
			kUnSpecified,
			kTrue,
			kFalse
	}
	
	/**
	 * OLAP types and KEYWORD cannot take null. Every other type can.
	 */
	static boolean isCompatibleWithNull(FDSDataTypeEnum parmType) {
		return (!parmType.isOLAP() && (parmType != FDSDataTypeEnum.KEYWORD));
	}
	
	/* Constructor - initialize parameter attributes */
	FunctionPoolParameter(FunctionPool pool, FunctionPoolNode theFunction) {
		parameterTypes = new ArrayList<FDSDataTypeEnum>();
	}
	
	public String getTypeString() {
		//Build the string representation of type list
		StringBuilder buffer = new StringBuilder();
		boolean firstType = true;
		for(FDSDataTypeEnum dataType : parameterTypes)
		{
			if(firstType)
				firstType = false;
			else				
				buffer.append(" | ");
			
			buffer.append(dataType.toFDSKeyword());
		}
		return buffer.toString();
	}

	
	// This method is used to get the type attribute of the parameter
	List<FDSDataTypeEnum> getTypes() 							{ return parameterTypes;}
	
	// This method is used to determine if the parameter is optional
	boolean getIsOptional() 									{ return (0 == minOccurs);}
	
	int getMinOccurs()											{ return minOccurs; }
	
	int getMaxOccurs() 											{ return maxOccurs;}
	
	// This method is used to determine if the parameter is nullable
	boolean getIsNullable() 									{	switch (nullable)
																		{
																			case kTrue	: return true;
																			case kFalse	: return false;
																			default		: {
																							for(FDSDataTypeEnum paramType : this.parameterTypes)
																							{
																								if(!isCompatibleWithNull(paramType))
																									return false;
																							}
																							return true;
																						  }
																		}
																}
	
	// This method is used to set whether the parameter is optional 
	void setIsOptional(boolean opt)  							{ if (opt) minOccurs = 0; else if (0 == minOccurs) minOccurs = 1; }
	
	void addType(FDSDataTypeEnum theParameterType) 				{ this.parameterTypes.add(theParameterType); }
	
	void setType(FDSDataTypeEnum theParameterType) 				{ this.parameterTypes.clear(); this.parameterTypes.add(theParameterType);}
	
	void setMinOccurs(int minOccurrences)						{ minOccurs = minOccurrences; }
	
	/**
	 * A value of 0 is stored as -1, which this class treats as no upper bound. For example,
	 * setMaxOccurs(0) makes getMaxOccurs() return -1.
	 */
	void setMaxOccurs(int maxOccurrences) 						{ maxOccurs = (maxOccurrences == 0) ? -1 : maxOccurrences;} 

	void setIsNullable(ENullableValue nullableValue) 			{ nullable = nullableValue;}
	
	private List<FDSDataTypeEnum> parameterTypes;
	private int minOccurs = 1;
	private int maxOccurs = 1;
	private ENullableValue nullable = ENullableValue.kUnSpecified;
}
