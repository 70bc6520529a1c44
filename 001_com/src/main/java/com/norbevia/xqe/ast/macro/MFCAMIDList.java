/*
 * Implements the CAMIDList macro function, which joins the identity strings of the current
 * request's user into one string value. An optional first argument replaces the default separator;
 * arguments after the first are not read.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;

public class MFCAMIDList extends MFAbstractFunction {

	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		int numArgs = theFunctionNode.getNumberChildren();

		// Get separator (or use default).
		String separator = ", ";
		if (numArgs >= 1) {
			IValue firstArg = theFunctionNode.getParameter(theContext, 0);
			if (firstArg instanceof StringValue) {
				separator = firstArg.toString();
			} else {
				throwErrorInvalidArgumentType(1, firstArg, "string");
			}
		}		

		// Get the request environment
		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();

		// Get the user's identities.
		List<ICMSessionIdentity> identities = ContentManager.getUserIdentitiesList(reqEnv);	
		StringBuilder strBuf = new StringBuilder();
		for (ICMSessionIdentity cmIdentity : identities)
		{
			// The separator is added only between entries: identities a and b with separator ';'
			// give 'a;b', and a user with no identities gives an empty string.
			if (strBuf.length() > 0)
				strBuf.append(separator);
			strBuf.append(cmIdentity.getIdentity());
		}		

		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(strBuf.toString());		
		return outputVal;
	}

	public String getFunctionName()
	{
		return "CAMIDList";
	}
}
