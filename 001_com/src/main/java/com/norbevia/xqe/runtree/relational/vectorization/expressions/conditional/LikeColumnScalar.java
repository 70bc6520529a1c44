package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.trace.XQETrace;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Base of the vectorized LIKE filters: a string column tested against a constant SQL LIKE
 * pattern, where % stands for any run of characters, _ for one character, and the escape
 * character (if any) makes the character after it literal.
 */
public abstract class LikeColumnScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_PATTERN = "pattern";
	private static final String ATTRIBUTE_ESCAPE = "escapeChar";

	/**
	 * Tells whether a value, given as its encoded bytes, matches the pattern.
	 */
	public interface IPatternMatcher {
		/**
		 * length is the number of valid bytes. The matcher from createPatternMatcher decodes the
		 * whole array and does not read it.
		 */
		boolean check(byte[] bytes, int length);
	}

	protected int columnNo;
	protected String pattern;
	protected String escChar;
	/** Built on first use by the subclasses, from createPatternMatcher. */
	protected transient IPatternMatcher matcher;

	public LikeColumnScalar() {
	}

	public LikeColumnScalar(int inColumnNo, String inPattern, String inEscChar) {
		columnNo = inColumnNo;
		pattern = inPattern;
		escChar = inEscChar;
	}

	/**
	 * Turns the LIKE pattern into a regular expression matched against the whole value.
	 */
	protected IPatternMatcher createPatternMatcher(XDataContext context) {
		// DOTALL lets % and _ match line terminators too; without it, a value containing a newline
		// would fail even the pattern "%".
		final Pattern regex = Pattern.compile(toRegex(pattern, escChar), Pattern.DOTALL);
		return new IPatternMatcher() {
			// matches() needs the whole value to match, so "ab" does not match the pattern "a".
			public boolean check(byte[] bytes, int length) {
				// The callers pass each value's whole encoded form; it is decoded as a whole.
				return regex.matcher(new String(bytes, StandardCharsets.UTF_8)).matches();
			}
		};
	}

	/**
	 * With escape "\", the pattern a\_b% gives \Qa_b\E.* : the escaped underscore stays literal
	 * and % becomes ".*".
	 */
	static String toRegex(String likePattern, String escape) {
		// Only the first character of the escape string is used, and null or empty means no
		// escape. The char 0 marks "none", so a NUL escape character cannot be used.
		char esc = (escape == null || escape.isEmpty()) ? 0 : escape.charAt(0);
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < likePattern.length(); i++) {
			char c = likePattern.charAt(i);
			// An escape character at the last position of the pattern has nothing after it, so it
			// is taken as a literal.
			if (esc != 0 && c == esc && i + 1 < likePattern.length()) {
				literal.append(likePattern.charAt(++i));
			} else if (c == '%' || c == '_') {
				// Each literal run is flushed before a wildcard, so Pattern.quote wraps whole runs
				// and regex metacharacters in them stay literal.
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '%' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return regex.toString();
	}

	@Override
	public int getColumnNo() {
		return columnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
		trace.attribute(ATTRIBUTE_PATTERN, pattern);
		if (escChar != null) {
			trace.attribute(ATTRIBUTE_ESCAPE, escChar);
		}
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		pattern = inputNode.attributeValue(ATTRIBUTE_PATTERN);
		escChar = inputNode.attributeValue(ATTRIBUTE_ESCAPE);
		super.capture(env, inputNode);
	}
}
