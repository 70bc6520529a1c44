/*
 * Database function flagged as scalar that runs natively at the source database with a fixed
 * result type. Each constructor delegates to DBFunction, and isScalarFunction returns true.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

public class DBScalarFunction extends DBFunction {
    
	static final long serialVersionUID = 539883639050706431L;

	/**
	 * Passing null means no argument types are declared.
	 */
	public DBScalarFunction(String fName, String fDbName, IDataType fResultType) {
        this(fName, fDbName, fResultType, null);
    }

    public DBScalarFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes) {
        super(fName, fDbName, fResultType, fArgumentTypes);
    }

    public DBScalarFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes, int minParms, int maxParms) {
        super(fName, fDbName, fResultType, fArgumentTypes, minParms, maxParms);
    }

    /**
     * Marks this function as scalar, in contrast with the aggregate and table variants.
     */
    public boolean isScalarFunction() {
        return true;
    }
}
