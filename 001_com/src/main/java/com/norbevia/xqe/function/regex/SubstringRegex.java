/*
 * Returns the n-th substring of the input text that matches a regular expression, by running a
 * fixed XSLT 2.0 stylesheet built around xsl:analyze-string. The constructor compiles the
 * stylesheet once into xsltExec, using a session and static context kept as instance fields. Each
 * execute call reads the arguments, trims the input to the requested start position and escapes
 * it. It wraps the text in a source element and binds the pattern and flags as stylesheet
 * parameters in a new dynamic context. It then picks the match child by its one-based occurrence.
 * A null argument, a start past the end or an occurrence out of range gives a null result.
 */
package com.norbevia.xqe.function.regex;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.StringFunction;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.StringSubstitutionEngine;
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

public class SubstringRegex extends StringFunction
{
	public final static String FUNCTION_NAME = "SubstringRegex";

	/**
	 * Accepted type codes per argument position, in the order pattern, input, start, occurrence,
	 * flags, matching the index constants below.
	 */
	public final static byte ACCEPTED_TYPES[][] = { DataTypeCode.ALL_TEXT_TYPES, DataTypeCode.ALL_TEXT_TYPES,
			new byte[] { 6, 8, 2, 4, 12, 10, 11, 107 },
			new byte[] { 6, 8, 2, 4, 12, 10, 11, 107 },
			DataTypeCode.ALL_TEXT_TYPES };

	/**
	 * The start, occurrence and flags arguments are optional; each is read only when the evaluator
	 * reports more parameters than its index.
	 */
	private static final int PATTERN_IDX = 0;
	private static final int INPUT_IDX = 1;
	private static final int FROM_IDX = 2;
	private static final int OCCURRENCE_IDX = 3;
	public static final int FLAG_IDX = 4;

	/**
	 * The stylesheet puts each substring that matches $regex, under $flags, in a match element and
	 * outputs nothing for non-matching text, so the result root's children are the matches in
	 * input order.
	 */
	public static final String SCRIPT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "  <xsl:output indent=\"yes\" method=\"xml\"/>" + "  <xsl:param name=\"regex\" as=\"xs:string\"/>"
			+ "  <xsl:param name=\"flags\" as=\"xs:string\"/>" + "  <xsl:template match=\"/\">"
			+ "    <xsl:analyze-string select=\"source\" regex=\"{$regex}\" flags=\"{$flags}\">"
			+ "      <xsl:matching-substring>" + "        <match>" + "          <xsl:value-of select=\".\"/>"
			+ "        </match>" + "      </xsl:matching-substring>" + "      <xsl:non-matching-substring/>"
			+ "    </xsl:analyze-string>" + "  </xsl:template>" + "</xsl:stylesheet>";

	/**
	 * These names must match the xsl:param names in SCRIPT, because execute binds the argument
	 * values to them.
	 */
	private static QName regex = new QName("regex");
	private static QName flags = new QName("flags");

	private SessionContext session = new SessionContext((ClassLoader) null);
	private CursorFactory factory = session.getSimpleDataFactory();
	private StaticContext staticCxt = new BasicStaticContext(session.getTypeRegistry());

	private Executable xsltExec;

	public SubstringRegex()
	{
		// The static context is configured before prepare, since preparation compiles against it;
		// the base URI is the process working directory.
		super(FUNCTION_NAME, ACCEPTED_TYPES, false, 2);
		staticCxt.setLanguageTypeAndVersion(5);
		staticCxt.setBaseURI(System.getProperty("user.dir"));
		Preparer preparer = session.getPreparer(RequestInfo.XSLT2);
		xsltExec = preparer.prepare(SCRIPT, staticCxt, -1);
	}

