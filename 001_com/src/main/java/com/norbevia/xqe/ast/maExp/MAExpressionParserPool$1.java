/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norbevia.xqe.ast.maExp;

class MAExpressionParserPool$1 {

}
