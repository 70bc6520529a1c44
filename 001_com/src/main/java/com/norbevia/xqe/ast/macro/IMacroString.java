/*
 * Exposes the block text of a macro as a string.
 */
package com.norbevia.xqe.ast.macro;

public interface IMacroString 
{
    String macroBlockText();
}
