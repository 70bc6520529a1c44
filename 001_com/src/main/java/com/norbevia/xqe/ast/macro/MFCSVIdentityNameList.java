package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.content.ContentManager;
import com.norbevia.xqe.bibushandler.content.ICMSessionIdentity;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/*
 * This function takes an optional parameter with the separator to be used and returns a separated list
 * of the quoted default names of the user's identities.
 */
public class MFCSVIdentityNameList extends MFAbstractFunction {

	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode) {
		// With no argument the separator stays ", "; a count other than 0 or 1 is not rejected
		// here, and the extra arguments are ignored.
		int numArgs = theFunctionNode.getNumberChildren();
		String separator = ", ";

		// Get the separator from the arguments to the function
		if(numArgs == 1) {
			IValue arg1 = theFunctionNode.getParameter(theContext, 0);
			if(arg1 instanceof StringValue) {
				separator = arg1.toString();
			} else {
				throwErrorInvalidArgumentType(1, arg1, "string");
			}
		}

		RequestEnvironment reqEnv = (RequestEnvironment)theContext.getEnvironment().getRequestEnvironment();

		// Using a set here means that there will be no duplicates, and it will be sorted.
		Set<String> uniqueMappings = new TreeSet<String>();
		List<ICMSessionIdentity> identities = ContentManager.getUserDefaultIdentityNames(reqEnv);
		for(ICMSessionIdentity cmIdentity : identities ) {
			String defaultName = cmIdentity.getDefaultName();
			// Skip over empty default names. They aren't usable and would cause the generated expression to be invalid.
			if (defaultName != null && defaultName.length() > 0) {
				uniqueMappings.add(defaultName);
			}
		}

		// Write the return string
		StringBuilder answerBuf = new StringBuilder();
		String singleQuote = "'";

		for (String value : uniqueMappings) {
			// replaceAll takes a regex, but a lone quote has no special meaning, so "O'Brien"
			// becomes 'O''Brien' once quoted.
			String escapedValue = value.replaceAll(singleQuote, "''");  // Double any single quotes
			// The separator goes before every value but the first, so with one name there is no
			// separator at all, and with no usable names the result is an empty string.
			if (answerBuf.length() > 0) {
				answerBuf.append(separator);
			}
			answerBuf.append(singleQuote);
			answerBuf.append(escapedValue);
			answerBuf.append(singleQuote);		
		}

		// Create the result value
		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(answerBuf.toString());
		return outputVal;
	}

	@Override
	public String getFunctionName() {
		return "CSVIdentityNameList";
	}

}
