/*
 * Base visitor bound to one parser that exposes the parser's current token and tree root, while
 * its profile hooks do nothing.
 */
package com.norbevia.xqe.ast.mdx.parser;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

public class MDXParserVisitorBase {
	MDXParser parser;
	public MDXParserVisitorBase(MDXParser parser) {
		this.parser=parser;
	}
	
	public Object visit(SimpleNode node, Object data) throws InterpreterException
	{
		// Returns a new Object on each call, never null.
		return new Object();
	}
	
	protected Node getRootNode()
	{
		return parser.jjtree.rootNode();
	}

	public void startProfile() {}

	public void stopProfile(Node n) {}
	
	public Token getToken()
	{
		return parser.token;
	}
	public MDXParser getParser()
	{
		return parser;
	}
}
