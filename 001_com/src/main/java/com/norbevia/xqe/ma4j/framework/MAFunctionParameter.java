/*
 * Holds a function node together with the model handle of one of its parameters; both are set at
 * construction and reachable through the getters and setters.
 */
package com.norbevia.xqe.ma4j.framework;

import com.norbevia.mfw4j.framework.MFWNodeHandle;
import com.norbevia.xqe.util.fds.FDSDataTypeEnum;
import com.norbevia.xqe.util.fds.IFunctionParameter;

import java.util.List;

public class MAFunctionParameter implements IFunctionParameter { 

	/**
	 * Package-private, so only classes in this package create parameters. Both arguments go
	 * through the public setters, which can later replace either value.
	 */
	MAFunctionParameter(MAFunctionNode theFunction, MFWNodeHandle theParm){

		setFunction(theFunction);
		setParameter(theParm);
	}
	@Override
	public boolean getIsNullable(){
		
		return false;
	}
	@Override
	public boolean getIsOptional(){
		
		return false;
	}
	@Override
	public int getMaxOccurs(){
		return 0;
	}
	@Override
	public int getMinOccurs(){
		return 0;
	}
	@Override
	public String getTypeString(){
		return null;
	}
	@Override
	public List<FDSDataTypeEnum> getTypes(){
		
		return null;
	}
	
    public void setFunction(MAFunctionNode func)
    {
        function = func;
    }
    public MAFunctionNode getFunction()
    {
        return function;
    }
    public void setParameter(MFWNodeHandle param)
    {
        parameter = param;
    }
    public MFWNodeHandle getParameter()
    {
        return parameter;
    }
    private MAFunctionNode function;
    private MFWNodeHandle parameter;	
	
	
	
	
	
	
}
