/*
 * Maps the text of the expressionType attribute to one of three expression kinds, and rejects null
 * or unknown text with a FormatResourceParsingException whose message quotes the bad value.
 */
package com.norbevia.xqe.format.formatter;

import com.norbevia.xqe.format.FormatResourceParsingException;

import java.util.Formatter;

/* package */ enum ExpressionType
{
    UNARY,
    BINARY,
    SET;
    
    private static final String LOGMSG_INVALID_EXPRESSION_TYPE = "Invalid value '%s' for the attribute 'expressionType'.";
    
    static ExpressionType parseExpressionType(
    	String expressionTypeStr)
    	throws FormatResourceParsingException
    {
    	ExpressionType expressionType = null;
    	
    	// Null is rejected before any comparison is made, so every branch below works with a real
    	// string.
    	if (null == expressionTypeStr)
    	{
			Formatter formatter = new Formatter();
			formatter.format(LOGMSG_INVALID_EXPRESSION_TYPE, "null");

			String sErr = formatter.toString();
			formatter.close();
			
			throw new FormatResourceParsingException(sErr);
    	}
    	
    	if ("unary".equals(expressionTypeStr))
    	{
    		expressionType = UNARY;
    	}
    	else if ("binary".equalsIgnoreCase(expressionTypeStr))
    	{
    		// Only "binary" is matched ignoring case, so "Binary" gives BINARY, while "Unary" or
    		// "SET" fall through to the error branch.
    		expressionType = BINARY;    		
    	}
    	else if ("set".equals(expressionTypeStr))
    	{
    		expressionType = SET;
    	}
    	else
    	{
			Formatter formatter = new Formatter();
			formatter.format(LOGMSG_INVALID_EXPRESSION_TYPE, expressionTypeStr);

			String sErr = formatter.toString();
			formatter.close();
			
			throw new FormatResourceParsingException(sErr);
    	}
    	
    	return expressionType;
    }
    
}
