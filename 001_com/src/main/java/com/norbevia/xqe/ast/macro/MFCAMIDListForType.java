/*
 * Implements the CAMIDListForType macro function, which takes exactly one string argument naming
 * an identity type. It returns a string array of the current user's identities of that type.
 * Identities are filtered by exact type match, duplicates are dropped, and the kept identities
 * stay in the order the identities list yields them.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.data.types.ArrayType;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.ArrayValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MFCAMIDListForType extends MFAbstractFunction {

	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		final int numArgsRequired = 1;
		int numArgs = theFunctionNode.getNumberChildren();

		String idType = null;
		IValue firstArg;
		if (numArgs == numArgsRequired)
		{
			firstArg = theFunctionNode.getParameter(theContext, 0);
			if (firstArg instanceof StringValue) {
				idType = firstArg.toString();
			} else {
				throwErrorInvalidArgumentType(1, firstArg, "string");
			}
		} else {
			throwErrorNumberOfArguments(numArgs, numArgsRequired);
		}
		
		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();

		// Only return unique names...
		Set<String> idNames = new TreeSet<String>();
		
		// Get the user's identities.
		List<ICMSessionIdentity> identities = ContentManager.getUserIdentitiesList(reqEnv);
		List<StringValue> resultArray = new ArrayList<StringValue>();
		for (ICMSessionIdentity cmIdentity : identities)
		{
			// Only return values that match the requested id type...
			String typeName = cmIdentity.getType();
			// Types are compared with equals, so the match is exact and case-sensitive.
			if (!typeName.equals(idType))
				continue;
			
			// Only want to return unique values.
			if (idNames.contains(cmIdentity.getIdentity()))
				continue;
			// The TreeSet only records which identities have been seen; output order follows the
			// identities list, not sorted order. Example: entries (x,'b'), (y,'c'), (x,'a'),
			// (x,'b') with type 'x' give ['b','a'].
			idNames.add(cmIdentity.getIdentity());
			
			StringValue val = DataValueFactory.createStringValue();
			val.set(cmIdentity.getIdentity());
			resultArray.add(val);
		}

		// When nothing matches, the result is a string array of size 0 rather than an error.
		ArrayType dType = DataTypeFactory.getArrayType(DataTypeFactory.getStringType(), resultArray.size());
		ArrayValue outputVal = DataValueFactory.createArrayValue(dType);
		StringValue[] x = new StringValue[0];
		outputVal.set(resultArray.toArray(x));
		
		return outputVal;
	}

	public String getFunctionName()
	{
		return "CAMIDListForType";
	}

}
