package com.ibm.bi.platform.moser.common.utils;

import com.norbevia.xqe.ast.v5Exp_new2.parser.ASTMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp_new2.parser.Node;
import com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode;
import com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Scans a module expression for the identifiers it references (query items, calculations, ...).
 */
public final class ItemScanner
{
    private ItemScanner()
    {
    }

    /**
     * Returns the name parts of each identifier in the expression, in the order they appear
     * (module expressions are stored in the English dialect). A text that doesn't parse throws
     * a {@link MoserException}.
     */
    public static List<String[]> collectIdentifiers(String expression)
    {
        SimpleNode root;
        try
        {
            root = V5ExpressionParserUtil.parseExpression(expression, Locale.ENGLISH);
        }
        catch (Exception | Error e)
        {
            throw new MoserException("Invalid expression: " + expression, e);
        }
        List<String[]> ids = new ArrayList<String[]>();
        collect(root, ids);
        return ids;
    }

    private static void collect(Node node, List<String[]> ids)
    {
        if (node == null)
        {
            return;
        }
        if (node instanceof ASTMultiPartIdentifier)
        {
            ids.add(((ASTMultiPartIdentifier) node).getNameParts());
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++)
        {
            collect(node.jjtGetChild(i), ids);
        }
    }
}
