/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

class V5ExpressionParserPool$1 { }
