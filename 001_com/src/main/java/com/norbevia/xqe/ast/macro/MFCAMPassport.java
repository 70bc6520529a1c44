/*
 * Implements the CAMPassport macro function, which returns the current request user's passport as
 * a string value and reads no arguments.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

public class MFCAMPassport extends MFAbstractFunction {
	
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
    {
		IRequestEnvironment reqEnv = theContext.getEnvironment().getRequestEnvironment();

		// Empty string when the request has no passport.
		String passport = "";
		// A null passport is replaced by the empty string, so set always receives a non-null
		// string.
		if (reqEnv.getCAMUserPassport() != null)
			passport = reqEnv.getCAMUserPassport();

		StringValue outputVal = DataValueFactory.createStringValue();
		
		outputVal.set(passport);
		return outputVal;
    }
	
	public String getFunctionName()
	{
	    return "CAMPassport";
	}
}
