/*
 * Parses MDX text into an MDXQueryNode tree. parseMDX encodes the text as UTF-8 bytes and runs the
 * MDXParser grammar entry chosen by ParseType, with nodes built by the environment's node factory,
 * then returns the root through a small visitor subclass. Parse failures are logged with the full
 * text and rethrown wrapped in MetadataException, and so are encoding failures.
 */
package com.norbevia.xqe.ast.olap.util;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public abstract class MDXParserUtility
{
    public enum ParseType
    {
        VALUE_EXPRESSION, STATEMENT, SET
    }

    private static class MDXParserVisitor extends MDXParserVisitorBase
    {
        MDXParserVisitor(MDXParser p)
        {
            super(p);
        }

        public MDXQueryNode getMDXRootNode()
        {
            return (MDXQueryNode)getRootNode();
        }
    }

    public static MDXQueryNode parseMDX(String mdxText, PlanningEnvironment environment, ParseType parseType)
    {
        try
        {
            String UTF8 = "UTF-8";
            // The string is encoded and decoded with the same charset name, so the parser reads
            // exactly the characters of mdxText.
            MDXParser parser =
                new MDXParser(new ByteArrayInputStream(mdxText.getBytes(UTF8)), UTF8);
            // The factory must be set before any grammar call so that nodes built during the parse
            // come from the environment's factory.
            parser.setNodeFactory(environment.getNodeFactory());
            MDXQueryNode root;
            switch (parseType)
            {
                case VALUE_EXPRESSION:
                    // Unlike the other two entries, ValueExpression reports a failure by returning
                    // the exception, so it is thrown here to reach the same catch block as the
                    // others.
                    ParseException e = parser.ValueExpression();
                    if (e != null) {
                        throw e;
                    }
                    break;
                case STATEMENT:
                    parser.MDXStatement();
                    break;
                case SET:
                    parser.Set();
                    break;
                // Reached only if a ParseType constant is added without a matching case here.
                default:
                    throw new MetadataException("X01499");
            }
            // Built only after the parse has run, so it hands back the root node that the parse
            // produced, cast to MDXQueryNode.
            MDXParserVisitor v =
                new MDXParserVisitor(parser);
            root = v.getMDXRootNode();
            return root;
        }
        catch (ParseException e)
        {
            // The offending MDX text is logged at error level, so the full query is recorded next
            // to the parser message passed on in the MetadataException.
            XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "MDXEngine", LogLevel.ERROR);
            logger.log(mdxText);
            throw new MetadataException("X01499", new String[] { e.toString() }, e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new MetadataException("X01499", e);
        }
    }
}
