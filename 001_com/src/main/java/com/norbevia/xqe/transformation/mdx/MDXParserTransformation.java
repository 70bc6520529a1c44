/*
 * Parses an MDX string into an MDXQueryNode tree for subclasses. The caller picks one of three
 * grammar rules: value expression, full statement or set. The text is encoded as UTF-8 bytes and
 * fed to an MDXParser that builds nodes with the planning environment's node factory. After the
 * chosen rule runs, a private visitor over the same parser returns the root. Parse and encoding
 * failures are rethrown as MetadataException with code X01499.
 */
package com.norbevia.xqe.transformation.mdx;

import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.ast.mdx.parser.MDXParserVisitorBase;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ParseException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public abstract class MDXParserTransformation extends Transformation
{
    enum ParseType {
        VALUE_EXPRESSION,
        STATEMENT,
        SET
    }

    protected MDXQueryNode parseMDX(String mdx, PlanningEnvironment planEnv, ParseType type)
    {
        try {
            String encoding = "UTF-8"; //$NON-NLS-1$
            MDXParser compiler = new MDXParser(new ByteArrayInputStream(mdx.getBytes(encoding)), encoding);
            // The node factory is set on the parser, not on the visitor
            compiler.setNodeFactory(planEnv.getNodeFactory());
            switch (type) {
            case VALUE_EXPRESSION: 
                // ValueExpression hands back its syntax error instead of throwing it. A non-null
                // result is thrown here so it reaches the same ParseException handler as the other
                // two rules.
                ParseException e = compiler.ValueExpression();
                if (e != null) {
                    throw e;
                }
                break;
            case STATEMENT:
                compiler.MDXStatement();
                break;
            case SET:
                compiler.Set();
                break;
            default:
                throw new MetadataException("X01499");
            }

            // The visitor is built from the parser only after the rule has consumed the input. The
            // cast in getMDXRootNode assumes the base visitor's root is an MDXQueryNode.
            MDXParserVisitor visitor = new MDXParserVisitor(compiler);
            return visitor.getMDXRootNode();
        }
        catch (ParseException ex) { 
            throw new MetadataException("X01499", new String[] {ex.toString()}, ex); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new MetadataException("X01499", e); //$NON-NLS-1$
        }
    }

    private static class MDXParserVisitor extends MDXParserVisitorBase {
        MDXParserVisitor(MDXParser compiler)
        {
            super(compiler);
        }

        public MDXQueryNode getMDXRootNode()
        {
           return (MDXQueryNode)getRootNode();
        }
    }

}
