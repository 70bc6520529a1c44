/*
 * Base for user-defined scalar functions. It keeps the result type, argument names and
 * call-on-null flag read from a CREATE FUNCTION node. The result type it reports is the same
 * whatever argument types are given. Subclasses supply execute, and the jar, class and method
 * getters always throw.
 */
package com.norbevia.xqe.function.udf;

import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.ScalarFunction;
import com.norbevia.xqe.runtree.XDataContext;

public abstract class UDScalarFunction extends ScalarFunction implements IUDFunction {
	static final long serialVersionUID = 539883639050706431L;
	protected String[] argumentNames;
	protected IDataType resultType;
	/**
	 * Only stored and returned here, through its getter and setter.
	 */
	protected IDataType castFromDataType;
	/**
	 * Starts as the DDL node's setting and can be changed later with setCallOnNullInput.
	 */
	protected boolean callOnNullInput;
	
	/**
     * Creates a new user-defined scalar function.
	 * @param name the function name
	 * @param argTypes the arguments types
	 */
	public UDScalarFunction(String name, IDataType[] argTypes) {
		// Passes -1 where the DDL constructor passes the variable start index. On this path
		// resultType and argumentNames stay null and callOnNullInput stays false until set.
		super(name, argTypes, -1);
	}
	
	public UDScalarFunction(SQLCreateFunction ddlNode) {
		super(ddlNode.getFunctionName(), ddlNode.getArgumentTypes(), ddlNode.getVariableStartIdx());
		resultType = ddlNode.getDataType();
		argumentNames = ddlNode.getArgumentNames();
		callOnNullInput = ddlNode.callOnNullInput();
	}
	
	@Override
	abstract public void execute(XDataContext context,
			IParameterEvaluator argumentsEvaluator, IValue returnValue);

	/**
	 * @return the resultType
	 */
	@Override
	public IDataType getResultType() {
		return resultType;
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] argTypes) {
		// The argument types are ignored; the declared result type is always returned.
		return resultType;
	}
	
	@Override
	public String getJarName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getClassName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMethodName() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the argumentNames
	 */
	@Override
	public String[] getArgumentNames() {
		return argumentNames;
	}
	
    public IDataType getCastFromDataType() {
		return castFromDataType;
	}
	
	public void setCastFromDataType(IDataType theCastFromDataType) {
		castFromDataType = theCastFromDataType;
	}
	
	public boolean callOnNullInput() {
		return callOnNullInput;
	}
	
	public void setCallOnNullInput(boolean indicator) {
		callOnNullInput = indicator;
	}

	@Override
	public boolean isUDFunction() {
		return true;
	}
	
	@Override
	public boolean isSQLFunction() {
		return false;
	}	
}
