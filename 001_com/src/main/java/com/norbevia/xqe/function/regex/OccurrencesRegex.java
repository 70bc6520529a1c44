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

import org.w3c.dom.NodeList;

/**
 * This class represents the occurrences_regex() function.
 */
public class OccurrencesRegex extends NumericFunction {

    /**
     * the name of the function
     */
    public static final String FUNCTION_NAME = "OccurrencesRegex";

    /**
     * the array of accepted types
     */
    public static final byte[][] ACCEPTED_TYPES = {
            DataTypeCode.ALL_TEXT_TYPES, //string pattern
            DataTypeCode.ALL_TEXT_TYPES, //input data
            { 6, //start position
              8, 2, 4, 12,
              10, 11, 107 },
            DataTypeCode.ALL_TEXT_TYPES //flag string
    };

    /**
     * Argument order is pattern first, then input, unlike LikeRegex which takes input first.
     */
    private static final int PATTERN_IDX = 0;
    private static final int INPUT_IDX = 1;
    private static final int FROM_IDX = 2;

    /**
     * Index of the optional flag string
     */
    public static final int FLAG_IDX = 3;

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
        "      <xsl:non-matching-substring/>" +
        "    </xsl:analyze-string>" +
        "  </xsl:template>" +
        "</xsl:stylesheet>";

    private static QName regex = new QName("regex");
    private static QName flags = new QName("flags");
    private SessionContext session;
    private CursorFactory factory;
    private StaticContext staticCxt;
    private Executable xsltExec;

    /**
     * Constructor, sets up the XSLT2 execution environment.
     *
     */
    public OccurrencesRegex() {
        // The final constructor argument of 2 appears to be the count of required arguments
        // (pattern and input); start position and flags are optional.
        super(FUNCTION_NAME, ACCEPTED_TYPES, false, 2);

        // Each instance owns its session and prepared stylesheet, so the XSLT is compiled once per
        // function object rather than per call.
        session = new SessionContext((ClassLoader)null);
        factory = session.getSimpleDataFactory();
        staticCxt = new BasicStaticContext(session.getTypeRegistry());
        // Language setting 5 is used together with the XSLT2 preparer below; LikeRegex uses 1 with
        // XQuery.
        staticCxt.setLanguageTypeAndVersion(5);
        staticCxt.setBaseURI(System.getProperty("user.dir"));
        Preparer preparer = session.getPreparer(RequestInfo.XSLT2);
        xsltExec = preparer.prepare(SCRIPT, staticCxt, -1);
    }


    /**
     * Execute occurrences_regex and store the result in the given output parameter.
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
        Value pattern = (Value) evaluator.getParameter(context, PATTERN_IDX);
        Value input = (Value) evaluator.getParameter(context, INPUT_IDX);

        if (!input.isNull() && !pattern.isNull()) {

            int fromPos = 1;
            String flagStr = "";

            // An optional argument that is present but null makes the whole result null, just like
            // a null input or pattern.
            if (nParameters > FROM_IDX) {
                Value from = (Value) evaluator.getParameter(context, FROM_IDX);
                if (from.isNull()) {
                    output.setNull();
                    return;
                }
                // Start position is 1-based; values of 1 or less leave the input whole.
                fromPos = from.getInteger();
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

            if (fromPos > 1) {
                // Example: fromPos 3 on "abcdef" leaves "cdef". A fromPos beyond length + 1 has
                // no input left to search, so there are zero occurrences.
                if (fromPos - 1 > source.length()) {
                    output.set(0);
                    return;
                }
                source = source.substring(fromPos - 1);
            }

            // escape markup so the input is parsed as plain text
            source = source.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // The stylesheet applies analyze-string to the root's source element, so the text must
            // be wrapped in exactly this element.
            source = String.format("<source>%s</source>", source);
            DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
            // The regex and flags are passed as parameters, not spliced into the script, so the
            // prepared stylesheet stays unchanged.
            dynamicCxt.bindVariable(regex, factory.sequence(pattern.getString(), null, false));
            dynamicCxt.bindVariable(flags, factory.sequence(flagStr, null, false));

            RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
            Source document = new StreamSource(new StringReader(source));
            Cursor contextDoc = session.document(document, request);
            DOMAdapter.DOMCursor result = (DOMAdapter.DOMCursor)xsltExec.execute(contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);
            // A null result is reported as a null value, not as zero occurrences.
            if (result == null) {
                output.setNull();
                return;
            }

            // Non-matching substrings produce no output here, so every child is a match element
            // and the child count is the number of occurrences.
            NodeList nodeList = result.getNode().getChildNodes();
            output.set(nodeList.getLength());
            result.release();
            return;
        }

        output.setNull();
    }

    @Override
    public IDataType getResultDataTypeImpl(IDataType[] oDataTypes){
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
        return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][1]);
    }

}
