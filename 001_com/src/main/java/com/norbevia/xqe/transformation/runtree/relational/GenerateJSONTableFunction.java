/*
 * Replaces a foreign Cloudant or CouchDB query block with a JSON_TABLE table function node. apply
 * parses the relation's connection string into properties and renders the block with the
 * connection's query builder. It substitutes prompt parameter values through
 * resolvePromptParameters and replaceParamNameWithValue, and lets the connection add the query to
 * the properties. The function's children become a JSON object of those properties, the document
 * path, and one path literal per projected column. A pooled connection is held throughout apply
 * and returned in the finally block.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLLiteral;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLTableFunction;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.query.parameters.ParameterValues;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

/**
 * 
 * Unlike other database, Cloudant/Couchdb has json representation in it. So
 * in order to get JSONTableFunction executed at CouchDB, we have to generate
 * JSONTable function a need by CouchDB driver.
 */
public class GenerateJSONTableFunction extends RQETransformation {
	
	/**
	 * Separates a key from its value inside one connection-string token.
	 */
	private static final String EQUALS = "=";
	/**
	 * Separates the tokens of the relation's connection string.
	 */
	private static final String SEMICOLON = ";";
	
	public GenerateJSONTableFunction () {
		
		mName = "Generate JSONTable function specification.";
				
		mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
		mPassNumbers = new int[] {3};
		mTypes       = new int[] {SQLNodeTypeEnum.SQLQUERYBLOCK};
		
	}
	
	@Override
	public void apply (IXQEQueryNode node, IPlanningEnvironment env) {

		IXQENodeFactory nodeFactory = env.getNodeFactory();
		IDataSource datasource = ((SQLQueryNode)node).getDataSource();
		SQLQueryBlock qBlock = (SQLQueryBlock)node;
		SQLQueryItemList queryItems = qBlock.getQueryItemList();
		
		// The table function takes over the block's data source, query items and a row type built
		// from those items, so its output columns match the replaced block.
		SQLTableFunction tblFunc = (SQLTableFunction)nodeFactory.createNode(SQLNodeTypeEnum.SQLTABLEFUNCTION);
		tblFunc.setSubType(SQLTableFunction.SubType.JSON_TABLE);
		tblFunc.setDataSource(datasource);
		tblFunc.setQueryItemList(queryItems); 
		tblFunc.setDataType(SQLBinderUtil.makeRowTypeFromQueryItems(queryItems));

		//get relation node
		SQLProject projNode = (SQLProject)qBlock.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLPROJECT, false);

		// The relation is searched only under the first projection, and its connection string and
		// metadata drive everything that follows.
		SQLRelation relation = (SQLRelation)projNode.getFirstDescendantOfTypeOrdered(SQLNodeTypeEnum.SQLRELATION, false);

		IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(
				env.getExecutionEnvironment(), datasource);
		try {

		AbstractConnection connection = (AbstractConnection) pooledConnection.getConnection();

		final String connectionString = relation.getConnectionString();
		// For example, "PATH=$.rows;UID=u;X" splits into three tokens; "X" has no '=' and is
		// dropped by the loop.
		String[] tokens = connectionString.split(SEMICOLON);
		Map<String, Object> properties = new HashMap<String, Object>();
		for (String token : tokens) {
			if(token.contains(EQUALS)) {
				// The key ends at the first '=' and the value is everything after it, so "Q=a=b"
				// gives key "Q" and value "a=b"; a repeated key keeps its last value.
				String key = token.substring(0, token.indexOf(EQUALS));
				String value = token.substring(key.length() + 1);
				properties.put(key, value);
			}
		}
		
		// add PATH property if it is not there.
		if (properties.get("PATH") == null) {
			// Without an explicit PATH, the document path defaults to the JSON root "$".
			properties.put("PATH", "$");
		}
		
		// Using properties get APITYPE
		Map<String, Object> metadataProps = relation.getMetadataProperties();
		// APITYPE from the relation's metadata selects which query builder the connection returns
		// and how augmentQuery treats the query.
		String apiType = (String)metadataProps.get("APITYPE");
		
		// Convert qBlock selectTree into SQL query
		QueryFormatter queryBuilder = connection.getQueryBuilder(apiType, false);

		// When the connection has no builder for this API type, no query is rendered and the
		// properties go out as parsed.
		if (queryBuilder != null) {
			qBlock.accept(queryBuilder, datasource.getCapabilities());
			// The builder's buffer holds parameter placeholders that are replaced here with the
			// values from the current request.
			String resolvedQuery = resolvePromptParameters(
					queryBuilder.bufferToString(), node, env);

			connection.augmentQuery(properties, apiType, resolvedQuery);
		}

		JSONObject jObject = new JSONObject(properties);

		// removing uid, pwd from the string for security
		jObject.remove("UID");
		// Only the JSON object loses these keys; the properties map is still read for PATH below.
		jObject.remove("PWD");
		jObject.remove("ASSEMBLY");

		SQLLiteral literal = (SQLLiteral) nodeFactory
				.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setValue(DataValueFactory.createObjectValue(jObject));

		// Child order matters to the consumer: the properties object comes first, then the
		// document path, then one path per output column.
		tblFunc.addChild(literal);

		//document path
		tblFunc.addChild(createLiteral(nodeFactory, (String) properties.get("PATH")));

		//generate column path expression e.g: $.Col1, $.Col2 from query item list
		SQLValueList vList = projNode.getOutputList();
		for(int i = 0; i < vList.getNumberChildren(); i++) {
			// The cast requires every item in the projection's output list to be an SQLFid.
			SQLFid fid = (SQLFid) vList.getChild(i);
			tblFunc.addChild(createLiteral(nodeFactory, fid.getJSONPathExpression()));
		}

		// The connection is returned when the method ends, also when an exception is thrown.
		qBlock.exchange(tblFunc);
		connection = null;
		} finally {
		pooledConnection.returnConnection();
		}
	}
	
	/**
	 * Walks the block's SQLParameter descendants in tree order, resolving only those tied to a
	 * model filter item. offset carries over between calls so each search starts after the
	 * previous placeholder. The unconsumed tail of the raw query is appended at the end. A null or
	 * empty query returns null.
	 */
	private static String resolvePromptParameters(String rawQuery, IXQEQueryNode queryNode,
			IPlanningEnvironment env) {
		if (rawQuery == null || rawQuery.isEmpty())  {
			return  null;
		}
		StringBuilder resolvedQuery = new StringBuilder();
		IDataSource dataSource = ((SQLQueryNode) queryNode).getDataSource();
		List<IXQEQueryNode> paramList = queryNode.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, SQLNodeTypeEnum.SQLQUERYBLOCK);
		Iterator<IXQEQueryNode> it = paramList.iterator();
		int offset = 0;
		while (it.hasNext()) {
			SQLParameter param = (SQLParameter)it.next();
			if(param.getModelFilterItem() != null) {
				ParameterInfo paramInfo = new ParameterInfo(param.getName());
				if(param.getValuePrefix() != null) {
					paramInfo.setValuePrefix(param.getValuePrefix());					
				}
				if(param.getValueSuffix() != null) {
					paramInfo.setValueSuffix(param.getValueSuffix());					
				}
				paramInfo.setUseParameterizedSQL(param.getUseParameterizedSQL());
				offset = replaceParamNameWithValue(rawQuery, offset, resolvedQuery, paramInfo, env,dataSource.getCapabilities());
			}
		}
		//append the resultant Sql
		resolvedQuery.append(rawQuery.substring(offset,rawQuery.length()));
		return resolvedQuery.toString();
	}

	private static int replaceParamNameWithValue (
			String rawQuery,
			int offset, 
			StringBuilder resolvedQuery,
			ParameterInfo paramInfo,
			IPlanningEnvironment env,
			IDataSourceCapabilities capabilities) {
		// The placeholder has the form ":name:", with any colon in the name doubled, so a
		// parameter "a:b" is looked for as ":a::b:".
		String paramName = String.format(":%s:", paramInfo.getName().replace(":", "::")); 
		Parameter parameter = env.getExecutionEnvironment().getMultiRequestContext().getRequestParameters().getParameters().get(paramInfo.getName());
		
		// Because the search starts at offset, placeholders must appear in the raw query in the
		// same order as the parameters are visited, or this check fails.
		int indx = rawQuery.indexOf(paramName,offset);
		if (indx == -1) {
			throw new AssertionError("Non prompt parameter passed to JSONTable runtree node!");
		}
		resolvedQuery.append(rawQuery.substring(offset, indx));
		ParameterValues parameterValues = parameter.getParameterValueItems();
		//handling single value param only for json
		if(parameter.isLiteral() && parameterValues.size() == 1) {
			resolvedQuery.append(parameterValues.getValueLiteral(paramInfo.getValuePrefix(), paramInfo.getValueSuffix(), capabilities));
		}
		// For example, raw "WHERE x=:p:" with offset 0 finds index 8, appends "WHERE x=" and the
		// value, and returns 11, the full length.
		offset = indx + paramName.length();
		return offset;
	}

	/**
	 * Wraps a string as a character-valued literal node, used for the document path and column
	 * path children.
	 */
	private SQLLiteral createLiteral(IXQENodeFactory nodeFactory, String value) {
		SQLLiteral literal = (SQLLiteral) nodeFactory.createNode(SQLNodeTypeEnum.SQLLITERAL);
		literal.setValue(DataValueFactory.createCharValue(value));
		return literal; 
	}
	
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();
        IDataSource ds = ((SQLQueryNode)node).getDataSource();
        // The rule fires only for a foreign block with a non-null data source whose type is
        // Cloudant or CouchDB.
        boolean status = ((SQLQueryBlock)node).isForeign() 
						&& ds != null 
						&& (DataSourceTypeEnum.isCloudant(ds.getType()) 
								|| DataSourceTypeEnum.isCouchDB(ds.getType()));
        if (status) {
            traceNodeCondition(status, "JSONTable function needs to be generated.", trace);
        }
        else {
            traceNodeCondition(status, "JSONTable function does not need to be generated.", trace);
        }

        return status;
    }
}
