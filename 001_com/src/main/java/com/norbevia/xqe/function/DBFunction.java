package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.IDataType;

/**
 * This class provides support for DB2 or SQL functions that are not supported in XQE and must be invoked on the
 * source database. <br>
 * It is an abstract class and cannot be instantiated directly.
 *
 */
public abstract class DBFunction
        extends Function {

	/**
	 * The native name is kept apart from the XQE function name and is only used for native SQL.
	 */
	static final long serialVersionUID = 539883639050706431L;

	protected IDataType resultType;

    /*
     * The db function name is really only used for native SQL generation, so make
     * it separate from name used to vector to XQE function.
     */
    private String dbFuncName;

    public DBFunction(String fName, String fDbName) {
        this(fName, fDbName, null, null);
    }

    public DBFunction(String fName, String fDbName, IDataType fResultType) {
        this(fName, fDbName, fResultType, null);
    }

    public DBFunction(String fName, String fDbName, IDataType[] fArgumentTypes) {
        this(fName, fDbName, null, fArgumentTypes);
    }

    /**
     * The XQE name is used as both the name and the syntactic name; the function is never shared.
     */
    public DBFunction(String fName, String fDbName, IDataType[] fArgumentTypes, int fVariableStartIdx) {
        super(fName, fName, fArgumentTypes, false, fVariableStartIdx);
        this.dbFuncName = fDbName;
    }

    /**
     * Provides a Database function with a set of defined data types as arguments and a result data type.
     * @param fName The function name.
     * @param fDbName The native name of the function at the DB2 level.
     * @param fResultType The return type for the function.
     * @param fArgumentTypes The array of argument types.
     */
    public DBFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes) {
    	// Chains with variable start -1, meaning no variable arguments; the result type may be
    	// null.
    	this(fName, fDbName, fArgumentTypes, -1);
        this.resultType = fResultType;
    }

    /**
     * Variant with a parameter count range instead of a variable argument start.
     */
    public DBFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes, int minParms, int maxParms) {
        super(fName, fName, fArgumentTypes, false, minParms, maxParms);
        this.resultType = fResultType;
        this.dbFuncName = fDbName;
    }

    
    public IDataType getResultType() {
        return resultType;
    }

    /**
     * Argument types are ignored; the fixed result type is returned.
     */
    public IDataType getResultDataTypeImpl(IDataType[] argTypes) {
        return resultType;
    }

    public String getNativeName() {
        return dbFuncName;
    }

    /**
     * Returns True if this is a DB function (which means it is not implemented in XQE)
     */
    public boolean isDbFunction() { return true; }

}
