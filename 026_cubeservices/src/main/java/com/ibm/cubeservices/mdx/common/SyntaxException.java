package com.ibm.cubeservices.mdx.common;

/**
 * Thrown when a qualified MDX name (such as [a].[b] or a.b) cannot be split into its parts; it
 * carries the name that was given.
 */
public class SyntaxException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String symbolName;

	public SyntaxException(String symbolName) {
		// The name is also the message, so logs show the name that failed to split.
		super(symbolName);
		this.symbolName = symbolName;
	}

	public String getSymbolName() {
		return symbolName;
	}
}
