package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParser;
import com.norbevia.xqe.ast.maExp.parser.MAExpressionParserTokenManager;

import java.io.InputStream;
import java.io.Reader;

/**
 * Generated parser extended with a node factory slot. The jjtCreate methods reach the factory
 * through this subclass, so pooled parsers must be of this type.
 */
public class MAExpressionParserExt extends MAExpressionParser {

	// the node factory used while parsing
	IXQENodeFactory mFactory;
	
	/**
	 * Explicitly provide basic constructor from our superclass.
	 * @param stream InputStream 
	 */
	public MAExpressionParserExt(InputStream stream) {
		super(stream);
	}

	/**
	 * Explicitly provide basic constructor from our superclass.
	 * @param stream InputStream 
	 * @param encoding String
	 */
	public MAExpressionParserExt(InputStream stream, String encoding) {
		super(stream, encoding);
	}

	/**
	 * Explicitly provide basic constructor from our superclass.
	 * @param stream Reader
	 */
	public MAExpressionParserExt(Reader stream) {
		super(stream);
	}

	/**
	 * Explicitly provide basic constructor from our superclass.
	 * @param tm MAExpressionParserTokenManager 
	 */
	public MAExpressionParserExt(MAExpressionParserTokenManager tm) {
		super(tm);
	}

	/**
	 * @return IXQENodeFactory
	 */
	public IXQENodeFactory getNodeFactory() {
		return mFactory;
	}

	/**
	 * @param factory IXQENodeFactory
	 */
	public void setNodeFactory(IXQENodeFactory factory) {
		mFactory = factory;
	}
	
}
