package com.norbevia.xqe.ast.maExp;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.util.BoundedStringReader;
import com.norbevia.xqe.ast.v5.V5SyntaxException;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * The MAExpressionProcessor is a small helper class to simplify the usage of the 
 * expression parser
 *
 */
public class MAExpressionProcessor
{

    /**
     * Convert the expression to a query node
     *
     * @param expression MA expression
     * @param nodeFactory factory used to create the nodes
     * @return the parsed node
     * @throws XQERuntimeException
     */
    public IXQEQueryNode process(String expression, IXQENodeFactory nodeFactory)
            throws XQERuntimeException
    {
        IXQEQueryNode result = null;

        try
        {
            MAExpressionParserExt parser =MAExpressionParserPool.getInstance().borrowParser();
            try 
            {
                parser.setNodeFactory(nodeFactory);
                // ReInit replaces the empty or stale input left from the previous borrower.
                parser.ReInit(new BoundedStringReader(expression));
                result = parser.expression();
            }
            finally
            {
                // The factory is cleared before the parser goes back, so the pool holds no
                // reference to this caller's factory.
                parser.setNodeFactory(null);
                MAExpressionParserPool.getInstance().returnParser(parser);
            }
        }
        catch (DataSourceException dse)
        {
            // Data source failures are rethrown unchanged so they are not reported as syntax
            // errors.
            throw dse;
        }
        catch (Exception e)
        {
            // Any other failure, including a pool failure, surfaces as a V5 syntax error that
            // wraps the cause.
            throw new V5SyntaxException(XQEMessageKeys.V5_SyntaxError1, e);
        }

        return result;
    }
}
