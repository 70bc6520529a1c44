/*
 * Database table function whose result type is either fixed at construction or computed by an
 * IDescribe object. getResultDataType(SQLTableFunction) collects the literal argument values of a
 * call, packing variable arguments into a nested array, and passes them to the describer, caching
 * the answer in resultType. getResultDataTypeImpl only returns that cached value.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.udf.IUDTableFunction;

/**
 * A subclass of DBFunction that provides a way to create and add table functions that
 * run natively at the database.
 *
 */
public class DBTableFunction extends DBFunction implements IUDTableFunction {
    
	static final long serialVersionUID = 539883639050706431L;
	/**
	 * When set, the describer computes the result type from the call's literal arguments.
	 */
	private IDescribe metadata;
    
    public DBTableFunction(String fName, String fDbName, IDataType fResultType) {
        this(fName, fDbName, fResultType, null);
    }

    public DBTableFunction(String fName, String fDbName, IDataType fResultType, IDataType[] fArgumentTypes) {
        super(fName, fDbName, fResultType, fArgumentTypes);
    }

    
    /**
     * A describer with no declared argument types.
     */
    public DBTableFunction(String fName, String fDbName, IDescribe fDescribe) {
        this(fName, fDbName, fDescribe, new IDataType[0]);
    }
    
    public DBTableFunction(String fName, String fDbName, IDescribe fMetaDataObj, 
                                    IDataType[] fArgumentTypes) {
        // This path leaves resultType null until getResultDataType(SQLTableFunction) fills it in.
        super(fName, fDbName, fArgumentTypes);
        this.metadata = fMetaDataObj;
    }

    public DBTableFunction(String fName, String fDbName, IDescribe fMetaDataObj, 
            IDataType[] fArgumentTypes, int fVariableStartIdx) {
		super(fName, fDbName, fArgumentTypes, fVariableStartIdx);
		this.metadata = fMetaDataObj;
    }

    public IDataType getResultDataType(SQLTableFunction tableFunc) {
        // When a describer exists the type is recomputed on every call and overwrites the cached
        // value, since different calls can pass different literals.
        if (resultType==null || null != metadata) {
            int nArgs = tableFunc.getNumberChildren();
            Object []args;
            int variableStartIdx = getVariableStartIndex();
            
            // With 5 children and a variable start index of 2, the outer array has 3 slots, and
            // slot 2 receives a nested array of 3 that holds children 2, 3 and 4.
            if (variableStartIdx>0) {
            	args = new Object[variableStartIdx+1];
            } else {
            	args = new Object[nArgs];
            }
            // Keeps the outer array, because args is redirected to the nested array once the
            // variable part starts.
            Object arguments[] = args;
            int base = 0;
            for (int i=0;i<nArgs;i++) {
            	// variable arguments are collected into a nested array
            	if (i==variableStartIdx) {
            		args[i] = new Object[nArgs-variableStartIdx];
            		// From here on, writes go to the nested array, so the loop index is
            		// rebased to the start of the nested array.
            		args = (Object[])args[i];
            		// Subtracting base maps child 2 to nested index 0 in the example above.
            		base = variableStartIdx;
            	}
            	IXQEQueryNode child = tableFunc.getChild(i); 
                // Non-literal children stay null, so the describer only sees constant values.
                Object pValue = null;
            	// literal node
            	if (child.getType()==SQLNodeTypeEnum.SQLLITERAL) {
                    pValue = ((SQLLiteral)child).getValue().getObject();
            	}

            	args[i-base] = pValue;
            }
            
            // The describer receives the outer array, including any nested variable-argument
            // array.
            resultType = metadata.describe(arguments);
        }
        
        return resultType;
    }

    /**
     * For describer-based functions this is null until the SQL-node overload has run.
     */
    public IDataType getResultDataTypeImpl(IDataType[] argTypes) {
        return resultType;
    }

    @Override
    public boolean isTableFunction() {
        return true;
    }
    
    /**
     * No argument names are provided.
     */
    public String [] getArgumentNames() {
        return null;
    }

    /**
     * These IUDTableFunction members have no value for a natively run function, so each call
     * throws UnsupportedOperationException.
     */
    public String getJarName() {
        throw new UnsupportedOperationException();
    }

    public String getClassName() {
        throw new UnsupportedOperationException();
    }

    public String getMethodName() {
        throw new UnsupportedOperationException();
    }
   
}
