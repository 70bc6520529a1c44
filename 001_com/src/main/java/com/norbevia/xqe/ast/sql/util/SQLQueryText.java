package com.norbevia.xqe.ast.sql.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of query lines plus a pointer to the last one. lastLine stays null until the first
 * line is added, so appendString and prependString create an empty line first when the list is
 * empty.
 */
public abstract class SQLQueryText
{
	protected List<SQLQueryLine> lines;

	protected SQLQueryLine lastLine = null;

	public SQLQueryText()
	{
		lines = new ArrayList<SQLQueryLine>();

	}

	public List<SQLQueryLine> getLines()
	{
		return lines;
	}

	public SQLQueryLine getLastLine()
	{
		return lastLine;
	}

	@Override
	public abstract String toString();

	public int getNumberOfLines()
	{
		return lines.size();
	}

	public void addLine()
	{
		lastLine = new SQLQueryLine();
		lines.add(lastLine);
	}

	public void addLine(int indent, boolean isPartOfNativeSQL, String text)
	{
		SQLQueryLine line = new SQLQueryLine(indent, isPartOfNativeSQL, text);

		lines.add(line);
		lastLine = line;
	}

	public void addLine(SQLQueryLine line)
	{
		lines.add(line);
		lastLine = line;
	}

	/**
	 * Add the text to the end of the query text buffer.  This will not
	 * perform any indent operations.
	 * @param text to be added
	 * @post text is at the end of the buffer
	 */
	public void addText(SQLQueryText text)
	{
		// The same line objects are shared with the source text, not copied. Later edits to either
		// text show up in both.
		for (int lid = 0; lid < text.getNumberOfLines(); lid++)
		{
			SQLQueryLine line = text.getLines().get(lid);
			addLine(line);
		}
	}

	/**
	 * Add the <b>text</b> object to the end of the query text buffer and
	 * <b>indent</b> the text based on <b>indentAmount</b>.
	 * @param text to be added
	 * @param indentAmount to use to indent the text
	 * @post text is at the end of the buffer and is indented based on the
	 * specified indent amount
	 */
	public void addText(int indentAmount, SQLQueryText text)
	{
		for (int lid = 0; lid < text.getNumberOfLines(); lid++)
		{
			SQLQueryLine line = text.getLines().get(lid);
			int total = line.getIndentLevel() + indentAmount;
			// This changes the indent on the source's shared line objects, so the source text is
			// re-indented as well.
			line.setIndentLevelLine(total);
			addLine(line);
		}
	}

	/**
	 * Add the <b>text</b> object to the end of this text object and
	 * <b>indent</b> the text based on <b>indentAmount</b>.  The first line
	 * of the <b>text</b> object will be appended to the end of this text buffer.
	 * @param indentAmount to use to indent the text
	 * @param text to be added
	 * @post text is at the end of the buffer and is indented based on the
	 * specified indent amount
	 */
	public void addTextButAppendFirstLine(int indentAmount, SQLQueryText text)
	{
		for (int lid = 0; lid < text.getNumberOfLines(); lid++)
		{
			SQLQueryLine line = text.getLines().get(lid);
			if (lid == 0)
			{
				// The first line's own indent is dropped; only its text joins the current last
				// line. If this text is empty, appendString creates that line first.
				appendString(line.getLine());
			}
			else
			{
				int total = line.getIndentLevel() + indentAmount;
				line.setIndentLevelLine(total);
				addLine(line);
			}
		}
	}

	@Deprecated
	public void addText(String text, int indentLevel, String delimiter)
	{
		// The delimiter is a regular expression, and trailing empty pieces are dropped by split.
		String[] substrings = text.split(delimiter);
		for (int lid = 0; lid < substrings.length; lid++)
		{
			String substring = substrings[lid];
			if (lid == 0)
			{
				appendString(substring);
			}
			else
			{
				addLine(indentLevel, false, substring);
			}
		}
	}

	public void indent(int amount)
	{
		for (int i = 0; i < getNumberOfLines(); i++)
		{
			SQLQueryLine line = lines.get(i);
			int total = line.getIndentLevel() + amount;
			line.setIndentLevelLine(total);
		}
	}

	public void appendString(String string)
	{
		if (getNumberOfLines() == 0)
			addLine();

		lastLine.appendLine(string);
	}

	public void prependString(String string)
	{
		if (getNumberOfLines() == 0)
			addLine();

		lines.get(0).prependLine(string);
	}

	public String flatten()
	{
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i < getNumberOfLines(); i++)
		{
			builder.append(lines.get(i).getLine());
		}

		// Lines are joined with no separator, and only the outer whitespace is trimmed.
		return builder.toString().trim();
	}

	public abstract SQLQueryText flatten(int entriesPerLine);

	public abstract SQLQueryText copy();
}
