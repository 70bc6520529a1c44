/*
 * Decides whether a measure in a relational crosstab must be rolled up outside the database so
 * summaries are not double counted, and marks it for that rollup. The join graph is read from the
 * metadata connection or generated on the fly, then parsed as JSON. Its "queryitem" array maps
 * query item ids to group names, and its "connector" array lists joins with a left id, a right id
 * and a cardinality. measureNeedExtAggr maps the measure and the non-fact data items to groups,
 * finds the shortest path from each measure group to each other dimension group, and walks that
 * path with hasOneToMany looking for a join whose far side is many. markExternalAggregate then
 * sets the measure, its wrappers and its bound identifiers to calculated.
 */
package com.norbevia.xqe.transformation.v5.tabstream;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.moser.GenerateJoinGraph;
import com.norbevia.xqe.transformation.v5.util.V5SubQueryBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqemoser.MoserBaseMetadata;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the collection of util functions used across transformation to avoid
 * the double counting caused by external rollup.
 * 
 */
public final class TabStreamExternalAggrUtil
{

	/**
	 * Name of the query property that must be Boolean.TRUE before measureNeedExtAggr checks the
	 * join graph; a missing or false value turns the check off for measures not already
	 * calculated.
	 */
	public static final String EXT_AGGR_ENABLE = "enableExtAggrAvoidSummaryDoubleCounting"; //$NON-NLS-1$

	/**
	 * Keys read from each connector object of the join graph JSON; cardinality holds two sides
	 * split on a colon, such as "1:N", with the left side first.
	 */
	protected static final String LEFT_ID = "leftId"; //$NON-NLS-1$
	protected static final String RIGHT_ID = "rightId"; //$NON-NLS-1$
	protected static final String CARDINALITY = "cardinality"; //$NON-NLS-1$
	protected static final String ONE = "1"; //$NON-NLS-1$
	/**
	 * Side value that marks the many end of a connector in otherIsMany.
	 */
	protected static final String MANY = "N"; //$NON-NLS-1$

    /**
	 * Check if the source support avoid summary double counting feature. The
	 * feature requires a moser metadata connection without packages.
	 * 
	 * @param metadataConnection
	 *            - MetadataConnection from planning environment.
	 * @return true if the feature is supported on this environment.
	 */
	public static boolean supportExternalAggrAvoidDoubleCounting(
			MetadataConnection metadataConnection)
	{
		// Only a moser connection with an empty package list supports the feature; any other
		// connection type, including null, returns false.
		if (!(metadataConnection instanceof MoserMetadataConnection))
		{
			return false;
		}

		MoserMetadataConnection moserMC = (MoserMetadataConnection) metadataConnection;
		return moserMC.getPackages().isEmpty();
	}

