package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.StringValue;
import com.norbevia.xqe.runtree.XDataContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *
 * Returns a string from local resource files. If the string is not found for
 * the requested locale, the English string is returned.
 *
 */
public class MFGetResourceString extends MFAbstractFunction
{
	@Override
	IValue executeImpl(XDataContext theContext, MXFunction theFunctionNode)
	{
		final int MIN_NUM_ARGS = 1;
		final int MAX_NUM_ARGS = 3;
		
		int numArgs = theFunctionNode.getNumberChildren();
		
		if ((numArgs < MIN_NUM_ARGS) || (numArgs > MAX_NUM_ARGS))
		{
			throwErrorNumberOfArguments(numArgs, MIN_NUM_ARGS, MAX_NUM_ARGS);
		}
		
		// the name string representing the translation needed
		String resourceId = "";

		// The resource file containing all of the translation strings
		String resourceFile = "xqejavamsgs";
		
		// The locale to use to get the correct string
		// by default we choose the locale of the calling user
		Locale resourceLocale = theContext.getEnvironment().getRequestEnvironment().getRunLocale();
		
		IValue argument = theFunctionNode.getParameter(theContext, 0);

		// toString below is called on argument right after this check, so it relies on the throw
		// to stop a non-string argument.
		if (!(argument instanceof StringValue))
		{
			throwErrorInvalidArgumentType(1, argument, "string");
		}

		resourceId = argument.toString();

		if (2 <= numArgs) 
		{
			// a non blank resource file has been provided,
			// overriding the default file to search
			argument = theFunctionNode.getParameter(theContext, 1);

			if (!(argument instanceof StringValue))
			{
				throwErrorInvalidArgumentType(2, argument, "string");
			}

			String tempResourceFile = argument.toString();
			
			// Make sure the resource file wasn't blank
			if ((null != tempResourceFile) && (0 < tempResourceFile.length())) 
			{
				resourceFile = tempResourceFile;
			}
		}

		
		if (3 == numArgs)
		{	 
			// a locale has been provided,
			// overriding the locale of the calling user
			argument = theFunctionNode.getParameter(theContext, 2);

			if (!(argument instanceof StringValue))
			{
				throwErrorInvalidArgumentType(3, argument, "string");
			}

			// The argument is taken as the language part of the Locale only, for example "fr".
			resourceLocale = new Locale(argument.toString());
		}
			
		String localizedMessage = "";

		ResourceBundle bundle = null;

		// The first step is to try find the exact file to search for the string
		// in
		try 
		{
			// ResourceBundle already falls back along the locale chain, for example fr_CA to fr to
			// the default locale, before this throws.
			bundle = ResourceBundle.getBundle(resourceFile, resourceLocale);
		}
		catch (MissingResourceException mre)
		{
			// The resource file requested was invalid
			throw new MacroException("Function GetResourceString encountered unknown resource file: '" + resourceFile + "' for locale '" + resourceLocale + "'.");
		}
		
		// attempt to return the exact string in the exact translation 
		// (fr french for example)
		try 
		{
			localizedMessage = bundle.getString(resourceId);
		}
		catch (MissingResourceException mre)
		{
			// pass
		}
		
		// try to fall back to the English string
		if ((null == localizedMessage) || localizedMessage.isEmpty())
		{
			// This second getBundle call is not guarded, so a file with no English form throws
			// MissingResourceException here instead of a MacroException.
			bundle = ResourceBundle.getBundle(resourceFile, new Locale("en"));
			
			try 
			{
				localizedMessage = bundle.getString(resourceId);
			}
			catch (MissingResourceException mre)
			{
				// pass
			}
		}
		
		// we cannot find a default translation of the string
		if ((null == localizedMessage) || (localizedMessage.isEmpty()))
		{
			throw new MacroException("Function GetResourceString encountered unknown resource ID: " + resourceId);
		}


		StringValue outputVal = DataValueFactory.createStringValue();
		outputVal.set(localizedMessage);
		return outputVal;
	}

	@Override
	public String getFunctionName()
	{
		return "getResourceString";
	}
	
}
