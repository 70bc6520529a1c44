/*
 * Empty package-private class that declares no members of any kind.
 */
package com.norbevia.xqe.ast.macro.parser;

class MacroParserPool$1 {}