	/**
	 * Check if the input measure V5DataItem need an external rollup.
	 * @param env - the wrapper class for common objects.
	 * @param measureItem - the input measure V5DataItem to be checked.
	 * @param bForce - on return, the external rollup is forced instead of optional.
	 * @return true if the measure need an external rollup.
	 */
    public static boolean measureNeedExtAggr(TabStreamUtil.WrapCommonObjects env, V5DataItem measureItem, boolean[] bForce)
    {
    	// Reset before any return, so callers see false unless a one-to-many join is found below.
    	bForce[0] = false;

		String rollUpType = measureItem.getRollupAggregateProperty();
		// A measure already marked calculated, for instance by markExternalAggregate, always needs
		// the rollup, but bForce stays false in that case.
		if ("calculated".equals(rollUpType)) {
            return true;
        }

		Boolean enabled = (Boolean) env.mV5Query.getPropertyValue(EXT_AGGR_ENABLE);
		if (!Boolean.TRUE.equals(enabled)) {
            return false;
        }

		String orgRollUpType = (String) measureItem.getPropertyValue("orgRollupAggregate");
		// Only measures whose original rollup was calculated or automatic, and whose current
		// rollup is total, count or average, are checked further.
		if(!"calculated".equals(orgRollUpType) && !"automatic".equals(orgRollUpType)) {
            return false;
        }

		if (!"total".equals(rollUpType) && !"count".equals(rollUpType)
				&& !"average".equals(rollUpType)) {
            return false;
        }

        JSONObject joinGraph = getJoinGraphMetadataConnection(env);
		if(joinGraph == null || joinGraph.isEmpty()) {
            return false;
        }

		// Merges group names per query item id across all entries of the "queryitem" array; the
		// same id appearing in several entries gets the union of its groups.
		HashMap<String, Set<String>> queryItemToGroup = new HashMap<String, Set<String>>();
		Object oQI = joinGraph.get("queryitem");
		if (oQI == null) {
            return false;
        }
		JSONArray jQI = (JSONArray) oQI;
		for ( Object o : jQI) {
        	JSONObject qi = (JSONObject) o;
        	for (Object key : qi.keySet()) {
				String kName = (String)key;
				JSONArray nameGroups = (JSONArray) qi.get(key);
				Set<String> groups = queryItemToGroup.get(kName);
				if (groups == null) {
					groups = new HashSet<String>();
					queryItemToGroup.put(kName, groups);
				}

				for (Object g : nameGroups) {
					groups.add((String)g);
				}
        	}
        }

    	HashSet<String> thisGrp = new HashSet<String>();
    	HashSet<IMetadata> measureObjs = new HashSet<IMetadata>();
    	TabStreamUtil.getWrapperObject(measureItem, measureObjs);

    	// Groups come from the original measure data item behind each wrapper, so a measure with
    	// no wrappers or no mapped identifiers leaves thisGrp empty and returns false.
    	for (IMetadata meta : measureObjs) {
			V5DataItemToMeasureWrapper measureObj = (V5DataItemToMeasureWrapper) meta;
    		V5DataItem orgItem = TabStreamUtil.getOriginalMeasureV5DataItem(env, measureObj, measureItem);
    		Set<String> grps = getGroupsFromExpression(orgItem, queryItemToGroup);
    		thisGrp.addAll(grps);
		}

		if (thisGrp.isEmpty()) {
            return false;
        }

		HashSet<String> dimGrps = new HashSet<String>();
    	// Dimension groups are collected only from the tab query's non-fact data items.
    	IXQEQueryNode tabDIs[] = env.mTabQuery.getV5Selection().getChildrenOfType(V5NodeTypeEnum.DATAITEM);
    	for (IXQEQueryNode  tabDataItem : tabDIs) {
			Set<String> aGrps = getGroupsFromExpression(tabDataItem, queryItemToGroup);
			V5DataItem aDI = (V5DataItem) tabDataItem;
			if(!TabStreamUtil.isFactItem(aDI)) {
                dimGrps.addAll(aGrps);
            }
		}

		Object oConn = joinGraph.get("connector");
		if (oConn == null) {
            return false;
        }
		JSONArray jConn = (JSONArray) oConn;

		// Each connector becomes an edge named by its index in the array, so path entries can
		// later be parsed back into indexes of jConn; 1:1 joins get the shortcut weight and all
		// others the default.
		UndirectedGraph newGraph = new UndirectedGraph(env.mEnvironment.getMetadataConnection().getModelPath());
		for (int i = 0; i < jConn.size(); ++i) {
			JSONObject connection = (JSONObject) jConn.get(i);
			String leftID = (String) connection.get(LEFT_ID);
			String rightID = (String) connection.get(RIGHT_ID);
		    newGraph.addNode( leftID );
		    newGraph.addNode( rightID );

		    RQPJoinPathFinder.Weight weight = RQPJoinPathFinder.Weight.Default;
		    String card = (String) connection.get(CARDINALITY);
		    if ("1:1".equals(card)) {
				weight = RQPJoinPathFinder.Weight.Shortcut;
			}

			newGraph.addEdge(String.valueOf(i), leftID, rightID, weight.getWeight(), false);
		}

		int[] totalWeight = new int[1];

		boolean foundOneToMany = false;
		// Every pair of differing measure and dimension groups is checked, and the loop keeps
		// going after a hit. Any one-to-many path makes the result true and sets bForce, while an
		// exception from the path search ends the whole check with false.
		for (String thisG : thisGrp) {
			for (String dimG : dimGrps) {
				if (thisG.equals(dimG)) {
					continue;
				}

				ArrayList<String> path = new ArrayList<String>();

				try {
					newGraph.getShortestPath(thisG, dimG, path, totalWeight);
				} catch (Exception e) {
					return false;
				}

				if (path.isEmpty()) {
					// Not possible to get here since there should be a default
					// join.
					return false;
				}

				// A fresh copy of the path is passed because hasOneToMany removes edges from it as
				// it walks.
				if (hasOneToMany(thisG, new HashSet<String>(path), jConn)) {
					bForce[0] = true;
					foundOneToMany = true;
				}
			}
		}

		return foundOneToMany;
    }

