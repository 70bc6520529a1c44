package com.ibm.jndisp.util;

/**
 * A reusable character buffer with the String-like queries the file system binding translators
 * need while they rewrite repository file names in place (one buffer serves a whole directory
 * listing).
 */
public class MutableString {
	/**
	 * One buffer serves many names; call clear before building the next one.
	 */
	private final StringBuilder buf;

	public MutableString(int capacity) {
		buf = new StringBuilder(capacity);
	}

	public void clear() {
		buf.setLength(0);
	}

	public MutableString append(String s) {
		buf.append(s);
		return this;
	}

	public MutableString append(char c) {
		buf.append(c);
		return this;
	}

	public int length() {
		return buf.length();
	}

	public void setLength(int length) {
		buf.setLength(length);
	}

	public int lastIndexOf(char c) {
		for (int i = buf.length() - 1; i >= 0; i--) {
			if (buf.charAt(i) == c) {
				return i;
			}
		}
		return -1;
	}

	public boolean startsWith(String prefix) {
		// The length check comes first, so a prefix longer than the buffer gives false.
		return buf.length() >= prefix.length() && regionMatches(false, 0, prefix, 0, prefix.length());
	}

	public boolean endsWith(String suffix) {
		int start = buf.length() - suffix.length();
		return start >= 0 && regionMatches(false, start, suffix, 0, suffix.length());
	}

	public boolean regionMatches(boolean ignoreCase, int offset, String other, int otherOffset, int len) {
		// Out-of-range offsets give false instead of the exception substring would throw.
		if (offset < 0 || otherOffset < 0 || offset + len > buf.length() || otherOffset + len > other.length()) {
			return false;
		}
		return buf.substring(offset, offset + len).regionMatches(ignoreCase, 0, other, otherOffset, len);
	}

	/**
	 * Index of the next separator at or after <code>pos</code>, or the length when there is none.
	 * With <code>escapes</code> set, a separator preceded by a backslash is part of the token.
	 */
	public int nextTokenBreak(int pos, char separator, boolean escapes) {
		for (int i = pos; i < buf.length(); i++) {
			// With escapes set and '/' as separator, "a\/b" stays one token.
			if (buf.charAt(i) == separator && !(escapes && i > 0 && buf.charAt(i - 1) == '\\')) {
				return i;
			}
		}
		return buf.length();
	}

	/** Number of tokens the separator splits the buffer into, e.g. 3 for "a/b/c". */
	public int countTokens(char separator, boolean escapes) {
		// An empty buffer has no tokens; otherwise n separators give n + 1 tokens, so "a/" counts
		// 2.
		if (buf.length() == 0) {
			return 0;
		}
		int count = 1;
		int pos = 0;
		while (true) {
			int next = nextTokenBreak(pos, separator, escapes);
			if (next >= buf.length()) {
				return count;
			}
			count++;
			pos = next + 1;
		}
	}

	public String substring(int begin, int end) {
		return buf.substring(begin, end);
	}

	public String substring(int begin) {
		return buf.substring(begin);
	}

	/** Appends the characters from <code>begin</code> to the end to <code>target</code>. */
	public void substring(MutableString target, int begin) {
		// Appends without clearing target; clear it first to get a plain copy.
		target.buf.append(buf, begin, buf.length());
	}

	/** Appends the characters from <code>begin</code> to <code>end</code> to <code>target</code>. */
	public void substring(MutableString target, int begin, int end) {
		target.buf.append(buf, begin, end);
	}

	/**
	 * Compares the content with a String, so the buffer can be checked against a literal without
	 * copying it first.
	 */
	public boolean equals(String s) {
		return s != null && s.contentEquals(buf);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MutableString) {
			return ((MutableString) o).buf.toString().contentEquals(buf);
		}
		return o instanceof String && equals((String) o);
	}

	@Override
	public int hashCode() {
		// The hash follows the current content, so changing a buffer held as a hash key loses it.
		return buf.toString().hashCode();
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
