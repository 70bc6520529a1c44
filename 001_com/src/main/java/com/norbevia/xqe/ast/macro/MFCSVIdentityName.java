package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Macro function CSVIdentityName: maps the user's identity names through a map and returns the
 * distinct mapped values as a quoted, separated list.
 */
public class MFCSVIdentityName extends MFAbstractFunction {

	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		final int minArgsAllowed = 1;
		final int maxArgsAllowed = 3;
		int numArgs = theFunctionNode.getNumberChildren();

		MXObject hm = null;
		String parameterMapName = null;
		IValue firstArg;
		if (numArgs >= minArgsAllowed)
		{
			// Get the name of the parameter map.
			firstArg = theFunctionNode.getParameter(theContext, 0);
			// The first argument is either the name of a parameter map or a map object used
			// directly.
			if (firstArg instanceof StringValue) {
				parameterMapName = firstArg.toString();
			} else if (firstArg instanceof MXObject) {
				hm = (MXObject)firstArg;
			} else {
				throwErrorInvalidArgumentType(1, firstArg, "string");
			}
		} else {
			throwErrorNumberOfArguments(numArgs, minArgsAllowed, maxArgsAllowed);
		}
		
		// Get separator (or use default).
		String separator = ", ";
		if (numArgs >= 2) {
			IValue secondArg = theFunctionNode.getParameter(theContext, 1);
			if (secondArg instanceof StringValue) {
				separator = secondArg.toString();
			} else {
				throwErrorInvalidArgumentType(2, secondArg, "string");
			}
		}

		// Get default value.
		String defaultValue = null;
		if (numArgs >= 3) {
			IValue thirdArg = theFunctionNode.getParameter(theContext, 2);
			if (thirdArg instanceof StringValue) {
				defaultValue = thirdArg.toString();
			} else {
				throwErrorInvalidArgumentType(3, thirdArg, "string");
			}
		}
		
		// Get environment.
		ParameterAccessCoordinator pac = theContext.getMacroContext().getPAC();
		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();

		// Only return unique names...
		Set<String> uniqueMappings = new TreeSet<String>();
		
		// Get the user's default identity names.
		List<ICMSessionIdentity> identities = ContentManager.getUserDefaultIdentityNames(reqEnv);		
		for (ICMSessionIdentity cmIdentity : identities)
		{
			String defaultName = cmIdentity.getDefaultName();
			// Look the name up in the given map object, otherwise in the named parameter map.
			String value = null;
			if (hm != null) {
				IValue mappedValue = hm.get(defaultName);
				if (!(mappedValue instanceof MXUndefined)) {
					value = mappedValue.toString();
				}
			} else {
				// The last argument false is passed on to the parameter lookup unchanged.
				value = pac.get(parameterMapName, defaultName, false);
			}
			
			// Empty or missing mappings are dropped; the TreeSet sorts and removes duplicates.
			if (value != null && value.length() > 0) {
				uniqueMappings.add(value);
			}
		}

		// Fall back to the default value when no identity was mapped.
		if (uniqueMappings.isEmpty()) {
			// A parameter map's own default is used only when no third argument was given; a map
			// object has no such default.
			if (defaultValue == null && hm == null)
				defaultValue = pac.getDefault(parameterMapName);
		
			if (defaultValue != null && defaultValue.length() > 0)
				uniqueMappings.add(defaultValue);
		}
		
		StringBuilder answerBuf = new StringBuilder();
		// Each value is wrapped in single quotes.
		String singleQuote = "\'";
		for (String value : uniqueMappings)
		{
			// a single quote in the string itself needs to be escaped.
			String escapedValue = value.replaceAll("\'", "\'\'");			
			if (answerBuf.length() > 0)
				answerBuf.append(separator);
			answerBuf.append(singleQuote);
			answerBuf.append(escapedValue);
			answerBuf.append(singleQuote);
		}

		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(answerBuf.toString());		
		return outputVal;
	}

	public String getFunctionName()
	{
		return "CSVIdentityName";
	}
}
