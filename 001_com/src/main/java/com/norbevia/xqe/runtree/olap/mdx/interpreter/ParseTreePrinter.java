/*
 * Dumps an MDX parse tree to the debug log when TRACE logging is on, walking it depth-first from
 * the parser's root node. Each node gets one line: a run of plus signs matching its depth, the
 * node text, then its parameters; the indent field is the shared depth counter across the
 * recursive visits.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELogger;

public class ParseTreePrinter extends MDXParserVisitorBase {
	private static XQELogger logger = CommonClassesFactory.createXQELogger("MDXEngine");

    public ParseTreePrinter(MDXParser parser) {
        super(parser);
    }

    /**
     * Depth of the node being printed; it stays balanced only while every visit returns normally,
     * since an exception skips the decrement.
     */
    int indent = 0;

    public void print() throws InterpreterException {
    	if (logger.isOn(LogLevel.TRACE)) {
    		// Passing this visitor to the root starts the recursive walk; with TRACE off nothing
    		// is visited or printed.
    		getRootNode().accept(this, null);
    	}
    }

    @Override
	public Object visit(SimpleNode node, Object data) throws InterpreterException {
        // The root is visited at depth 1, so its line gets one plus sign, its children two, and so
        // on.
        indent++;

        String s = "";
        for (int i = 0; i < indent; i++) {
            s += "+";
        }

        // add parameter names and values
        String params = "";
        String[] paramNames = node.getParameterNames();

        // A node without parameters leaves params empty, so its line ends in a trailing space;
        // parameters a and b print as "(a = x, b = y)".
        if (paramNames.length > 0) {
            params = "(" + params;
            for (int i = 0; i < paramNames.length; i++) {
                if (i > 0) {
                    params += ", ";
                }
                params += paramNames[i] + " = " + node.getParameter(paramNames[i]);
            }
            params += ")";
        }

        XQEDebugLog.out.println(">" + s + node.toString() + " " + params);
        // visit the children
        int n = node.jjtGetNumChildren();
        for (int i = 0; i < n; i++) {
            node.jjtGetChild(i).accept(this, null);
        }

        // Undoing the increment after the children keeps each sibling at its parent's depth plus
        // one.
        indent--;

        return null;
    }
}
