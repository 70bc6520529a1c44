package com.norbevia.xqe.util.fds;

import java.util.List;

/**
 * Thin view over a pool parameter; the owning function argument is not kept.
 */
public class FunctionParameter implements IFunctionParameter  {

    public FunctionParameter( FunctionNode theFunction, FunctionPoolParameter theParm ) {
        poolParm = theParm;
    }
    // Access specific node value
    public String getTypeString() {
        if( poolParm!= null ) {
            return poolParm.getTypeString();
        }
        // Without a pool parameter, type methods return null while the occurrence bounds default
        // to exactly one.
        return null;
    }
    
    // Parameters can have more than one type!
    public List<FDSDataTypeEnum> getTypes() {
        // A caller such as matchParameters iterates this result and would fail on the null
        // returned without a pool parameter.
        if( poolParm != null ) {
            return poolParm.getTypes();
        }
        return null;
    }

    public boolean getIsOptional() {
        if( poolParm!= null ) {
            return poolParm.getIsOptional();
        }
        return false;
    }

    /**
     * Gets the MinOccurs for this parameter.
     */
    public int getMinOccurs() {
        if( poolParm!= null ) {
            return poolParm.getMinOccurs();
        }
        return 1;
    }

    /**
     * Gets the MaxOccurs for this parameter.  If > 1, means param can repeat
     */
    public int getMaxOccurs() {
        if( poolParm!= null ) {
            return poolParm.getMaxOccurs();
        }
        return 1;
    }

    /**
     *  Gets whether the parameter is nullable or not
     */
    public boolean getIsNullable() {
        if( poolParm!= null ) {
            return poolParm.getIsNullable();
        }
        return true;
    }

    public static final int POSITION = 3;
    
    private FunctionPoolParameter poolParm;  // instance data
}
