/*
 * Turns a typed-in SQL command into query form, then describes the planned result as a JSON SQL
 * query subject. convertMoserFunctionToDataSourceQuery reads name/value pairs from the root's
 * moserFunction element. It appends a modelPath element and an sqlQuery element, with nested
 * sqlText, to that same document and records the module on the request environment.
 * generateResponse runs later on the planned tree, which must be a V5SqlQuery, and on a column
 * spec element. It wraps the JSON built by generateQuerySubjectFromTypedInSQL in
 * moserCommandResponse/moserCommandResult/item. Both parsers read each child through
 * MoserCommandUtil.getNameAndValueMap and skip children for which it returns null.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQEBaseQueryNode;
import com.norbevia.xqe.ast.v5.query.V5SqlQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.IMetadataConnection;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqemoser.QsClassifierType;
import com.ibm.bi.platform.moser.common.generated.metadata.HighLevelDataType;
import com.ibm.bi.platform.moser.common.generated.metadata.RegularAggregateType;
import com.ibm.bi.platform.moser.common.generated.metadata.UsageType;
import com.ibm.bi.platform.moser.common.utils.IdentifierUtil;
import com.ibm.bi.platform.moser.common.utils.MoserCommonUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class GenerateTypedInSQLQuerySubject {
	/**
	 * Used both as identifier and as label of the nested sqlQuery JSON object, and as the prefix
	 * of every projected item's idForExpression, for example "SQL1.Sales".
	 */
	private static final String DEFAULT_SQL_QUERY_NAME = "SQL1";
	/**
	 * Changes original_doc_ref in place rather than building a new document. Its root must contain
	 * a moserFunction element whose children are name/value pairs.
	 */
	public static void convertMoserFunctionToDataSourceQuery(Document original_doc_ref, RequestEnvironment reqEnv) {

		String module = null;
		// Stays "Typed_In_SQL" unless a "name" pair overrides it, and ends up as the sqlQuery name
		// attribute.
		String tabletns = "Typed_In_SQL";   
		// Starts as an empty string, so the dataSource attribute is still written when no
		// datasourceRef pair is supplied.
		String datasourceRef = "";
		String sqlType = null;
		String sqlText = null;


		Element rootElement = original_doc_ref.getRootElement();
		Element moserFunction = rootElement.element("moserFunction");
		
        
		List<Element> vars = moserFunction.elements();
		int len = vars.size();
		
		// Unknown keys are ignored, and a repeated key overwrites the earlier value.
		for (int i=0; i < len; ++i) {
			Element ele = vars.get(i);
			Pair keyValue = MoserCommandUtil.getNameAndValueMap(ele);
			
			if (keyValue != null) {
				
				if ("module".equals(keyValue.getFirst())) {
					module = (String)keyValue.getSecond();
				}
				else if ("datasourceRef".equals(keyValue.getFirst())) {
					datasourceRef = (String)keyValue.getSecond();
				}
				else if ("sqlType".equals(keyValue.getFirst())) {
					sqlType = (String)keyValue.getSecond();
				}
				else if ("sqlText".equals(keyValue.getFirst())) {
					sqlText = (String)keyValue.getSecond();
				}
				else if ("name".equals(keyValue.getFirst())) {
					tabletns = (String)keyValue.getSecond();
				}
			}
		}


		// Only module, sqlType and sqlText are required, while datasourceRef and name fall back to
		// the defaults above.
		if (module != null && sqlType !=null && sqlText != null ) {
   	
			Element modelPath = DocumentHelper.createElement("modelPath");
			modelPath.addAttribute("type", "module");
			modelPath.setText(module);
			rootElement.add(modelPath);
			
			// Keeps the request environment consistent with the modelPath element just added to
			// the document.
			reqEnv.setModelPath(module);
			reqEnv.setModelType("module");


			Element sqlquery = DocumentHelper.createElement("sqlQuery");
			sqlquery.addAttribute("dataSource", datasourceRef);
			sqlquery.addAttribute("name", tabletns);
			sqlquery.addAttribute("type", sqlType);

			rootElement.add(sqlquery);

			Element sqlQueryText = DocumentHelper.createElement("sqlText");
			sqlQueryText.setText(sqlText);
			sqlquery.add(sqlQueryText);

		} else {
			// count how many of the three required arguments were supplied
			int numParam = 0;
			if( module != null ){
				numParam++;
			}
			if( sqlType != null ){
				numParam++;
			}
			if( sqlText!= null ){
				numParam++;
			}
			// Reports the command, the expected count of 3 and how many were given. For example,
			// with only module and sqlText present, numParam is 2.
			throw new XQERuntimeException(
					XQEMessageKeys.MSR_InvalidMoserCommandSpec,
					"describeDataSourceQuery",
					"3",
					Integer.valueOf(numParam));
		}

		return;

	}

	/**
	 * planTree must be a V5SqlQuery, because generateQuerySubjectFromTypedInSQL casts it to read
	 * the query items.
	 */
	public static Element generateResponse(IXQEQueryNode planTree, Element colElement) {
		Element elemResponse = DocumentHelper.createElement("moserCommandResponse");

		Element itemEle;
		Element elemResult = DocumentHelper.createElement("moserCommandResult");
		elemResponse.add(elemResult);

		itemEle = DocumentHelper.createElement("item");
		elemResult.add(itemEle);

		String jsonText = generateQuerySubjectFromTypedInSQL(planTree,colElement);
		itemEle.setText(jsonText);
		return elemResponse;
   
	}

	private static String generateQuerySubjectFromTypedInSQL(IXQEQueryNode planTree, Element colElement) {

		JSONObject jQS = new JSONObject();
		JSONObject jSQLQuery = new JSONObject();

		jQS.put("sqlQuery", jSQLQuery);


		String datasourceRef = null;
		String sqlType = null;
		String sqlText = null;
        String qsname = null;
		String qsId = null;
		String sqlQueryID = DEFAULT_SQL_QUERY_NAME;


		List<Element> vars = colElement.elements();
		int len = vars.size();
		
		for (int i=0; i < len; ++i) {
			Element ele = vars.get(i);
			Pair keyValue = MoserCommandUtil.getNameAndValueMap(ele);
			
			if (keyValue != null) {
				
				if ("datasourceRef".equals(keyValue.getFirst())) {
					datasourceRef = (String)keyValue.getSecond();
				}
				else if ("sqlType".equals(keyValue.getFirst())) {
					sqlType = (String)keyValue.getSecond();
				}
				else if ("sqlText".equals(keyValue.getFirst())) {
					sqlText = (String)keyValue.getSecond();
				}
                else if ("name".equals(keyValue.getFirst())) {
					qsname = (String)keyValue.getSecond();
				}
				else if ("identifier".equals(keyValue.getFirst())) {
					qsId = (String)keyValue.getSecond();
				}
			}
		}
        

		// The query subject identifier is taken first from an explicit identifier pair. Otherwise
		// it is generated from the name, and only when a Moser metadata connection is reachable.
		// If neither applies, no identifier is written.
		if(qsId != null ){
			jQS.put("identifier", qsId);
		}

		
		if(qsname !=null){
			
			if(qsId == null && planTree instanceof XQEBaseQueryNode){

				IPlanningEnvironment planningEnv = ((XQEBaseQueryNode)planTree).getPlanningEnvironment();
				if (planningEnv != null) {
					IMetadataConnection meta = planningEnv.getMetadataConnection();
					if (meta instanceof MoserMetadataConnection) {
						MoserMetadataConnection moserMetadata = (MoserMetadataConnection) meta;
                	    qsId = moserMetadata.generateTopLevelObjectID(qsname);
                	    jQS.put("identifier", qsId);
                	}
            	}
			}

       		// The label comes only from the name pair, even when the identifier was supplied
       		// separately.
       		jQS.put("label", qsname);

		}


		jQS.put("classifier", QsClassifierType.SQL_QUERY_SUBJECT.value());

		jSQLQuery.put("identifier", sqlQueryID);

		jSQLQuery.put("label", sqlQueryID);
		// The single data source reference is wrapped in a one-element JSON array.
		if(datasourceRef != null){
			JSONArray jDS = new JSONArray();
			jDS.add(datasourceRef);
			jSQLQuery.put("datasourceRef", jDS);
		}
		if(sqlText != null){
			jSQLQuery.put("sqlText", sqlText);
		}
		if(sqlType != null){
			jSQLQuery.put("sqlType", sqlType);
		}


		SQLQueryItemList queryItemList =  ((V5SqlQuery)planTree).getQueryItemList();


		// With no query items, the JSON has neither an "item" nor a "projectedItem" array.
		if (queryItemList != null && !queryItemList.isEmpty())
        {
			JSONArray jItems  = new JSONArray();

            jQS.put("item", jItems);

			JSONArray jProjItems = new JSONArray();

            jSQLQuery.put("projectedItem", jProjItems);

			// Collects the identifiers already issued and is passed to
			// makeUniqueAndValidIdentifier, so later aliases are checked against earlier ones
			// regardless of case.
			CaseInsensitiveMap idMap = new CaseInsensitiveMap();

			// Each SQL query item produces two parallel objects, a queryItem under "item" and a
			// projected item under "projectedItem", which share identifier, label and type
			// properties.
			for (SQLQueryItem queryItem : queryItemList)
			{
				JSONObject jItem = new JSONObject();
				jItems.add(jItem);

				JSONObject jQueryItem = new JSONObject();
				jItem.put("queryItem", jQueryItem);

				JSONObject jProjItem = new JSONObject();
				jProjItems.add(jProjItem);

				
				String aliasName = queryItem.getName();

				if( aliasName == null ){
					throw new XQERuntimeException(XQEMessageKeys.PLN_AliasNotFound);
				}
				// The adjusted name becomes the identifier, while the label and externalName keep
				// the original alias.
				String finalName = IdentifierUtil.makeUniqueAndValidIdentifier( aliasName, idMap);
			
				idMap.put(finalName,Boolean.TRUE);
				jQueryItem.put("identifier", finalName);
				jProjItem.put("identifier", finalName);

				jQueryItem.put("label", aliasName);
				jProjItem.put("label", aliasName);

				IDataType dataType = queryItem.getDataType();

				String dt = MoserModuleUtil.convertToJMDDataType(dataType);
				jQueryItem.put("datatype", dt);
				jProjItem.put("datatype", dt);

				boolean bNullable = queryItem.isNullable();
				jQueryItem.put("nullable", bNullable);
				jProjItem.put("nullable", bNullable); 


				// The chain must run in this order. The high-level type comes from the converted
				// datatype string, usage comes from the high-level type, and the regular aggregate
				// needs both.
				HighLevelDataType hlevel = MoserCommonUtils.generateHighlevelDatatype(dt);

				UsageType dtUsage = MoserCommonUtils.getUsageFromHighLevelDataType(hlevel);
				jQueryItem.put("usage", dtUsage.value());
				jProjItem.put("usage", dtUsage.value());


				RegularAggregateType regType = MoserCommonUtils.getRegularAggregateTypeFromUsageAndHighLevelDataType(dtUsage,hlevel);
				jQueryItem.put("regularAggregate", regType.value());
				jProjItem.put("regularAggregate", regType.value());

				jQueryItem.put("highlevelDatatype", hlevel.value());
				jProjItem.put("highlevelDatatype", hlevel.value());


				// The query item is qualified by the subject id and the projected item by the SQL
				// query id. With qsId "QS1" and item "Sales", they get "QS1.Sales" and
				// "SQL1.Sales".
				if (qsId != null) {
					jQueryItem.put("idForExpression", qsId + "." + finalName);
				}
				jProjItem.put("idForExpression", sqlQueryID + "." + finalName);

				jProjItem.put("externalName", aliasName);
				// The query item's expression is the bare finalName, which matches the projected
				// item's identifier.
				jQueryItem.put("expression", finalName);


				JSONObject jFacet = new JSONObject();
				jFacet.put("enabled", "automatic");
				jQueryItem.put("facetDefinition", jFacet);  								
				
			}

        }


		return jQS.toString();
	}

}
