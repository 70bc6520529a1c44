/*
 * Parses the expression strings of a V5 query into expression trees and attaches each tree as the
 * child of its node. It also parses the property expressions of the result definitions that
 * reference the query. It runs in pass 20 on query nodes and may run again. passesNodeCondition
 * admits a referenced query the first time, and later only while a referenced data item still
 * holds an unparsed expression string. This matters because apply skips unreferenced data items
 * and leaves their string in place. Before parsing, apply records DynamicScopedTo scopes on the
 * query and ApplyToDynamicSQS values on an ancestor, finds a metadata context and expands macros.
 * Parse errors go to handleException.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.IMetadataContextManager;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqemoser.MoserCalculation;
import com.norbevia.xqemoser.MoserModuleUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConvertV5ExpressionToBinary extends Transformation
{
	/**
	 * Set to true on a node whose expression failed while a validation request was being planned.
	 */
	public static final String PROP_IS_INVALID_EXPRESSION = "isInvalidExpression";
	/**
	 * Set on a parsed root that is a multipart identifier.
	 */
	public static final String PROP_V5_QUERY_IDENTIFIER = "v5QueryIdentifier";

	private static final String STR_CLOSE_CURLY_BRACKET = "}";
	public static final String STR_POUND = "#";
	private static final String STR_DYNAMIC_SCOPED_TO = "DynamicScopedTo=";
	private static final String STR_DI = "dataItem";
	private static final String STR_AT = "applyTo";

	public ConvertV5ExpressionToBinary()
	{
		this.mName = "Convert V5 expression to binary.";

		int[] passNumbers = { 20 };
		this.mPassNumbers = passNumbers;

		int[] types = { V5NodeTypeEnum.QUERY };
		this.mTypes = types;
		
		// Unlimited iterations let the query be revisited after data items that were skipped
		// become referenced.
		mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;

	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		V5Query query = (V5Query) node;
		List<IXQEQueryNode> nodesToParse = new ArrayList<IXQEQueryNode>();

		// Collect the matching nodes of the query result definitions that reference this query

		V5QuerySet querySet = (V5QuerySet) node.getParent();
		// Property expressions of the result definitions that reference this query are parsed here
		// as well, together with the query's own nodes.
		List<V5QueryResultDefinition> qrds = querySet.getReferencedQRDs((V5Query) node);
		for (V5QueryResultDefinition qrd : qrds)
		{
			nodesToParse.addAll(Arrays.asList(qrd.getDescendantsOfType(V5NodeTypeEnum.PROPERTYEXPRESSION, false)));
		}

		int[] types = new int[] { V5NodeTypeEnum.CONTEXTITEMREF, V5NodeTypeEnum.CONTEXTMEMBERMUN,
			V5NodeTypeEnum.EXPRESSION, V5NodeTypeEnum.FILTEREXPRESSION, V5NodeTypeEnum.SLICERMEMBERSET
		};
		nodesToParse.addAll(Arrays.asList(node.getDescendantsOfTypes(types, false)));
		
		// Marked before parsing, so later iterations only admit the query again through
		// hasPendingDataItemExpression.
		node.setPropertyValue("isParsed", "true");

		for (IXQEQueryNode nodeToParse : nodesToParse)
		{
			IXQEQueryNode expressionContext = nodeToParse;
			// An EXPRESSION node is parsed in the context of its parent, such as a data item; the
			// other collected node types are their own context.
			if (nodeToParse.getType() == V5NodeTypeEnum.EXPRESSION)
			{
				expressionContext = nodeToParse.getParent();
			}

			if (expressionContext.getType() == V5NodeTypeEnum.DATAITEM)
			{
				V5DataItem di = (V5DataItem) expressionContext;
				//Do not perform any work if the DI is not referenced (has no identifier).
				if (!di.isReferenced())
				{
					// The expression property is kept so that a later iteration can parse it once
					// the data item is referenced.
					continue;
					//to be processed later, don't remove expression property
				}
			}

			Object prop = nodeToParse.getPropertyValue("expression");
			// The property is removed even when parsing is skipped next, so a non-string value or
			// a node that already has children is not looked at again.
			nodeToParse.removeProperty("expression");
			if (!(prop instanceof String) || nodeToParse.getNumberChildren() != 0)
			{
				continue;
			}

			String exp = (String) prop;

			MetadataConnectionContext metadataConnContext = null;
			try
			{
				// ApplyToDynamicSQS is only handled when no DynamicScopedTo scope was recorded for
				// this expression.
				boolean dynamicScopedToApplied = setUpDynamicScopedTo (query, exp, nodeToParse);
				if (!dynamicScopedToApplied && exp.contains("$ApplyToDynamicSQS{"))
				{
					String applyToValue = getApplyToValue (environment, exp);
					int [] ancestorTypes = new int[] {V5NodeTypeEnum.DETAILFILTER, V5NodeTypeEnum.DATAITEM, V5NodeTypeEnum.SUMMARYFILTER, V5NodeTypeEnum.V5_SLICER};
					IXQEQueryNode ancestor = nodeToParse.getAncestorOfTypes(ancestorTypes);
					if (ancestor != null)
					{
						// The apply-to value is checked by getApplyToValue even when no such
						// ancestor exists, in which case it is dropped.
						ancestor.setPropertyValue("applyToDSQS", applyToValue);
					}
				}
				
				MetadataContext metadataContext = (MetadataContext)nodeToParse.getPropertyValue("metadataContext");
				//no metadata context on the node, look one up by name
				if (metadataContext == null)
				{
					// A connection context is pushed only when the node has no metadata context of
					// its own, and the finally block closes it.
					metadataConnContext = environment.pushMetadataConnectionContext(query);
					String mcName = (String)nodeToParse.getPropertyValue("metadataContextName");
					if (mcName != null)
					{
						MetadataConnection conn = environment.getMetadataConnection();
						if (conn != null)
						{
							IMetadataContextManager mcMgr = conn.getMetadataContextManager();
							if (mcMgr != null)
							{
								metadataContext = mcMgr.getExistingMetadataContext(mcName);
							}
						}
					}
				}

				// Macro expansion is only tried when the text contains '#'.
				if (exp.contains(STR_POUND))
				{
					MacroExpander expander = new MacroExpander();
					exp = expander.expand(nodeToParse, environment, exp);
				}
				
				// During a validateAll request, a failed calculation precheck returns a null
				// literal, and that literal takes the place of the parsed tree.
				IXQEQueryNode enode = precheckMoserCalculatedQueryItem(environment, nodeToParse, exp);
				if (enode == null)
				{
					enode =
					V5ExpressionProcessor.process(exp, environment, environment.getRequestEnvironment().getExpressionLocale(),
						expressionContext, metadataContext == null);
				}
				if (enode != null)
				{
					if (enode.getType() == V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER)
					{
						enode.setPropertyValue(PROP_V5_QUERY_IDENTIFIER, true);
					}
					nodeToParse.addChild(enode);
				}
				//attach the metadata context to the parsed identifier
				if (metadataContext != null)
				{
					// The node had no children before this step, so child 0 is the tree just
					// added.
					metadataContext.setMetadataContextOnV5MultiPartIdentifier(nodeToParse.getChild(0));
				}
			}
			catch (XQERuntimeException xre)
			{
				// The finally block still closes any pushed connection context after the error is
				// handled.
				handleException(environment, xre, nodeToParse, exp);
			}
			finally
			{
				if(metadataConnContext != null)
				{
					metadataConnContext.close();
				}
			}
		}
	}

	/**
	 * During a validation request the error is recorded against the node and the node is flagged
	 * invalid. A null literal child is added so planning can go on. Otherwise the error is
	 * rethrown. An empty or whitespace-only expression such as "   " adds an empty-expression
	 * message, or is rethrown wrapped in that error.
	 */
	public static void handleException(PlanningEnvironment environment, XQERuntimeException xre, IXQEQueryNode nodeToParse,
		String exp)
	{
		if (environment.getRequestEnvironment().isValidateRequest())
		{
			// when validating, report the error as a response message instead of failing
			environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage (0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, xre), nodeToParse, environment.getRoot());
			nodeToParse.setPropertyValue(PROP_IS_INVALID_EXPRESSION, true);
			// If exception because expression was empty, add validation message.
			if (exp.isEmpty() || containsWhitespsacesOnly(exp))
			{
				String v5ElementName = V5NodeTypeEnum.getV5NodeName(nodeToParse.getNodeType());
				environment.getRequestEnvironment().getResponseMessageFolder().appendPlanningResponseMessage(new ResponseMessage (0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, XQEMessageKeys.V5_SyntaxErrorEmptyExpression, v5ElementName), nodeToParse, environment.getRoot());
			}
			
			// placeholder child for the invalid expression
			nodeToParse.addChild(environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL));
		}
		else
		{
			if (exp.isEmpty() || containsWhitespsacesOnly(exp))
			{
				String v5ElementName = V5NodeTypeEnum.getV5NodeName(nodeToParse.getNodeType());
				throw new XQERuntimeException(XQEMessageKeys.V5_SyntaxErrorEmptyExpression, xre, v5ElementName);
			}
			throw xre;
		}
	}
	/**
	 * Returns non-null only in one case: a validateAll validation request, on an EXPRESSION whose
	 * parent data item has MoserCalculation context metadata, when the precheck reports an error.
	 * The error is then recorded against the data item.
	 */
	public static IXQEQueryNode precheckMoserCalculatedQueryItem(PlanningEnvironment env, IXQEQueryNode nodeToParse, String exp)
	{
		//only process calculated DI
		if (!env.getRequestEnvironment().isValidateRequest())
		{
			return null;
		}
		if (!"validateAll".equals(env.getRequestEnvironment().getOperationName()))
		{
			return null;
		}
		if (nodeToParse.getType() != V5NodeTypeEnum.EXPRESSION)
		{
			return null;
		}

		IXQEQueryNode p = nodeToParse.getParent();
		if (p != null && p.getType() == V5NodeTypeEnum.DATAITEM)
		{
			V5DataItem di = (V5DataItem) p;
			IMetadata md = (IMetadata) di.getPropertyValue("contextMetadata");
			if (!(md instanceof MoserCalculation))
			{
				return null;
			}

			MoserCalculation calc = (MoserCalculation) md;

			XQERuntimeException e = MoserModuleUtil.preCheckCalculatedQueryItem(calc, exp);
			if (e == null)
			{
				return null;
			}

			//non null exception detected
			//dont stop
			env.getRequestEnvironment().getResponseMessageFolder()
			.appendPlanningResponseMessage(new ResponseMessage(0, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT, e), di, env.getRoot());

			return env.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_NULL);
		}
		return null;
	}

	/**
	 * Takes the text after "DynamicScopedTo=" up to and including the last "}" in the rest, and
	 * parses it as a JSON object of scope keys. For example
	 * {"k":{"incl":[{"dataItem":"A","applyTo":"B"}]}} gives the key k a pair. That pair holds an
	 * include set containing (A, B) and an empty exclude set. Keys with no incl and no excl
	 * entries are skipped, and every named data item must exist in the query. The result is stored
	 * in the query's DynamicScopedTo map under the enclosing data item's name, replacing any
	 * earlier entry. It returns true only when something was stored.
	 */
	@SuppressWarnings ("unchecked")
	private boolean setUpDynamicScopedTo(V5Query query, String exp, IXQEQueryNode nodeToParse)
	{
		int idx = exp.indexOf(STR_DYNAMIC_SCOPED_TO);
		if (idx == -1)
		{
			return false;
		}
		String s = exp.substring(idx +STR_DYNAMIC_SCOPED_TO.length());
		idx = s.lastIndexOf(STR_CLOSE_CURLY_BRACKET);
		if (idx == -1)
		{
			return false;
		}
		s = s.substring(0, idx + 1);
		
		//string s really has to be a json string
		JSONObject jObj = null;
		try
		{
			jObj = OrderedJSONObject.parse(s);
			if (jObj.isEmpty())
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// Any parse failure is reported as invalid DynamicScopedTo JSON, quoting the extracted
			// text.
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidDynamicScopedToJSON, s, e.getMessage());
		}
		
		Map<String, Pair> dynamicScopes = new HashMap <String, Pair>();
		Set keys = jObj.keySet();
		for (Object k : keys)
		{
			Object obj = jObj.get(k);
			JSONObject v = (JSONObject) obj;

			String kName = (String) k;
			JSONArray incl = (JSONArray)v.get("incl");
			JSONArray excl = (JSONArray)v.get("excl");
			//if no incl/excl, skip
			if ((incl == null || incl.isEmpty()) && (excl == null || excl.isEmpty()))
			{
				continue;
			}
			
			Pair p = new Pair(new HashSet(), new HashSet());
			if (incl != null && !incl.isEmpty())
			{
				for (int i = 0; i < incl.size(); i ++)
				{
					JSONObject inclObj = (JSONObject)incl.get(i);					
					String diName = (String)inclObj.get(STR_DI);
					checkDataItemExist(s, query, diName); 
					String applyTo = (String)inclObj.get(STR_AT);
					((Set<Pair>)p.getFirst()).add(new Pair<String,String>(diName, applyTo));
				}				
			}
			if (excl != null && !excl.isEmpty())
			{
				for (int i = 0; i < excl.size(); i ++)
				{
					JSONObject inclObj = (JSONObject)excl.get(i);					
					String diName = (String)inclObj.get(STR_DI);
					checkDataItemExist(s, query, diName); //throw exception when DI invalid
					String applyTo = (String)inclObj.get(STR_AT);
					((Set<Pair>)p.getSecond()).add(new Pair<String,String>(diName, applyTo));
				}				
			}
			
			dynamicScopes.put(kName, p);
		}
		if (dynamicScopes.isEmpty())
		{
			return false;
		}
		IXQEQueryNode di = nodeToParse.getAncestorOfType(V5NodeTypeEnum.DATAITEM);
		if (di == null)
		{
			// With no enclosing data item nothing is stored, though the named data items have
			// already been checked.
			return false;
		}
		
		/** add incl/excl info onto the query
		 * property name DynamicScopedTo
		 * value structure with Map<String, Map> 
		 * so top level has <DataItemName, map of scope info>
		 * layer 2 has <key, pair of incl set and excl set>
		 * each set holds pairs of <name, applyTo>
		 */
		Map<String, Map<String, Pair>> globalMap = (Map<String, Map<String, Pair>>)query.getPropertyValue("DynamicScopedTo");
		if (globalMap == null)
		{
			globalMap = new HashMap <String, Map<String, Pair>>();
			query.setPropertyValue("DynamicScopedTo", globalMap);
		}
		String diName = ((V5DataItem)di).getNameProperty();
		globalMap.put(diName, dynamicScopes);
		
		return true;
	}
	
	/**
	 * Throws when the entry has no dataItem name, or when the query has no data item with that
	 * name.
	 */
	private void checkDataItemExist (String dst, V5Query query, String diName)
	{
		if (diName == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidDynamicScopedToNoDataItem, dst, STR_DI);
		}
		if (query.getDataItemByName(diName) == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidDynamicScopedTo, dst, diName);
		}
	}
	
	/**
	 * Wraps the ApplyToDynamicSQS part in '#' and expands it as a macro. Each ';'-separated part
	 * of the result must parse as a unique name, or an invalid apply-to error is thrown. The whole
	 * expanded string is returned.
	 */
	public static String getApplyToValue (PlanningEnvironment env, String exp)
	{
		String parameterMapExpr = getParameterMapExpr(exp);
		MacroExpander expander = new MacroExpander();
		String applyToValue = expander.expand(null, env, parameterMapExpr);
		
		//check the name in string, ideally it's separated by ';'
		String[] splits = applyToValue.split(";");

		try
		{
			for (String s : splits)
			{
				UniqueNameParser.parse(s);
			}
		}
		catch (UniqueNameParserException e)
		{
			throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidApplyToInformation, exp, "apply to");
		}
		return applyToValue;
	}
	
	/**
	 * Takes the text from "$ApplyToDynamicSQS{" to the first "}" after it, so "a
	 * $ApplyToDynamicSQS{p} b" gives "#$ApplyToDynamicSQS{p}#". The token must be present, which
	 * apply checks before calling.
	 */
	public static String getParameterMapExpr (String exp)
	{
		int start = exp.indexOf("$ApplyToDynamicSQS{");
		//find the close curly
		String theRest = exp.substring(start, exp.length());
		int end = theRest.indexOf(STR_CLOSE_CURLY_BRACKET);
		String parameterMapExpr = STR_POUND + exp.substring(start, start + end+1) + STR_POUND;
		return parameterMapExpr;		
	}
	/**
	 * Unreferenced queries are never parsed.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		// node is a V5Query instance
		if (!((V5Query) node).isReferenced())
		{
			return false;
		}

		// skip the query if it has already been parsed, unless a data item referenced since then
		// still holds an unparsed expression
		if (null != node.getPropertyValue("isParsed"))
		{
			return hasPendingDataItemExpression(node);
		}

		return true;
	}
	
	/**
	 * True when a referenced data item still has an EXPRESSION child whose expression property is
	 * a string, meaning apply skipped it while the item was unreferenced.
	 */
	private static boolean hasPendingDataItemExpression(IXQEQueryNode query)
	{
		for (IXQEQueryNode n : query.getDescendantsOfType(V5NodeTypeEnum.EXPRESSION, false))
		{
			IXQEQueryNode p = n.getParent();
			if (p != null && p.getType() == V5NodeTypeEnum.DATAITEM && ((V5DataItem) p).isReferenced()
				&& n.getPropertyValue("expression") instanceof String)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for the empty string as well, since the loop body never runs.
	 */
	public static boolean containsWhitespsacesOnly(String str)
	{
		for (int i = 0; i < str.length(); i++)
		{
		    if (!Character.isWhitespace(str.charAt(i)))
		    {
		        return false;
		    }
		}
		return true;
	}
}
