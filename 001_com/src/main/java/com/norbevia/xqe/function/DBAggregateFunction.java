package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

/**
 * This class allows you to instantiate a database function that is an aggregate function.
 * In particular, this masks the flag that says this function is an aggregate function.
 */
public class DBAggregateFunction extends DBFunction {
    
	/**
	 * Flags a database-side function as an aggregate; everything else is inherited from
	 * DBFunction.
	 */
	static final long serialVersionUID = 539883639050706431L;

    public DBAggregateFunction(String fName, String fDbName, IDataType fResultType) {
        this(fName, fDbName, fResultType, null);
    }

    public DBAggregateFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes) {
        super(fName, fDbName, fResultType, fArgumentTypes);
    }

    public DBAggregateFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes, int minParms, int maxParms) {
        super(fName, fDbName, fResultType, fArgumentTypes, minParms, maxParms);
    }

    public boolean isAggregate() {
        return true;
    }
}
