/*
 * StringReader that records its source string's length, which length() returns however much has
 * been read.
 */
package com.norbevia.xqe.ast.util;

import java.io.StringReader;

public class BoundedStringReader extends StringReader {
	private final int length;
	public BoundedStringReader(String s) {
		super(s);
		this.length = s.length();
	}
	public int length() {
		return this.length;
	}
}
