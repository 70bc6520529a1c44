package com.norbevia.xqe.function.xml;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.XmlValue;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.function.IParameterEvaluator;
import com.norbevia.xqe.function.TableFunction;
import com.norbevia.xqe.function.xml.xltxej.XQEDynamicContext;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularIterator;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XTabularIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.io.TempFileUtil;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.CursorFactory;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.VolatileCData;
import com.ibm.xml.xci.exec.BasicStaticContext;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.ErrorHandler;
import com.ibm.xml.xci.exec.Executable;
import com.ibm.xml.xci.exec.Preparer;
import com.ibm.xml.xci.exec.StaticContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.dom4j.Attribute;
import org.dom4j.Node;

/**
 * XMLTable function implementation.
 * 
 * Published name: XMLTable
 * Syntax: XMLTable(NamespaceAttributes,query)
 * Return type: (Value, ...) tabular collection
 */
public class XMLTable extends TableFunction {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled only in the static initializer and afterwards only read when results are serialized.
	 */
	private static final Map<String, Object> SERIALIZER_PARAMETERS;
    static {
    	// Initialize the serialization parameters
		SERIALIZER_PARAMETERS = new HashMap<String, Object>();
		SERIALIZER_PARAMETERS.put("omit-xml-declaration", Boolean.TRUE); 
	}

	private static XQELogger mErrorLogger =
			XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception", LogLevel.ERROR);

    // 100: XML data type
    private final static byte[][] ACCEPTED_TYPES = { { 100 } };

	public XMLTable() { 
		super("XMLTable", ACCEPTED_TYPES, true);
	}

	/**
	 * The query and column XPaths are compiled once per result set. Every iterator obtained from
	 * it runs the query again.
	 */
	public IHybridResultSet execute(XDataContext context,
			IParameterEvaluator pEvaluator, IRowsetInfo rowsetInfo)
			throws XQERuntimeException {

		return new TabularHybridResultSet(context,
				new XMLTableResultSet(context, pEvaluator, rowsetInfo));
	}
	
	@Override
	public IDataType getResultDataTypeImpl(IDataType[] ins) {
		return DataTypeFactory.getXmlType();
	}