	@Override
	public void execute(XDataContext context, IParameterEvaluator pEvaluator, IValue outputArg) throws XQERuntimeException
	{
		Value output = (Value) outputArg;
		int nParameters = pEvaluator.getParameterCount();

		// A null pattern or input returns at once, before any optional argument is evaluated.
		Value pattern = (Value) pEvaluator.getParameter(context, PATTERN_IDX);
		Value input = (Value) pEvaluator.getParameter(context, INPUT_IDX);
		if (input.isNull() || pattern.isNull())
		{
			output.setNull();
			return;
		}
        // Defaults used when optional arguments are absent: start at the first character, take the
        // first match, no flags.
        int fromPos = 1;
        int matchOcc = 1;
        String flagStr = "";
		if (nParameters > FROM_IDX)
		{
			Value from = (Value) pEvaluator.getParameter(context, FROM_IDX);
			if (from.isNull())
			{
				output.setNull();
				return;
			}
			fromPos = from.getInteger();
		}
		if (nParameters > OCCURRENCE_IDX)
		{
			Value occurrence = (Value) pEvaluator.getParameter(context, OCCURRENCE_IDX);
			if (occurrence.isNull())
			{
				output.setNull();
				return;
			}
			matchOcc = occurrence.getInteger();
		}
		if (nParameters > FLAG_IDX)
		{
			Value flag = (Value) pEvaluator.getParameter(context, FLAG_IDX);
			if (flag.isNull())
			{
				output.setNull();
				return;
			}
			flagStr = flag.getString();
		}
		String source = input.getString();
		// The start position is one-based and is applied to the unescaped text; a position past
		// the end yields a null result.
		if (fromPos > 1)
		{
			// With source "abc" (length 3), fromPos 4 passes this check and leaves an empty
			// string, so there is no match and the result is null later on; fromPos 5 gives 4 > 3
			// and returns null here. A fromPos of zero or less keeps the whole text.
			if (fromPos - 1 > source.length())
			{
				output.setNull();
				return;
			}
			source = source.substring(fromPos - 1);
		}
		// Escaping keeps markup characters in the text from breaking the XML document parsed
		// below, so they are matched as plain text.
		source = StringSubstitutionEngine.escapeString(source);
		source = String.format("<source>%s</source>", source);

		// A new dynamic context is made for every call, so the regex and flags bindings belong to
		// this call only, while the compiled stylesheet and static context are shared.
		DynamicContext dynamicCxt = new BasicMutableDynamicContext(session, staticCxt);
		dynamicCxt.bindVariable(regex, factory.sequence(pattern.getString(), null, false));
		dynamicCxt.bindVariable(flags, factory.sequence(flagStr, null, false));

		RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, staticCxt);
		Source document = new StreamSource(new StringReader(source));
		Cursor contextDoc = session.document(document, request);

		// The result is cast to a DOM cursor; its node is the output root, whose child nodes are
		// the match elements.
		DOMAdapter.DOMCursor result = (DOMAdapter.DOMCursor) xsltExec.execute(contextDoc, dynamicCxt, Cursor.RANDOM_ACCESS, null);

		if (result == null)
		{
			output.setNull();
			return;
		}
		NodeList nodeList = result.getNode().getChildNodes();
		// The result element holds one match child per matching substring; occurrence 3 with two
		// matches gives null, and so does an occurrence of zero or less.
		if (matchOcc < 1 || matchOcc > nodeList.getLength())
		{
			// If the occurrence is beyond the number of matches, return null
			output.setNull();
		}
		else
		{
			// Occurrence is one-based: with matches "a1" and "b2", occurrence 2 reads item(1) and
			// returns "b2".
			Node node = nodeList.item(matchOcc - 1);
			output.set(node.getTextContent());
		}
		// The cursor is released in both branches, after the match text has been read from its
		// nodes.
		result.release();
	}

	@Override
	public IDataType getResultDataTypeImpl(IDataType[] oDataTypes)
	{
		return getOutputType(oDataTypes);
	}

	/**
	 * The result string type is derived from the input argument's type, not from the pattern's.
	 */
	public static IDataType getOutputType(IDataType[] oDataTypes)
	{
		return getStringTypeForOlapMetadata(oDataTypes, INPUT_IDX);
	}

	/**
	 * @param argNo
	 * @return the type of the argument number provided
	 */
	public static IDataType getParameterType(int argNo)
	{
		// Uses the code at position 1 of that argument's accepted list, not the first one.
		return DataTypeFactory.getDataType(ACCEPTED_TYPES[argNo][1]);
	}
}
