/*
 * Rewrites each relation bound to an XML data source into an XMLTable table function under a query
 * block, as a bottom-up planning transformation. apply finds or creates the parent query block and
 * builds the table function with a row type taken from the relation's query items. It then adds a
 * namespace declaration, a row-selecting XQuery built from the document location in the connection
 * string, and one column path per row-type column, and finally removes the relation. For some
 * remote locations the document is fetched during planning, and a Fault element in it raises a
 * logon failure.
 */
package com.norbevia.xqe.transformation.relational.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLIdentifier;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.relational.RQETransformation;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateXMLTableFunction extends RQETransformation {
	private static final String	NAMESPACE_PREFIX	= "ns";
	private static final String FAULT               = "Fault";
	private static final String	NAMESPACE_URI		= "http://developer.norbevia.com/schemas/xmldata/1/";

	/**
	 * %1$s receives the document location; the query yields every row element under dataset/data,
	 * and each row is later split into columns by the XPATH paths.
	 */
	public static final String	XQUERY	= "for $r in doc(\"%1$s\")/ns:dataset/ns:data/ns:row\nreturn $r";
	/**
	 * Used when the location held a '#' macro: it returns the dataset's Fault element in place of
	 * rows when one exists.
	 */
	public static final String  XQUERY_PD = "for $d in doc(\"%1$s\")/ns:dataset\nlet $f := $d/ns:Fault\nreturn if (exists($f)) then $f else for $r in $d/ns:data/ns:row return $r";
	/**
	 * One path per column, 1-based, so column 2 reads ns:value[2]/text() of the current row.
	 */
	public static final String	XPATH	= NAMESPACE_PREFIX + ":value[%1$d]/text()";
	public GenerateXMLTableFunction() {
		this(1);
	}

	/**
	 * Only SQLRelation nodes are visited, on the given planner pass.
	 */
	public GenerateXMLTableFunction(int passNumber) {
		mName = "Generate XMLTable function specification.";
		mMode = Mode.BOTTOM_UP;

		mPassNumbers = new int[] { passNumber };
		mTypes = new int[] { SQLNodeTypeEnum.SQLRELATION };
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
		SQLRelation relation = (SQLRelation)node;
		IXQENodeFactory factory = environment.getNodeFactory();
		SQLQueryBlock qBlock;

		// A relation not directly under a query block gets a new non-foreign block with the
		// relation's name inserted above it, so the table function always ends up under a query
		// block.
		if (node.getParent().getType() != SQLNodeTypeEnum.SQLQUERYBLOCK) {
			qBlock = (SQLQueryBlock)factory.createNode(SQLNodeTypeEnum.SQLQUERYBLOCK);

			qBlock.setForeign(false);
			qBlock.setName(relation.getName());
			relation.insertParent(qBlock);
		} else {
			qBlock = (SQLQueryBlock)node.getParent();
		}

		// replace the relation with an XMLTable function
		SQLTableFunction tblFunc = (SQLTableFunction)factory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
		
		tblFunc.setSubType(SQLTableFunction.SubType.XMLTABLE);
		tblFunc.setDataSource(relation.getDataSource());
		tblFunc.setQueryItemList(relation.getQueryItemList());
		
		// The block takes over the relation's query items, so the columns seen above it stay the
		// same once the relation is gone.
		qBlock.addChild(tblFunc);
		qBlock.setQueryItemList(relation.getQueryItemList());

		// The row type must be set before addParameters, which casts tblFunc's data type to
		// RowType and reads its column count.
		addRowType(tblFunc, factory, relation.getQueryItemList());
		addParameters(environment, tblFunc, factory, relation, relation.getDataSource());
		
		// Removed last, after its data source and query items have been copied across.
		relation.extract();
	}

	private void addParameters(PlanningEnvironment environment,
			SQLTableFunction tblFunc, IXQENodeFactory factory,
			SQLRelation relation, IDataSource dataSource) {
		RowType rowType = (RowType)tblFunc.getDataType();
		String uriStr = getURI(environment, dataSource);
		String xQuery = XQUERY;
		URI expUri = null;
		
		// A '#' marks macros in the location; they are expanded against this relation, and the
		// fault-aware query is used.
		if (uriStr.indexOf('#') >= 0)
		{
			MacroExpander me = new MacroExpander();
			uriStr = me.expand(relation, environment, uriStr);
			xQuery = XQUERY_PD;
		}
		
		try
		{
			// A location that fails URI parsing leaves expUri null, so no fault check runs; one
			// starting with two backslashes is still prefixed with "file:" for the query.
			expUri = new URI(uriStr);
		} catch (URISyntaxException e) {
			if (uriStr.startsWith("\\\\"))
			  uriStr = "file:" + uriStr;
		}
		// check if it's XML dstream
		if (expUri != null && expUri.toString().contains("/metadataUIService?pid=xml_dstream")) {
			checkForFault(expUri);
		}

		SQLFunction function = (SQLFunction)factory.createNode(SQLNodeTypeEnum.SQLFUNCTION);
		
		function.setSubType(SQLFunction.SubType.XMLNAMESPACES);
		
		function.addChild(createLiteral(factory, NAMESPACE_URI));
		function.addChild(createIdentifier(factory, NAMESPACE_PREFIX));

		// Child order: namespace declaration, then the XQuery literal, then one path literal per
		// column; for example, three query items give paths ns:value[1] to ns:value[3].
		tblFunc.addChild(function);
		tblFunc.addChild(createLiteral(factory, String.format(xQuery, uriStr)));
		
		for (int i=1; i<=rowType.getNumberColumns(); i++)
			tblFunc.addChild(createLiteral(factory, String.format(XPATH, i)));
	}

	private SQLIdentifier createIdentifier(IXQENodeFactory factory, String name) {
		SQLIdentifier identifier = (SQLIdentifier)factory.createNode(SQLNodeTypeEnum.SQLIDENTIFIER);
		
		identifier.setName(name);

		return identifier;
	}

	private SQLLiteral createLiteral(IXQENodeFactory factory, String value) {
		SQLLiteral literal = (SQLLiteral)factory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		
		literal.setValue(DataValueFactory.createCharValue(value));

		return literal;
	}

	private String getURI(PlanningEnvironment environment,
			IDataSource dataSource) {
		// Returns the first semicolon-separated entry that is not empty and not one of the listed
		// keywords, compared ignoring case; for example, "LOCAL;XML;C:/d/a.xml" yields
		// "C:/d/a.xml".
		String[] split = dataSource.getDataSourceConnection().getConnectionString().split(";");
		String tmpStr = null;

		for (int i=0; i<split.length; i++)
		{
			tmpStr = split[i];
			
			if (tmpStr.length() == 0 || tmpStr.equalsIgnoreCase("LOCAL") || tmpStr.equalsIgnoreCase("XML") || tmpStr.equalsIgnoreCase("validate=on") || tmpStr.equalsIgnoreCase("validate=off"))
				continue;
			
			break;
		}
		
		return tmpStr;
	}

	private void addRowType(SQLTableFunction tblFunc,
			IXQENodeFactory factory, List<SQLQueryItem> queryItemList) {
		// Fields follow query item order, so the nth column matches ns:value[n] in addParameters.
		RowType rowType = DataTypeFactory.getRowType();

		for (SQLQueryItem queryItem : queryItemList)
			rowType.addField(queryItem.getName(), queryItem.getDataType());

		tblFunc.setDataType(rowType);
	}

	/**
	 * Malformed URLs and read errors are wrapped in XQERuntimeException, while runtime exceptions,
	 * including the fault raised by getFault, pass through unchanged.
	 */
	private void checkForFault(URI expUri) {
		try {
			URL urlLink = expUri.toURL();
			InputStream is = urlLink.openStream();

			getFault(is);
			return;
		} catch (MalformedURLException e)
		{
			throw new XQERuntimeException(e);
		}
		catch(IOException e) {
			throw new XQERuntimeException(e);
		}
		catch(RuntimeException re) {
			throw re;
		}

	}
	private void getFault(InputStream is) {
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);	
			domFactory.isIgnoringComments();
			domFactory.setCoalescing(true);
			// the document comes from a remote source; keep external entities out
			domFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(is);
			// Matches Fault elements in any namespace; only the first one's text becomes the
			// exception message, and a document without one returns normally.
			NodeList faultLst = doc.getElementsByTagNameNS("*", FAULT);
			int numSections = faultLst.getLength();
			if (numSections > 0){
				String faultStr;
				Element section = (Element)faultLst.item(0);
			    faultStr = section.getTextContent();
			    throw new LogonFailureException(LogonFailureException.SubCodeEnum.XML_TAG_FAULT, faultStr);
			}
			return;
		} catch (ParserConfigurationException se) {
            throw new XQERuntimeException(se);
		} catch (IOException ioe) {
            throw new XQERuntimeException(ioe);
		} catch (SAXException saxe) {
            throw new XQERuntimeException(saxe);
		}
		catch(RuntimeException re) {
			throw re;
		}
	}
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		IDataSource dataSource = ((SQLRelation)node).getDataSource();

		// Only relations whose data source type is exactly "XML", compared case-sensitively, are
		// rewritten; relations without a data source are skipped.
		return dataSource != null && "XML".equals(dataSource.getType());
	}
}
