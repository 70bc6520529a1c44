/*
 * For each expression in the function spec, finds the item references with an ItemScanner. It
 * keeps the non-suspect ones with their suffix trimmed in a sorted set and returns one JSON array
 * of identifiers per expression, in input order. When a valid feedback spec supplies an old
 * expression id, a type, a new identifier and one target object per expression, each visitor is
 * primed with them. The rewritten text of each changed expression is then returned under
 * "feedback", keyed by its target's idForExpression.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.ast.macro.MacroException;
import com.norbevia.xqe.ast.macro.uniqueName.ItemReference;
import com.norbevia.xqe.ast.macro.uniqueName.ItemScanner;
import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Implements a Moser API command that takes a list of expressions
 * and returns a list of the identifiers for each expression.
 * It can also take a feedback spec, and will return the edited result in
 * the feedback.
 *
 */
public class ExtractIdentifiers
{
    private static final String FEEDBACK = "feedback";
    private static final String IDENTIFIERS = "identifiers";
    private static final String NEW_ID = "newIdentifier";

	public static Element generateResponse(ExecutionEnvironment execEnv, Element functionSpec) 	{
		List<String> exprs = MoserCommandUtil.getExpressionsToExpand(functionSpec);
		
		// Out-parameter filled by getFeedBackSpec: [0] old id for the expression, [1] type, [2]
		// new identifier; it stays all null when the spec is rejected.
		String[] srcIds = new String[] { null, null, null };
		// Passing the expression count lets the spec be rejected unless it has exactly one target
		// per expression; a null result turns rewriting off.
		JSONArray targets = getFeedBackSpec(functionSpec, srcIds, exprs != null ? exprs.size() : 0);
		
		// One scanner serves every expression, while each expression gets a fresh visitor.
		ItemScanner scanner = new ItemScanner();
		List<TreeSet<String>> result = new ArrayList<TreeSet<String>>();
		// Created lazily and sorted by target id; it stays null when no expression changes.
		TreeMap<String, String> changed = null;
		
		if (exprs != null) {
			for (int i = 0; i < exprs.size(); ++i) { 
			    String exp = exprs.get(i);
                try {
        		    ExtractIdentifiersVisitor visitor = new ExtractIdentifiersVisitor(scanner);
        		    if (targets != null) {
                            visitor.oldIdforExpr = srcIds[0];
        		        visitor.srcType = srcIds[1];
        		        visitor.newId = srcIds[2];
        		        // Index i lines up because getFeedBackSpec requires targets.size() to
        		        // equal the expression count.
        		        visitor.target = (JSONObject) targets.get(i);
        		        // A fresh buffer per expression holds that expression's rewritten text.
        		        visitor.sb = new StringBuilder();
        		    }
        	        List<ItemReference> items = scanner.extract(exp, visitor);
        	        TreeSet<String> ids = new TreeSet<String>();
                    for (ItemReference item : items) {
                        // Suspect references are dropped from the identifier list.
                        if  (item.isSuspect())
                            continue;

                        String s = ExtractIdentifiersVisitor.trimSuffix(item);
                        ids.add(s);
                    }
                    // Exactly one set is added per expression, so result index i matches input
                    // expression i.
                    result.add(ids);

                    if (visitor.bChanged) {
                        if (changed == null) {
                            changed = new TreeMap<String, String>();
                        }
                        // Keyed by the target's idForExpression; a later expression whose target
                        // has the same id replaces an earlier one.
                        changed.put((String) visitor.target.get("idForExpression"), visitor.sb.toString());
                    }

                } catch (MacroException mex) {
                    // A failing expression yields an empty set to keep the alignment, and any
                    // rewrite for it is discarded.
                    result.add(new TreeSet<String>());
                }
			}
		}

		// Null when nothing changed, so the feedback key is then left out of the response.
		JSONArray jsFeedBack = generateFeedback(changed);

        Element elemResponse = DocumentHelper.createElement("moserCommandResponse");
        Element elemResult = DocumentHelper.createElement("moserCommandResult");
        elemResponse.add(elemResult);
        Element itemEle = DocumentHelper.createElement("item");
        elemResult.add(itemEle);


        JSONObject jsResponse = new JSONObject();
        JSONArray jsIdentifiers = generateJSONIdentifiers(result);
        jsResponse.put(IDENTIFIERS, jsIdentifiers);
        if (jsFeedBack != null) {
            jsResponse.put(FEEDBACK, jsFeedBack);
        }

        if (MoserCommandUtil.getPrettyPrint(functionSpec)) {
            itemEle.setText(JSONUtil.prettyPrint(jsResponse.toString()));
        } else {
            itemEle.setText(jsResponse.toString());
        }

		return elemResponse;
	}

	/**
	 * Example: sets {"b","a"} and {} give [["a","b"],[]], each inner array sorted by the TreeSet
	 * order.
	 */
	protected static JSONArray generateJSONIdentifiers(List<TreeSet<String>> result) {
		JSONArray jsonResponse = new JSONArray();
		for (TreeSet<String> st : result) {
			JSONArray json = new JSONArray();
			for (String id : st) {
				json.add(id);
			}
			jsonResponse.add(json);
		}
		return jsonResponse;
	}
	

	/**
	 * Returns null when there are no expressions, the feedback value is missing or empty, the JSON
	 * is malformed, any of the three fields is missing or empty, or the expressions array size
	 * differs from n.
	 */
	protected static JSONArray getFeedBackSpec(Element functionSpec, String[] rt, int n) {
	    if (n == 0) return null; // no point looking at feedback if there are no expressions to scan
	    
        String sFeedback = MoserCommandUtil.getNamedValue(functionSpec, FEEDBACK);
        if (sFeedback == null || sFeedback.isEmpty()) return null;
        
        // quotes in the feedback spec arrive escaped
        sFeedback = sFeedback.replaceAll(Pattern.quote("\\\""), "\"");
        
        JSONObject jFeedback = null;
        try {
            jFeedback = JSONObject.parse(sFeedback);
        } catch (IOException ioex) {
            // malformed JSON
            return null;
        }

        String oldIdforExpr = (String) jFeedback.get("idForExpression");
        String srcType = (String) jFeedback.get("type");
        String newId = (String) jFeedback.get(NEW_ID);
        JSONArray targets = (JSONArray) jFeedback.get("expressions");

        if (oldIdforExpr == null || oldIdforExpr.isEmpty() ||
            srcType == null || srcType.isEmpty() ||
            newId == null || newId.isEmpty() ||
            targets == null || targets.size() != n) {
            return null;
        }
        // rt is written only after every check has passed, so a rejected spec leaves it untouched.
        rt[0] = oldIdforExpr;
        rt[1] = srcType;
        rt[2] = newId;
        return targets;
	}
	
	/**
	 * Output follows TreeMap key order: {"q2":"x","q1":"y"} gives
	 * [{idForExpression:"q1",expression:"y"},{idForExpression:"q2",expression:"x"}].
	 */
	protected static JSONArray generateFeedback(TreeMap<String, String> rt) {
	    if (rt == null || rt.isEmpty()) return null;
	    
        JSONArray jsonResponse = new JSONArray();
        for (String idForExp : rt.keySet()) {
            JSONObject json = new JSONObject();
            json.put("idForExpression", idForExp);
            json.put("expression", rt.get(idForExp));
            
            jsonResponse.add(json);
        }
        return jsonResponse;
	}
}
