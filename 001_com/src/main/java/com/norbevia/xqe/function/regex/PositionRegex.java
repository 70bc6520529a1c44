/*
 * Returns the 1-based position of the nth match of a regular expression in a text value, or the
 * position just past that match when the first argument is "AFTER". Each instance prepares an XSLT
 * 2.0 stylesheet once, in its constructor. execute gathers the optional start position, occurrence
 * number and flags, then trims and escapes the input and wraps it in a source element. The
 * stylesheet splits that text into match and no-match elements in text order, and summing their
 * lengths up to the wanted match gives the position. A null argument gives a null result, and a
 * missing match gives 0.
 */
package com.norbevia.xqe.function.regex;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.NumericFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.adapters.dom.DOMAdapter;
import com.ibm.xml.xci.exec.BasicMutableDynamicContext;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents the position_regex() function.
 */
public class PositionRegex extends NumericFunction {

    /**
     * the name of the function
     */
    public static final String FUNCTION_NAME = "PositionRegex";

    /**
     * the array of accepted types
     */
    public static final byte[][] ACCEPTED_TYPES = {
            { 1, 107 }, //enumerated return option, start or 'AFTER'
            DataTypeCode.ALL_TEXT_TYPES, //string pattern
            DataTypeCode.ALL_TEXT_TYPES, //input data
            { 6, //start position
              8, 2, 4, 12,
              10, 11, 107 },
            { 6, //nth occurrence index
              8, 2, 4, 12,
              10, 11, 107 },
            DataTypeCode.ALL_TEXT_TYPES //flag string
    };

    /**
     * Index of the optional enumerated start or after index
     */
    public static final int START_OR_AFTER_IDX = 0;
    /**
     * Argument order read by execute: return option, pattern and input, then the optional start
     * position, occurrence and flags. Each optional argument is read only when the argument count
     * is greater than its index.
     */
    private static final int PATTERN_IDX = 1;
    private static final int INPUT_IDX = 2;
    private static final int FROM_IDX = 3;
    private static final int OCCURRENCE_IDX = 4;

    /**
     * Index of the optional flag string
     */
    public static final int FLAG_IDX = 5;
    /**
     * Element name the stylesheet gives to matching pieces; any other child counts only for its
     * length.
     */
    private static final String MATCH = "match";

    /**
     * An XSLT2 script to execute the function.
     */
    public static final String SCRIPT =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
        "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""  +
            " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">" +
        "  <xsl:output indent=\"yes\" method=\"xml\"/>" +
        "  <xsl:param name=\"regex\" as=\"xs:string\"/>" +
        "  <xsl:param name=\"flags\" as=\"xs:string\"/>" +
        "  <xsl:template match=\"/\">" +
        "    <xsl:analyze-string select=\"source\" regex=\"{$regex}\" flags=\"{$flags}\">" +
        "      <xsl:matching-substring>" +
        "        <match>" +
        "          <xsl:value-of select=\".\"/>" +
        "        </match>" +
        "      </xsl:matching-substring>" +
        "      <xsl:non-matching-substring>" +
        "        <no-match>" +
        "          <xsl:value-of select=\".\"/>" +
        "        </no-match>" +
        "      </xsl:non-matching-substring>" +
        "    </xsl:analyze-string>" +
        "  </xsl:template>" +
        "</xsl:stylesheet>";

    /**
     * These names must equal the xsl:param names in SCRIPT; they are static and shared by all
     * instances.
     */
    private static QName regex = new QName("regex");
    private static QName flags = new QName("flags");
    /**
     * Per-instance execution state, set once in the constructor and reused by every execute call.
     */
    private SessionContext session;
    private CursorFactory factory;
    private StaticContext staticCxt;
    private Executable xsltExec;

    /**
     * Constructor, sets up the XSLT2 execution environment.
     *
     */
    public PositionRegex() {
        super(FUNCTION_NAME, ACCEPTED_TYPES, false, 3);

        session = new SessionContext((ClassLoader)null);
        factory = session.getSimpleDataFactory();
        staticCxt = new BasicStaticContext(session.getTypeRegistry());
        staticCxt.setLanguageTypeAndVersion(5);
        staticCxt.setBaseURI(System.getProperty("user.dir"));
        Preparer preparer = session.getPreparer(RequestInfo.XSLT2);
        // With the stylesheet prepared here, each call only binds parameters, builds the input
        // document and executes.
        xsltExec = preparer.prepare(SCRIPT, staticCxt, -1);
    }



