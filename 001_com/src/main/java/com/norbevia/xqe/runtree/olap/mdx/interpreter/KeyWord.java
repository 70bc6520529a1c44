/*
 * Wraps a keyword's text so that toString returns it unchanged.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

public class KeyWord {
	
	private String text;
	
	public KeyWord(String keyWordText) {
		text = keyWordText;
	}
	
	public String toString() {
		return text;
	}
}
