package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits filter text into lines of at most SAP_OPTIONS_MAX_LENGTH (72) characters each, without
 * cutting a single token.
 */
public class SAPOptionBuilder implements SAPConstants
{
	private final List<String> filterList = new ArrayList<String>();
	private final StringBuilder sb = new StringBuilder();
	
	/**
	 * If the token does not fit, it starts a new line. A token longer than 72 is kept whole on its
	 * own line, e.g. 60 characters already held plus a 20-character token makes a new line holding
	 * 20.
	 */
	public void buildOption(String option)
	{
		int optionLength = option.length();
		
		// Get the available space in the current line
		int availableSpace = SAP_OPTIONS_MAX_LENGTH - sb.length();
		
		// If the current line is full start a new line.
		if(availableSpace <= 0)
		{
			filterList.add(sb.toString());
			sb.setLength(0);
			availableSpace = SAP_OPTIONS_MAX_LENGTH;
		}

		// When the buffer is empty, this adds an empty line before the long token.
		if(optionLength > availableSpace)
		{
			// Adding to the current line would make it too long. 
			// start a new line.
			filterList.add(sb.toString());
			sb.setLength(0);
			sb.append(option);
		}
		else
		{
			// Add to the current line
			sb.append(option);
		}
	}

	
	/**
	 * Flushes the buffer first; the returned list is the live internal one, so later builds add to
	 * it.
	 */
	public List<String> getOptions()
	{
		// Add any remaining string in the buffer to the list of options
		flush();
		
		return filterList;
	}
	
	public String[] getOptionsArray()
	{
		// Add any remaining string in the buffer to the list of options
		flush();

		String[] options = filterList.toArray(new String[filterList.size()]);
		
		return options;
	}
	
	private void flush()
	{
		if(sb.length() > 0)
		{
			// Add any remaining string in the buffer to the list of options
			filterList.add(sb.toString());
			sb.setLength(0);
		}
	}
	
	/**
	 * Writes "(a,b)"; an empty list gives "()". Values are written as given, so any quoting must
	 * already be in them.
	 */
	public void buildInClauseValues(List<String> values)
	{
		buildOption(OPENING_RND_BRACKET);

		int len = values.size();		
		for(int i = 0 ; i < len ; i++)
		{
			buildOption(values.get(i));
			if(i < len -1 )
			{
				buildOption(COMMA);
			}
		}

		buildOption(CLOSING_RND_BRACKET);
	}
	
	/**
	 * Writes "variable condition value" with single spaces between the parts.
	 */
	protected void buildWhereClause(String variable, String condition, String value)
	{
		buildOption(variable);
		buildOption(SPACE);
		buildOption(condition);		
		buildOption(SPACE);
		buildOption(value);
	}
	
	protected void addANDOperator()
	{
		buildOption(SPACE);
		buildOption(AND);
		buildOption(SPACE);		
	}
}
