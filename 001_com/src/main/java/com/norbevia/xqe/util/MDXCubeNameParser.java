package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.mdx.parser.ASTCubeName;
import com.norbevia.xqe.ast.mdx.parser.ASTMDXNode;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.ast.mdx.parser.SimpleNode;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

import java.io.ByteArrayInputStream;

/**
 * A MDX cube name parser.
 */
public final class MDXCubeNameParser
{

    private MDXCubeNameParser()
    {
        // I am a static utils class.
    }

    /**
     * Gets the cube name from the MDX statement.
     * 
     * @param mdx a MDX statement.
     * @return a cube name.
     * @throws IllegalArgumentException if mdx is null.
     * @throws XQERuntimeException if there is a parse error.
     */
    public static String parse(String mdx)
    {
        if (mdx == null) { throw new IllegalArgumentException(); }
        // getBytes uses the platform default charset, so non-ASCII cube names depend on the JVM
        // encoding of the parser input.
        MDXParser parser = new MDXParser(new ByteArrayInputStream(mdx.getBytes()));
        try
        {
            parser.MDXStatement();
            MDXParserVisitor visitor = new MDXParserVisitor(parser);
            return visitor.getCubeName();
        }
        catch (ParseException e)
        {
            throw new XQERuntimeException(e);
        }
    }

    private static class MDXParserVisitor extends MDXParserVisitorBase
    {

        private String  cubeName;

        MDXParserVisitor(MDXParser parser)
        {
            super(parser);
        }

        @Override
        public Object visit(SimpleNode node, Object data) throws InterpreterException
        {
            if (node instanceof ASTCubeName)
            {
                // The cube name node is expected to have its name as first child; a childless node
                // throws here.
                ASTMDXNode mdxNode = (ASTMDXNode)node.jjtGetChild(0);
                cubeName = mdxNode.getText();
            }
            // stop descending once the cube name has been found
            if (cubeName == null)
            {
                for (int i = 0; i < node.jjtGetNumChildren(); i++)
                {
                    node.jjtGetChild(i).accept(this, data);
                }
            }
            return null;
        }

        /**
         * @return the cubeName
         */
        public String getCubeName()
        {
            if (cubeName == null)
            {
                try
                {
                    // The tree is walked lazily on the first call only; later calls return the
                    // cached name.
                    getRootNode().accept(this, null);
                }
                catch (InterpreterException e)
                {
                    throw new XQERuntimeException(e);
                }
            }
            return cubeName;
        }
    }
}
