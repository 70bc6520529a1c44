package com.norbevia.xqe.function.xml.xltxej;

import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultsets.tabular.TabularHybridResultSet;
import com.norbevia.xqe.resultsets.tabular.TabularResultSet2Sax;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSql;
import com.ibm.xml.xci.Cursor;
import com.ibm.xml.xci.RequestInfo;
import com.ibm.xml.xci.SessionContext;
import com.ibm.xml.xci.exec.BasicGenericExecutable;
import com.ibm.xml.xci.exec.DynamicContext;
import com.ibm.xml.xci.exec.StaticContext;
import com.ibm.xml.xci.internal.values.StringCharsCData;
import com.ibm.xml.xci.type.TypeRegistry;
import com.ibm.xml.xml4j.api.s1.xs.XSTypeDefinition;

import javax.xml.namespace.QName;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;

/**
 * SQL query executable that runs an SQL statement against a data source,
 * providing the result as a document in an XCI cursor.
 */
public class SqlQuery extends BasicGenericExecutable {

	public SqlQuery(StaticContext staticCxt) {
		super(null, staticCxt);
	}

	@SuppressWarnings("resource")
	@Override
	public Cursor execute(Cursor contextItem, DynamicContext context, Cursor.Profile requestedFeatures,
	        Cursor[] args) {

		// Only works under an XQEDynamicContext, since the data context is taken from it; any
		// other context throws a ClassCastException.
		XDataContext dataContext = ((XQEDynamicContext) context).getDataContext();
		ExecutionEnvironment execEnv = (ExecutionEnvironment) dataContext.getEnvironment();
		SessionContext session = context.getSessionContext();

		// parse the arguments to the function: the data source name, to build
		// the XNode for, and the SQL query.
		StringCharsCData cdata = (StringCharsCData) args[0];
		// The second argument, args[1], is never read here; only the data source name and the
		// query text are used.
		String dataSource = cdata.itemTypedValue().getString(1);
		cdata = (StringCharsCData) args[2];
		String query = cdata.itemTypedValue().getString(1);

		PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(execEnv.getRequestEnvironment());
		XQENodeFactory nodeFactory = planEnv.getNodeFactory();

		// parse the SQL in order to make sure that the whole statement is validated when the function is called
		try {
			new SQLProcessor(nodeFactory).parseQuery(query);
		} catch (ParseException e) {
			throw new XQERuntimeException(e);
		}
		// The parsed tree is discarded; the node runs the raw query text against the named data
		// source.
		XSql xNode = (XSql) nodeFactory.createXNode(XNodeTypeEnum.XSQL);
		xNode.setDataSource(execEnv.getDataSource(dataSource));
		xNode.setSqlText(query);

		// The cast assumes the SQL node always returns a hybrid tabular result.
		TabularHybridResultSet result = (TabularHybridResultSet) xNode.execute(dataContext);
		Cursor cursor;
		try {
			// expose the tabular result as SAX events and build the document from them
			SAXSource source = new SAXSource(new TabularResultSet2Sax(result), new InputSource());
			RequestInfo request = new RequestInfo(Cursor.RANDOM_ACCESS, super.getStaticContext());
			// The document is built from SAX events while the result set is still open, so it must
			// be fully read here.
			cursor = session.document(source, request);
		} finally {
			// Releases the result set even when building the document fails.
			result.release();
		}
		return cursor;
	}

	/**
	 * Declares sqlQuery with three string arguments and an untyped result, then binds the
	 * implementation under the same name and arity.
	 */
	public static void register(StaticContext staticCxt, DynamicContext dynamicCxt) {
		XSTypeDefinition[] argTypes = { TypeRegistry.XSSTRING, TypeRegistry.XSSTRING,
		        TypeRegistry.XSSTRING };
		QName fName = new QName("http://www.ibm.com/xqe", "sqlQuery");
		staticCxt.addFunction(fName, TypeRegistry.XSUNTYPED, argTypes);
		dynamicCxt.bindFunction(fName, argTypes.length, new SqlQuery(staticCxt));
	}

}