    /**
     * Execute position_regex and store the result in the given output parameter.
     *
     * @param context Current context.
     *
     * @param evaluator Parameter evaluator function into
     * current context.
     *
     * @param outputArg The output data set by the function.
     */
    @Override
    public void execute(XDataContext context, IParameterEvaluator evaluator, IValue outputArg)
      throws XQERuntimeException {

        Value output = (Value) outputArg;
        int nParameters = evaluator.getParameterCount();
        short startOrAfter = 0;
        Value returnOpt = (Value) evaluator.getParameter(context, START_OR_AFTER_IDX);

        // Only the exact, case-sensitive text AFTER selects the end position; null or any other
        // value keeps the start position.
        if (!returnOpt.isNull() && returnOpt.getString().equals("AFTER")) {
            startOrAfter = 1;
        }

        Value pattern = (Value) evaluator.getParameter(context, PATTERN_IDX);
        Value input = (Value) evaluator.getParameter(context, INPUT_IDX);

        if (!input.isNull() && !pattern.isNull()) {

            // Defaults when the optional arguments are absent: search from the first character,
            // take the first match and use no flags.
            int fromPos = 1;
            int matchOcc = 1;
            String flagStr = "";

            if (nParameters > FROM_IDX) {
                Value from = (Value) evaluator.getParameter(context, FROM_IDX);
                if (from.isNull()) {
                    output.setNull();
                    return;
                }
                fromPos = from.getInteger();
            }

            // An occurrence of 0 or below can never equal the counter in the loop below, so it
            // ends in a result of 0.
            if (nParameters > OCCURRENCE_IDX) {
                Value occurrence = (Value) evaluator.getParameter(context, OCCURRENCE_IDX);
                if (occurrence.isNull()) {
                    output.setNull();
                    return;
                }
                matchOcc = occurrence.getInteger();
            }

            if (nParameters > FLAG_IDX) {
                Value flag = (Value) evaluator.getParameter(context, FLAG_IDX);
                if (flag.isNull()) {
                    output.setNull();
                    return;
                }
                flagStr = flag.getString();
            }

            String source = input.getString();

            // A start of 1 or less searches the whole input. Example: start 3 on "abcdef" leaves
            // "cdef". A start beyond length + 1 leaves nothing to search, so the result is 0 and
            // the stylesheet does not run.
            if (fromPos > 1) {
                if (fromPos - 1 > source.length()) {
                    output.set(0);
                    return;
                }
                source = source.substring(fromPos - 1);
            }

            // escape markup so the input is parsed as plain text
            source = source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // The stylesheet's analyze-string selects the source child of the document root, so
            // the text must sit inside this element.
            source = String.format("<source>%s</source>", source);
            DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
            dynamicCxt.bindVariable(regex, factory.sequence(pattern.getString(), null, false));
            dynamicCxt.bindVariable(flags, factory.sequence(flagStr, null, false));

            // The wrapped text is parsed as a document, and that document is the context node for
            // the stylesheet.
            RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
            Source document = new StreamSource(new StringReader(source));
            Cursor contextDoc = session.document(document, request);
            DOMAdapter.DOMCursor result =
                (DOMAdapter.DOMCursor)xsltExec.execute(contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);

            // A missing result cursor gives null rather than a position.
            if (result == null) {
                output.setNull();
                return;
            }

            NodeList nodeList = result.getNode().getChildNodes();
            // j counts the matches seen. pos starts at 1 on the first character of the searched
            // text, which begins at the start position when one was given.
            int j = 0, i = 0, pos = 1; // 1 based
            Node node;

            // The children come in text order and together cover the whole searched text, so
            // adding each length moves pos to the start of the next piece. Example: pattern b+ on
            // "abbcb" with occurrence 2 gives no-match a (pos 2), match bb (j 1, pos 4), no-match
            // c (pos 5), then match b (j 2). The loop stops with pos 5, or 6 with AFTER.
            for (i = 0; i < nodeList.getLength(); ++i) {
                node = nodeList.item(i);
                if (node.getNodeName().equals(MATCH)) {
                    if (++j == matchOcc) {
                        // For AFTER the matched length is added here, because the break skips the
                        // addition at the end of the loop body.
                        if (startOrAfter == 1) {
                            pos += node.getTextContent().length();
                        }
                        break;
                    }
                }
                pos += node.getTextContent().length();
            }

            // Fewer matches than requested, or an occurrence of 0 or below, gives 0.
            if (j != matchOcc) {
                output.set(0);
            } else {
                output.set(pos);
            }

            // The cursor is released only after the node list has been read.
            result.release();
            return;
        }

        // Reached when the input or the pattern is null.
        output.setNull();
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes){
        // The result type is always integer, whatever the argument types.
        return getOutputType(oDataTypes);
    }
    /**
     * Get the output data type.
     *
     * @return The output data type.
     */
    public static IDataType getOutputType(IDataType[] oDataTypes){
        return DataTypeFactory.getIntegerType();
    }

    /**
     * Get the data type of the given parameter to the function.
     *
     * @param argNo The index of the parameter.
     *
     * @return The data type of the parameter.
     */
    public static IDataType getParameterType(int argNo) {
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][2]);
    }
}
