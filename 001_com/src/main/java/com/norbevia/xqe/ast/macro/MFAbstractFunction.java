/*
 * Base class for macro functions. A subclass names itself through getFunctionName and computes its
 * value in executeImpl. The shared helpers build error messages from that name and throw
 * MacroException.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;

/*************************************************************************
 * Abstract base class for all the MF _ functions.
 * 
 *
 */
public abstract class MFAbstractFunction {

	public int getType() {
		return MXNodeTypeEnum.MFFUNCTION;
	}
	
	/**
	 * This method is package-private, so implementations must be in this package.
	 */
	abstract IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode);
	
	public abstract String getFunctionName();
	
	static final String PERIOD = ".";
	
	/**
	 * This method never returns normally. The range is appended only when endRangeExpected exceeds
	 * 1, so actual 3, expected 1, end 2 gives "has 3 arguments, but requires 1 to 2."
	 */
	protected void throwErrorNumberOfArguments(int actual, int expected,
	                                           int endRangeExpected) {
		String msg = "Macro function '" + getFunctionName() + "' has "
			      + actual + " arguments, but requires " + expected;
		
		if (endRangeExpected > 1) {
			msg += " to " + endRangeExpected;
		}
		
		msg += PERIOD;
		throw new MacroException(msg);
	}
	
	protected void throwErrorNumberOfArguments(int actual, int expected) {
		// Indicating a range of arguments is not required.
		throwErrorNumberOfArguments(actual, expected, -1);
	}
	
	
	protected void throwErrorInvalidArgumentType(int argIdx, String actual, String expected) {
		String msg = "Argument type " + argIdx + " of function '"
		      + getFunctionName() + "' is: " + actual + ", but the required type is: "
		      + expected + PERIOD;
		
		throw new MacroException(msg);
	}
	
	protected void throwErrorInvalidArgumentType(int argIdx, IValue actual, String expected) {
		// A null actual value is reported as unknown. A value with no data type is reported by its
		// class's simple name.
		String actType = "unknown";
		
		if (actual != null) {
			if (actual.getDataType() == null) {
				actType = actual.getClass().getSimpleName();
			} else {
				actType = actual.getDataType().toString();
			}
		}
		
		throwErrorInvalidArgumentType(argIdx, actType, expected);
	}
}
