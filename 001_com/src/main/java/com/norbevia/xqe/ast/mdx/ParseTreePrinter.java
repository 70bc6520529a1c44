/*
 * Prints a parse tree depth-first to the debug output stream, one line per node. print() starts
 * the visit at the root and logs any exception as a stack trace. visit() recurses through the
 * children in order, and the shared indent field holds the current depth.
 */
package com.norbevia.xqe.ast.mdx;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.trace.XQEDebugLog;

public class ParseTreePrinter extends MDXParserVisitorBase
{
    int indent;
    
    public ParseTreePrinter(MDXParser p)
    {
        super(p);
    }
    
    public void print()
    {
        try {
            getRootNode().accept(this, null);
        }
        catch (Exception e) {
            XQEDebugLog.err.printStackTrace(e);
        }
    }
    
    @Override
    public Object visit(SimpleNode node, Object data) throws InterpreterException
    {
        // Depth is raised before printing, so the root prints one plus sign and each deeper level
        // adds one more.
        indent++;
        String s = "";
        for (int i = 0; i < indent; i++) s += "+";
        
        String params = "";
        String[] paramNames = node.getParameterNames();
        if (paramNames.length > 0) {
            params = "(" + params;
            for (int i = 0; i < paramNames.length; i++) {
                if (i > 0) params += ", ";
                params += paramNames[i] + " = " + node.getParameter(paramNames[i]);
            }
            params += ")";
        }
        

        // With parameters a and b, a node at depth two prints as ">++" then its toString, a space,
        // then "(a = 1, b = 2)". With no parameters, the line ends in a space.
        XQEDebugLog.out.println(">" + s + node.toString() + " " + params);
        int n = node.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            node.jjtGetChild(i).accept(this, null);
        }
        
        indent--;
        return null;
    }
}
