/*
 * Exposes the macro function name rstrip while inheriting all execution from MFStrip.
 */
package com.norbevia.xqe.ast.macro;

public class MFRStrip extends MFStrip
{

    @Override
    public String getFunctionName()
    {
        return "rstrip";
    }
}
