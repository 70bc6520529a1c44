package com.norbevia.xqe.ast.sql.parser;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEIDGenerator;
import com.norbevia.xqe.ast.XQEUberNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNativeSql;
import com.norbevia.xqe.ast.sql.SQLNodeFactory;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.ddl.SQLCreateFunction;
import com.norbevia.xqe.ast.util.BoundedStringReader;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.BasePlanningEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.io.InputStream;
import java.util.List;

/**
 * The SQL Processor performs SQL management tasks
 * such as statement parsing and encapsulation for
 * SQL statement compilation and deployment.
 *
 */
public class SQLProcessor
{
    /**
     * Null when built with the no-argument constructor; the parser is then given a null node
     * factory.
     */
    private IXQENodeFactory factory;

    public SQLProcessor()
    {}

    public SQLProcessor(IXQENodeFactory nodeFactory)
    {
        this.factory = nodeFactory;
    }

    /**
     * Parse SQL text as a query and return the
     * parsed ast.
     * @param sqlText The text to be parsed.
     * @return ast The parsed ast object.
     */
    public IXQEQueryNode parseQuery(String sqlText)
        throws ParseException
    {
        IXQEQueryNode node = null;

        try {

            SQLParser parser =
                SQLParserPool.getInstance().borrowParser();

            // The inner finally returns the parser even when parsing fails, so a failed parse does
            // not leak a pooled instance.
            try {
                parser.setNodeFactory(factory);
                parser.ReInit(new BoundedStringReader(sqlText));
                node = parser.statement();
            }

            finally {
                // The factory is cleared before return so a pooled parser does not keep a
                // reference to this caller's factory.
                parser.setNodeFactory(null);
                SQLParserPool.getInstance().returnParser(parser);
            }
        }

        catch (ParseException pe) {
            throw pe;
        }

        catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }

        return node;
    }

    public IXQEQueryNode parseQuery(String sqlText, boolean isPassThru)
        throws ParseException
    {
        if (!isPassThru) {
            return parseQuery(sqlText);
        }

        else {

            // 301012 is the native SQL node type
            SQLNativeSql node =
                (SQLNativeSql)factory.createNode(SQLNodeTypeEnum.SQLNATIVESQL);

            node.setSqlString(sqlText);

            return node;
        }
    }

    public IXQEQueryNode parseExpression(String sqlText)
        throws ParseException
    {
        return parseExpression(sqlText, this.factory);
    }

    /**
     * Parse SQL text as an expression and return the
     * parsed ast.
     * @param sqlText The text to be parsed.
     * @param nodeFactory The factory used to create the nodes.
     * @return ast The parsed ast object.
     */
    public static IXQEQueryNode parseExpression(String sqlText,
                                                IXQENodeFactory nodeFactory)
        throws ParseException
    {
        IXQEQueryNode node = null;

        try {

            SQLParser parser =
                SQLParserPool.getInstance().borrowParser();

            try {
                parser.setNodeFactory(nodeFactory);
                parser.ReInit(new BoundedStringReader(sqlText));
                node = parser.expression();
            }

            finally {
                parser.setNodeFactory(null);
                SQLParserPool.getInstance().returnParser(parser);
            }
        }

        catch (ParseException pe) {
            throw pe;
        }

        catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }

        return node;
    }

     /**
     * Parse SQL text as a data type and return the
     * parsed object.
     * @param sqlText The text of the data type to be parsed.
     * @return dataType The returned parsed data type.
     */
    public static IDataType parseDataType(String sqlText)
        throws ParseException
    {
        IDataType dataType = null;

        try {

            SQLParser parser =
                SQLParserPool.getInstance().borrowParser();

            try {
                // No node factory is set here, because only a data type is built and not a node
                // tree.
                parser.ReInit(new BoundedStringReader(sqlText));
                dataType = parser.dataType();
            }

            finally {
                SQLParserPool.getInstance().returnParser(parser);
            }
        }

        catch (ParseException pe) {
            throw pe;
        }

        catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }

        return dataType;
    }

    /**
     * Parse a deployment descriptor data stream containing
     * one or more PSM CREATE FUNCTION / PROCEDURE / AGGREGATE
     * statements and return a list of created function objects.
     * @param is The input stream to read
     * @return functions List of SQLCreateFunction parsed from
     * the input stream.
     */
    public static List<SQLCreateFunction> parseDeploymentDescriptor(InputStream is)
        throws ParseException
    {
        List<SQLCreateFunction> list = null;

        try {

            // A fresh factory, planning environment and trace are built on every call, so
            // descriptors parsed in parallel do not share node state.
            XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
            nodeFactory.addNodeFactory(new SQLNodeFactory());

            IPlanningEnvironment env = new BasePlanningEnvironment<>();
            // Planning is marked inactive for descriptor parsing, since no query is being planned.
            env.setPlanningActive(null);

            XQETrace trace = new XQETrace();
            env.setTrace(trace);

            nodeFactory.setPlanningEnvironment(env);

            SQLParser parser =
                SQLParserPool.getInstance().borrowParser();

            try {
                parser.setNodeFactory(nodeFactory);
                // A new ID generator per descriptor means node IDs begin again for each stream.
                nodeFactory.setNodeIDGenerator(new XQEIDGenerator());
                // The stream is read directly and not wrapped in a BoundedStringReader; it is not
                // closed here, so the caller keeps ownership.
                parser.ReInit(is);
                list = parser.deploymentDescriptor();
            }

            finally {
                parser.setNodeFactory(null);
                SQLParserPool.getInstance().returnParser(parser);
            }
        }

        catch (ParseException pe) {
            throw pe;
        }

        catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }

        return list;
    }

    /**
     * Parse SQL action group statements and
     * return a list of created function objects.
     * @param actionGroup The action group text to parse
     * @return functions List of SQLCreateFunction parsed from
     * the input string.
     */
    public static List<SQLCreateFunction> parseActionGroup(String actionGroup)
        throws ParseException
    {
        List<SQLCreateFunction> list = null;

        try {

            XQEUberNodeFactory nodeFactory = new XQEUberNodeFactory();
            nodeFactory.addNodeFactory(new SQLNodeFactory());

            IPlanningEnvironment env = new BasePlanningEnvironment<>();
            env.setPlanningActive(null);
            env.setTrace(new XQETrace());
            nodeFactory.setPlanningEnvironment(env);

            SQLParser parser =
                SQLParserPool.getInstance().borrowParser();

            try {
                // A fresh node factory is set before parsing, as the pooled parser holds none.
                parser.setNodeFactory(nodeFactory);
                nodeFactory.setNodeIDGenerator(new XQEIDGenerator());
                parser.ReInit(new BoundedStringReader(actionGroup));
                list = parser.actionGroup();
            }

            finally {
                // The factory is cleared on return, matching the other parse methods, so the
                // pooled parser's state is the same for every borrower.
                parser.setNodeFactory(null);
                SQLParserPool.getInstance().returnParser(parser);
            }
        }

        catch (ParseException pe) {
            throw pe;
        }

        catch (Exception ex) {
            throw XQERuntimeException.wrap(ex);
        }

        return list;
    }
}
