/*
 * Runtime exception for macro evaluation that keeps its own message and a list of macro-level
 * stack elements appended by the helpers that throw it.
 */
package com.norbevia.xqe.ast.macro;

import com.norbevia.xqe.exception.XQERuntimeException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Macro exception.
 */
public class MacroException
    extends XQERuntimeException
{
    private static final long serialVersionUID = 1L;
    private String message = null;
    ArrayList<StackTraceElement> macroStack = new ArrayList<StackTraceElement>();

    public MacroException(String imessage, Throwable cause) {
        super(cause);
        message = imessage;
    }

    public MacroException(String imessage) {
        message = imessage;
    }

    public void addMacroStackTraceElement(StackTraceElement ste) {
        macroStack.add(ste);    	
    }
    
    /**
     * Returns a new array of the elements in the order they were added, empty when none were
     * added.
     */
    public StackTraceElement[] getMacroStackTrace() {
        return macroStack.toArray(new StackTraceElement[macroStack.size()]);                    
    }
    
    public String getLocalizedMessage(Locale locale) {
        return message;
    }
}
