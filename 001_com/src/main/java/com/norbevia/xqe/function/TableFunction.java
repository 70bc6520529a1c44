/*
 * Base class for functions that produce table results. Every constructor uses the one name as both
 * the internal and the syntactic name, and isTableFunction reports true so callers can tell these
 * apart from scalar and set functions.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

public abstract class TableFunction extends Function implements ITableFunction
{

    public TableFunction(String fName) {
        super(fName, fName);
    }
    
    public TableFunction(String fName, byte[][] fArgumentTypes) {
        super(fName, fName, fArgumentTypes);
    }

    public TableFunction(String fName, byte[][] fArgumentTypes, boolean fIsSharedFunction) {
        super(fName, fName, fArgumentTypes, fIsSharedFunction);
    }


    public TableFunction(String fName, byte[][] fArgumentTypes, int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes,fVariableStartIdx);
    }

    
    /**
     * Passes false for the shared-function flag and -1 in the position where the next constructor
     * takes a variable start index.
     */
    public TableFunction(String fName, IDataType[] fArgumentTypes){
        super(fName, fName, fArgumentTypes, false, -1);
    }
    
    public TableFunction(String fName, IDataType[] fArgumentTypes, int fVariableStartIdx){
        super(fName, fName, fArgumentTypes, false, fVariableStartIdx);
    }

    
    @Override
    public boolean isTableFunction()
    {
        return true;
    }

}
