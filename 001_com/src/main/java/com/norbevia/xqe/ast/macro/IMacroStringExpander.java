/*
 * Expands a macro string, returning the result as text.
 */
package com.norbevia.xqe.ast.macro;

public interface IMacroStringExpander 
{
	public String expand( IMacroString macroString );
}
