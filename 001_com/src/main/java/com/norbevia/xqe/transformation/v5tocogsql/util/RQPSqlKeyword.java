package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.sql.parser.SQLParserConstants;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The words of the SQL the planner generates: a generated identifier that equals one of them
 * (without regard to case) is not used as is (see RQPNameGenerator). The words are the keyword
 * tokens of the SQL grammar (SQLParserConstants.tokenImage).
 */
public final class RQPSqlKeyword
{
	/**
	 * This matches only token images that are a quoted word. The image "SELECT" (quotes included)
	 * gives select, while "<=" and <IDENTIFIER> are skipped.
	 */
	private static final Pattern WORD = Pattern.compile("\"([A-Za-z_][A-Za-z0-9_]*)\"");
	private static final Set<String> KEYWORDS = new HashSet<String>();

	static
	{
		for (String image : SQLParserConstants.tokenImage)
		{
			java.util.regex.Matcher m = WORD.matcher(image);
			if (m.matches())
			{
				KEYWORDS.add(m.group(1).toLowerCase(Locale.ENGLISH));
			}
		}
	}

	private RQPSqlKeyword()
	{
	}

	public static boolean isKeyword(String name)
	{
		// Locale.ENGLISH keeps the match independent of the default locale. Null is never a
		// keyword.
		return name != null && KEYWORDS.contains(name.toLowerCase(Locale.ENGLISH));
	}
}
