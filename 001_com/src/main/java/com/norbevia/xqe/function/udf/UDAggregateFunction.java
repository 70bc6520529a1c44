/*
 * Base for user-defined aggregate functions built from a CREATE FUNCTION definition node. Both
 * constructors pass the name, argument types and variable-argument start index to SetFunction, and
 * keep the result type and argument names. Subclasses supply initialize, which makes the per-group
 * state the engine then drives. The class also holds a SQL query tree, a cast-from type and a
 * null-input flag. The jar, class and method accessors throw UnsupportedOperationException, and
 * getMethod returns null.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ISetFunctionState;
import com.norbevia.xqe.function.SetFunction;
import com.norbevia.xqe.runtree.XDataContext;

import java.lang.reflect.Method;

public abstract class UDAggregateFunction extends SetFunction implements Cloneable, IUDFunction {
	static final long serialVersionUID = 539883639050706431L;
	
	public static final String METHOD_INITIALIZE = "initialize";
	public static final String METHOD_ITERATE = "iterate";
	public static final String METHOD_REMOVE = "remove";	
	public static final String METHOD_GET_RESULT = "getResult";
	public static final String METHOD_TERMINATE = "terminate";
	
        private String [] argumentNames;
        private IDataType resultType;
        private SQLQueryNode sqlAst;
	private IDataType castFromDataType;
	private boolean nullOnNullInput;
	
	public UDAggregateFunction(SQLCreateFunction ddlNode) {
                super(ddlNode.getFunctionName(),
                      ddlNode.getArgumentTypes(),
                      false,
                      ddlNode.getVariableStartIdx());
                // Only this constructor copies the SQL query tree from the definition node.
                sqlAst = ddlNode.getSQLAst();
                resultType = ddlNode.getDataType();
                argumentNames = ddlNode.getArgumentNames();
	}

	public UDAggregateFunction(SQLCreateFunction ddlNode, Method udfInitialize, 
			Method udfIterate, Method udfRemove, Method udfGetResult, Method udfTerminate){
                super(ddlNode.getFunctionName(),
                      ddlNode.getArgumentTypes(),
                      false,
                      ddlNode.getVariableStartIdx());
		resultType = ddlNode.getDataType();
		argumentNames = ddlNode.getArgumentNames();
	}

        /**
         * Called once per group to create the state that receives that group's rows; resultType is
         * the type the aggregate's value takes.
         */
        public abstract ISetFunctionState initialize(XDataContext context,
                                                     IParameterEvaluator pEvaluator,
                                                     IDataType resultType);
        public IDataType getResultType() { return resultType; }
       
        @Override
	public IDataType getResultDataTypeImpl(IDataType[] args) {
		return resultType;
	}
        
        public String [] getArgumentNames() {
           return  argumentNames;
        }
        public void setSQLAst(SQLQueryNode ast) { sqlAst = ast; }
        public SQLQueryNode getSQLAst() { return sqlAst; }
   
        
	public IDataType getCastFromDataType() {
		return castFromDataType;
	}
	public void setCastFromDataType(IDataType theCastFromDataType) {
		this.castFromDataType = theCastFromDataType;
	}
	
	/**
	 * Reads the same flag that setCallOnNullInput writes; it is false until set.
	 */
	public boolean callNullOnNullInput() {
		return nullOnNullInput;
	}
	
	public void setCallOnNullInput(boolean isNullOnNullInput) {
		this.nullOnNullInput = isNullOnNullInput;
	}
	
	@Override
	public boolean isUDFunction() {
		return true;
	}
	
	@Override
	public boolean isSQLFunction() {
		return false;
	}

	public String getJarName() {
		throw new UnsupportedOperationException();
	}

	public String getClassName() {
		throw new UnsupportedOperationException();
	}

	public String getMethodName() {
		throw new UnsupportedOperationException();
	}

	public Method getMethod() {
		return null;
	}
}