    /**
     * Modify a measure to background aggregate.
     * @param measureItem - the measure V5DataItem to be marked.
     */
    public static void markExternalAggregate(V5DataItem measureItem)
    {
    	// After this the measure's rollup property is calculated, so measureNeedExtAggr returns
    	// true for it at its first check.
    	measureItem.setRollupAggregateProperty("calculated");

    	HashSet<IMetadata> measureObjs = new HashSet<IMetadata>();
    	TabStreamUtil.getWrapperObject(measureItem, measureObjs);

		for (IMetadata aMeta : measureObjs) {
			V5DataItemToMeasureWrapper aMeasureObj = (V5DataItemToMeasureWrapper) aMeta;
    		aMeasureObj.setRegularAggregate(AggregateTypeEnum.CALCULATED);
		}

    	IXQEQueryNode[] boundIds = measureItem.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);
    	for (IXQEQueryNode aBound : boundIds) {
			V5BoundModelIdentifier boundModelId = (V5BoundModelIdentifier) aBound;
			boundModelId.setRollupAggregate(V5RollupAggregateEnum.CALCULATED);
		}
    }

	/**
	 * Walks the path edge by edge from nodeId: otherIsMany consumes the edge touching nodeId and
	 * reports the next node. Recursion stops on a many side, on an empty path, or on a null node
	 * when no remaining edge touches the current one. Example: path {"0","1"}, connector 0 is
	 * G1-G2 "1:1" and connector 1 is G2-G3 "1:N"; from G1, edge 0 leads to G2 with side 1, then
	 * edge 1 leads to G3 with side N, so the result is true.
	 */
	protected static boolean hasOneToMany(String nodeId, Set<String> path,
			JSONArray jConn) {
		// find the nodeId in a join
		if (path.isEmpty() || nodeId == null) {
            return false;
        }

		String other[] = new String[] { null };
		if (otherIsMany(nodeId, path, jConn, other)) {
            return true;
        }

		return hasOneToMany(other[0], path, jConn);
	}

	/**
	 * Takes at most one step: it handles the first path edge that touches nodeId, removes it,
	 * stores the other end in other[0], and returns true when that other end's side of the
	 * cardinality is N. The break right after the removal stops iteration over the changed set.
	 */
	protected static boolean otherIsMany(String nodeId, Set<String> path, JSONArray jConn, String other[]){
		for (String p : path) {
			int pos = Integer.parseInt(p);
			JSONObject c = (JSONObject) jConn.get(pos);
			String leftID = (String) c.get(LEFT_ID);
			String rightID = (String) c.get(RIGHT_ID);
			String card = (String) c.get(CARDINALITY);

			if (nodeId.equals(leftID) || nodeId.equals(rightID)) {
				path.remove(p);
			} else {
				continue;
			}

			String[] parts = card.split(":");
			if (nodeId.equals(leftID)) {
				other[0] = rightID;
				if (MANY.equals(parts[1])) {
					return true;
				}
			} else {
				other[0] = leftID;
				if (MANY.equals(parts[0])) {
					return true;
				}
			}

			break;
		}

		return false;
	}

	/**
	 * Collects group names for every bound model identifier under node, keying moser metadata by
	 * its expression id and other metadata by getID; identifiers without metadata or without a
	 * mapping add nothing.
	 */
	protected static Set<String> getGroupsFromExpression(IXQEQueryNode node,
			HashMap<String, Set<String>> queryItemToGroup) {
		HashSet<String> result = new HashSet<String>();

		IXQEQueryNode mdObjs[] = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, false);

		for (IXQEQueryNode mdObject : mdObjs) {

			V5BoundModelIdentifier boundO = (V5BoundModelIdentifier) mdObject;

			IMetadata md = boundO.getMetadata();

			if (md == null) {
				continue;
			}

			String id = md.getID();

			if (md instanceof MoserBaseMetadata) {
				id = MoserUtil.getIdForExpression((MoserBaseMetadata) md);
			}

			Set<String> gps = queryItemToGroup.get(id);
			if (gps != null) {
				result.addAll(gps);
			}
		}

		return result;
	}

	/**
	 * Prefers the join graph stored on the metadata connection; only when that is null does it
	 * build planning environments and generate one. Returns null when there is no connection, no
	 * generated graph, or JSON that fails to parse.
	 */
	protected static JSONObject getJoinGraphMetadataConnection(TabStreamUtil.WrapCommonObjects env) {
		// 1 - parse from metadata connection
		MetadataConnection metadataConnection = env.mEnvironment
				.getMetadataConnection();

		if (metadataConnection == null) {
            return null;
        }

		String sJoinGraph = metadataConnection.getJoinGraph();
		if (sJoinGraph != null) {
            return getJoinGraphJSON(sJoinGraph);
        }

		// 2 - Fallback: generate the join graph on the fly.
		PlanningEnvironment planEnv = QueryPlanner
				.setupEnvironment(env.mEnvironment.getRequestEnvironment());
		PlanningEnvironment subPlanEnv = V5SubQueryBuilder
				.createPlanningEnvironment(
						env.mEnvironment.getExecutionEnvironment(), planEnv);

		sJoinGraph = GenerateJoinGraph.getJoinGraphMetdataConnection(subPlanEnv,
				metadataConnection, env.mQuerySet.getModelPath(),
				new ArrayList<>(), false, false);

		if (sJoinGraph == null) {
            return null;
        }

		return getJoinGraphJSON(sJoinGraph);
	}

    /**
     * Any parse failure becomes null, which measureNeedExtAggr treats as having no join graph.
     */
    protected static JSONObject getJoinGraphJSON(String sJoinGraph)
    {
		try {
			return OrderedJSONObject.parse(sJoinGraph);
		} catch (Exception e) {
			return null;
		}
    }
}