	/**
	 * XMLTable result set implementation.
	 */
	private final class XMLTableResultSet extends XResultSetBase implements
			ITabularResultSet {

		private IParameterEvaluator pEvaluator;		// parameter evaluator
		
		private SessionContext session;			// session context
		private ErrorHandler eHandler;			// error handler
		private StaticContext staticCxt;	// Static context

		private String xQuery;					// XQuery script
		private Executable qExpr;				// XQuery expression

		private Executable xPathExpr[];			// XPath expressions for columns
		private int nColumns;					// Number of columns to return
		private int baseIndex;					// start Offset off Column Path parameter

		private boolean useCompiledXPath = false;	// flag for testing compiled Xpath
        private static final String XPATH_PREFIX = "XPath";  // prefix of XPath class
        private static final String XPATH_CLASS_DIR = "../temp/XQE/classes";  // compiled XPath class dir

		/**
		 * Parameter 0 holds namespace attributes and parameter 1 the XQuery. Value/name pairs
		 * start at 2, and the last nColumns parameters are the column XPaths. With 7 parameters
		 * and 3 columns, baseIndex is 4: pair (2,3), columns 4, 5 and 6.
		 */
		public XMLTableResultSet(XDataContext context,
				IParameterEvaluator parameterEvaluator,
				IRowsetInfo theRowsetInfo) {
			super(context, context.getNodeId());
			pEvaluator = parameterEvaluator;
			rowsetInfo = theRowsetInfo;
			nColumns = rowsetInfo.getNumColumns();
			baseIndex = pEvaluator.getParameterCount() - nColumns;
			
			// Create and initialize a session context
			session = new SessionContext(this.getClass().getClassLoader());
    
			// Create and initialize an error handler
			eHandler = new XMLErrorHandler();

			// Create and initialize a static context (language 1: XQuery)
			staticCxt = new BasicStaticContext(session.getTypeRegistry());
			staticCxt.setLanguageTypeAndVersion(1);

			// Set base URI to be whatever absolute, e.g. the working dir, so
			// that resolving "relative" DynamicContext.getDocument()
			// will give something too
			staticCxt.setBaseURI(System.getProperty("user.dir"));

			// Register the error handler
			staticCxt.setErrorHandler(eHandler);

			// Declare the XQE function namespace
			staticCxt.declareNamespace("xqe-fn", "http://www.ibm.com/xqe");

			// Extract namespaces and their URI's from the Namespace parameter
			IValue nameSpaces = pEvaluator.getParameter(context, 0);
			if (!nameSpaces.isNull()) {
				// Declare namespaces
				List<Node> attrList = ((XmlValue) nameSpaces).getNodeList();
				for (int i = 0; i < attrList.size(); i++) {
					Attribute attr = (Attribute) attrList.get(i);
					String name = attr.getName();
					String uri = attr.getStringValue();
					// "xmlns" sets the default element namespace. For "xmlns:ns" the prefix is the
					// text after the first colon, "ns". A name without a colon is used whole as
					// the prefix.
					if (name.equals("xmlns")) {
						staticCxt.setDefaultElementTypeNamespace(uri);
					} else {
						String prefix = name.substring(name.indexOf(":") + 1);
						staticCxt.declareNamespace(prefix, uri);
					}
				}
			}

			// Extract the XQuery script
			xQuery = pEvaluator.getParameter(context, 1).toString();
			
			//escape the query to avoid exception in parsing.
			xQuery=xQuery.replaceAll("&","&amp;");

			// Prepare (parse and compile) the XQuery script
			Preparer preparer = session.getPreparer(RequestInfo.XQuery);
			// The query must be prepared before the language switches to XPath 2 below. The same
			// static context is later handed to each iterator's dynamic context.
			qExpr = preparer.prepare(xQuery, staticCxt, -1);

			// Change the static context to handle XPath expressions (language 3: XPath 2)
			preparer = session.getPreparer(RequestInfo.XPath2);
			staticCxt.setLanguageTypeAndVersion(3);

			// Compile the XPath expressions for the columns
			xPathExpr = new Executable[nColumns];
			for (int i = 0; i < nColumns; i++) {
				String xPath = pEvaluator.getParameter(context,
						   baseIndex + i).toString();
				// useCompiledXPath starts false and nothing in this class changes it, so the
				// prepare branch is the one taken.
				if (useCompiledXPath) {
					try {
						String key = XPATH_PREFIX + i;
						if (preparer.compile(xPath.toString(), new File(
								XPATH_CLASS_DIR), staticCxt,
								key, -1))
							xPathExpr[i] = preparer.load(key);
						
					} catch (ClassNotFoundException e) {
						throw new XQERuntimeException(e);
					}
				} else
					xPathExpr[i] = preparer.prepare(xPath.toString(),
							staticCxt, -1);
			}
		}

		/**
		 * Only forward iteration is offered.
		 */
		public IScrollableIterator getScrollableTabularIterator() {
			throw new UnsupportedOperationException();
		}

		public ITabularIterator getTabularIterator() {
			return new XMLTableIterator(getDataContext());
		}

		/**
		 * Files exist only in compiled-XPath mode. Every "XPath*.class" file in the directory is
		 * deleted, not only the ones this result set created.
		 */
		protected void releaseImpl() {

			if (! useCompiledXPath)
			   return;
			   
			// Delete the temporary XPath class files.
		    File xpathClassFile;
		    File extDir = new File(XPATH_CLASS_DIR);
		    
		    FilenameFilter filter = new FilenameFilter() {public boolean accept(File dir, String name){
		        return name.startsWith(XPATH_PREFIX) && name.endsWith(".class");}};
		    
		    String [] fileList = extDir.list(filter);
		    
		    // list returns null when the directory is missing or cannot be read.
		    if (fileList == null) return;
		    
		    // Loop through the directory of compiled XPath class files.
		    for (String fileName : fileList) {
		    	xpathClassFile = new File(XPATH_CLASS_DIR + "/" + fileName);
		        TempFileUtil.deleteTempFile(xpathClassFile);
		    }

		}
		//////////////////////////////////////////////////////////////////////////
		// Inner class: XMLTableIterator
		//////////////////////////////////////////////////////////////////////////

		/**
		 * ITabularIterator implementation, iterating over query results.
		 */
		private final class XMLTableIterator extends XTabularIterator {
			private static final long serialVersionUID = 1L;
			private int nRows;
			private RowValue row; // returned row
			private boolean eod; // end of data
			private Cursor result; // XCI result cursor
			private DynamicContext dynamicCxt;	// Dynamic context

			/**
			 * Runs the query at once, so a failed query fails iterator creation. A
			 * RuntimeException releases the result cursor before it is rethrown.
			 */
			private XMLTableIterator(XDataContext context) {
				super(context, context.getNodeId());

				// Create and initialize a cursor factory
				CursorFactory cursorFactory = session.getSimpleDataFactory();

				// Create and initialize a dynamic context
				dynamicCxt = new XQEDynamicContext(session, staticCxt, context);

				// Register the error handler
				dynamicCxt.setErrorHandler(eHandler);

				// Construct the context node document (if present) and bind the
				// variables
				Cursor contextDoc = null;
				// The pairs stop before baseIndex, so column XPath parameters are never bound as
				// variables.
				for (int i = 2; i < baseIndex; i += 2) {
					IValue value = pEvaluator.getParameter(context, i);
					IValue name = pEvaluator.getParameter(context, i + 1);

					Cursor cursor = XMLUtil.getXCICursor(cursorFactory, value);

					if (name.isNull()) {		// if context node
						contextDoc = cursor;
					} else {					// if variable
						QName qName = new QName(name.toString());
						dynamicCxt.bindVariable(qName, cursor);
					}
				}

				try {
					// Execute the XQuery script and fetch the results
					result = qExpr.execute(contextDoc, dynamicCxt,
							Cursor.RANDOM_ACCESS, null);

					// Check whether the first item is a Fault element (item kind 1: element).
					if(xQuery.contains("/metadataUIService?pid=xml_dstream"))
						if(result!=null){
							if (result.itemKind()==1)
							{
								String qName = result.itemName().getQNameLocalPart(1);
								if (qName.equals("Fault")){

									String faultInfoStr = result.itemStringValue().toString(); 
									throw new LogonFailureException(LogonFailureException.SubCodeEnum.XML_TAG_FAULT, faultInfoStr);
								}
							}
					   }  

					// Create a row
					row = DataValueFactory.createRowValue(
							context.getLocalCollator(), rowsetInfo);
				} catch (RuntimeException e) {
					release();
					throw e;
				}
			}

			/**
			 * The same row object is returned on every call with its columns overwritten, so
			 * callers must take the values before calling again. The current item is used before
			 * advancing, so the first item gives the first row.
			 */
			public Object nextImpl() {
				if (eod || result == null) {
					return null;
				}

				nRows++;
				// The XPaths run on a fork so that the position of result is not moved by column
				// evaluation.
				Cursor xPathCursor = result.fork(false);
				for (int i = 0; i < xPathExpr.length; i++) {
					Value value = (Value) row.getColumn(i);

					// Execute the XPath expression and fetch the results
					Cursor cursor = xPathExpr[i].execute(xPathCursor, dynamicCxt,
							  Cursor.RANDOM_ACCESS, null);

					// An XPath that yields no cursor gives a NULL column.
					if (cursor == null)
						value.setNull();
					else {
						// Serialize the results
						VolatileCData cData = cursor.serialize(
								   SERIALIZER_PARAMETERS);
						value.set(cData.toString());
						// Release the cursor
						cursor.release();
					}
				}
				xPathCursor.release();

				// Detect end-of-data or move forward again so that it gets
				// detected at the next iteration
				eod = !result.toNext();

				return row;
			}

			/**
			 * Counts the rows returned so far.
			 */
			public long getIndex() {
				return nRows;
			}

			/**
			 * Release errors are logged, not thrown. Setting result to null makes later release
			 * and nextImpl calls do nothing.
			 */
			public void release() {
				if (result != null)
					try {
						result.release();
					} catch (Exception e) {
						mErrorLogger.log(e);
					} finally {
						result = null;
					}
			}
		}
	}
}
