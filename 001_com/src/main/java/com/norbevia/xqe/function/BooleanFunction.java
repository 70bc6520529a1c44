/*
 * Base class for scalar functions whose result type is boolean whatever their arguments are. Each
 * constructor passes its arguments straight to ScalarFunction, and both result type methods route
 * to the static getOutputType.
 */
package com.norbevia.xqe.function;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;

public abstract class BooleanFunction extends ScalarFunction {

	public BooleanFunction(String fName, byte[][] fArgumentTypes) {
		super(fName, fArgumentTypes);
	}

	public BooleanFunction(String fName, byte[][] fArgumentTypes, boolean fIsSharedFunction) {
		super(fName, fArgumentTypes, fIsSharedFunction);
	}

	public BooleanFunction(String fName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int fVariableStartIdx) {
		super(fName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
	}

	public BooleanFunction(String fName, String fSyntacticName, byte[][] fArgumentTypes, boolean fIsSharedFunction, int fVariableStartIdx) {
		super(fName, fSyntacticName, fArgumentTypes, fIsSharedFunction, fVariableStartIdx);
	}

	/**
	 * Arguments of a metadata type are accepted by boolean functions.
	 */
	public boolean isMetadataTypeArgumentAllowed() {
		return true;
	}

	/**
	 * The argument types are ignored, so even an empty array yields the boolean type.
	 */
	public IDataType getResultDataType(IDataType[] oDataTypes) {
		return getOutputType(oDataTypes);
	}

	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes) {
		return getOutputType(oDataTypes);
	}

	// A boolean function always yields a boolean result
	public static IDataType getOutputType(IDataType[] oDataTypes) {
		return DataTypeFactory.getBooleanType();
	}

}
