package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/******************************************************************
 * OrderFactStreams
 *
 * This transform handles the case where all of the facts are in the root query.
 * 
 * It orders the facts from right to left based on shared dimensions.  
 * 
 * The transform will trigger in the case where there are more than 2 fact streams.
 * Note that the transform uses a few helper methods of BuildFullOuterJoin.
 * 
 * The stream data of single facts is stored on their range vars under PROP_STREAM_DATA.
 * 
 *******************************************************************/

public class OrderFactStreams extends RQPTransformation {

	public final static String PROP_OUTER_PROJ = "projInOuterQuery";
	public final static String PROP_STREAM_DATA = "streamData";

	class FactInfo implements Comparable{
		String factName = null;
		// the sqlRangeVar for this fact
		IXQEQueryNode sqlRangeVar;
		
		// pass in an object to avoid explicit cast
		public int compareTo(Object factInfo){
			FactInfo compare = (FactInfo)factInfo;
			// Ordering is by factName only; a null factName throws here.
			return this.factName.compareTo(compare.factName);  
		}
	}

	
	public OrderFactStreams() {
		mName = "Order Fact Streams";
		mPassNumbers = new int[] { 26 };
		mTypes = new int[] { RQPNodeTypeEnum.RQPQUERY };
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

		RQPFactManager rqpFactManager = RQPUtilities.getRQPFactManager(node);

		// Get the relvant info for all of the fact queries
		List<FactInfo> facts = getFacts(node, rqpFactManager);
		IXQEQueryNode[] orderedFacts = orderFacts(facts, rqpFactManager, environment);
		rebuildFromClause(node, orderedFacts);
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace xqeTrace = environment.getTrace();
		
		RQPQuery parentQuery = RQPNode.getRQPQuery(node);
		// Only fire on the root.
		if (parentQuery != null) {
			traceNodeCondition(false, "This is not the root RQPQuery.", xqeTrace);
			return false;
		}

		RQPFactManager rqpFactManager = RQPUtilities.getRQPFactManager(node);
		if (rqpFactManager == null){
			traceNodeCondition(false, "No factManager to drive the ordering process.", xqeTrace);
			return false;
		}
		IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		if (fromClause == null){
			traceNodeCondition(false, "Missing from clause, nothing to stitch.", xqeTrace);
			return false;
		}	
		
		int numberOfFactStreams = rqpFactManager.getNumberOfFactStreams();
		// With two or fewer fact streams there is nothing to reorder.
		if (numberOfFactStreams  <= 2){
			traceNodeCondition(false, "No need to order the fact streams", xqeTrace);
			return false;
		}
		
		// For stitch queries, we should at least have the same number of facts in the from clause as we started with in the root query.
		// An exception to this would be cases of generated from clauses, which we should not try to adjust anyway. 
		IXQEQueryNode [] sqlRangeVars =  fromClause.getChildren();
		// A from clause whose entry count differs from the fact stream count is left alone;
		// getFacts relies on exactly one range var per fact.
		if (sqlRangeVars.length != numberOfFactStreams){
			traceNodeCondition(false, "Incomplete from clause.", xqeTrace);
			return false;
		}

		traceNodeCondition(true, "Order the fact streams", xqeTrace);
		return true;
	}
	
	/**
	 * Gets a list of FactInfo objects from a rqp query
	 */
	
	private List<FactInfo> getFacts(IXQEQueryNode node, RQPFactManager rqpFactManager){
		List<FactInfo>facts = new ArrayList<FactInfo>();
		FactInfo fi;
		IXQEQueryNode fromClause = node.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		// We have checked our condition, so sqlFrom is not null
		// and we have a sqlRangeVar for every fact in the query
		IXQEQueryNode [] sqlRangeVars =  fromClause.getChildren();
		// Facts are collected in reverse from-clause order; orderFacts then takes them from the
		// end of the list.
		for (int i = sqlRangeVars.length - 1; i >= 0; i--){
			fi = getFactStreamData((SQLRangeVar)sqlRangeVars[i]);
			facts.add(fi);	
		}
		return facts;
	}
	
	/**
	 * from the RangeVar extract the information for the fact into a class
	 * @param node
	 */
	
	private FactInfo getFactStreamData(SQLRangeVar node){
		// need the name of the query
		RQPQuery query = (RQPQuery)node.getChild(0);
		String factName = query.getName();
		FactInfo fi = new FactInfo();
		fi.sqlRangeVar = node;
		fi.factName = factName;
		return fi;
	}

	
	private IXQEQueryNode [] orderFacts(List<FactInfo> facts, RQPFactManager rqpFactManager, PlanningEnvironment environment){
		
		IXQEQueryNode [] orderedFacts = new IXQEQueryNode[facts.size()];

         // maintain two pointers, demarcating  what part of the rangeVar array is available for storage. 
		int topPositionAvailable = 0;
		int bottomPositionAvailable = facts.size() - 1;
		
		// a list of group of facts that share dimensions
		List<List<FactInfo>> groupedFacts = new ArrayList<List<FactInfo>>();
		// a list of any singleFacts that aren't grouped
		
		List<FactInfo> singleFacts = new ArrayList<FactInfo>();
		
		  // use a brute force method, start with the last stream
		  // find all streams that share dimensions with this stream.  if we can add more than one, group them together. 
		 // put this group in a single position. 
		 // if no streams share dimensions at the time, put this stream in the highest remaining position.
		while (facts.size() - 1 >= 0){
		    List<FactInfo> currentList = new ArrayList<FactInfo>();
			Set<String> factNames = new HashSet<String>();
			// facts is in reverse from-clause order, so removing from the end seeds each group
			// with the earliest remaining range var of the original from clause.
			FactInfo currentFi = facts.remove(facts.size() - 1);
			currentList.add(currentFi);
			// factNames accumulates every fact taken into the group, so each candidate must share
			// dimensions with all of the current group together, not just with the seed fact.
			factNames.add(currentFi.factName);
			// The loop runs backwards so that facts.remove(i) does not shift the indices still to
			// be visited.
			for (int i = facts.size() - 1; i >= 0; i--){
				String factNameToInclude = facts.get(i).factName;
				factNames.add(factNameToInclude);
				// The trial name is added before the check and removed again on failure, so a
				// rejected fact never narrows the set used for later candidates.
				Set<String> sharedDimensions = rqpFactManager.getSharedDimensions(factNames);
				if (sharedDimensions.size() > 0){
					FactInfo fi = facts.remove(i);
					currentList.add(fi);
				}
				else {
					// no shared dimensions, leave this fact out of the group
					factNames.remove(factNameToInclude);

				}
			}
			if (currentList.size() == 1){
				// stick it in the high position and decrement the pointer. 
				orderedFacts[bottomPositionAvailable--] = currentList.get(0).sqlRangeVar;
				singleFacts.add(currentList.get(0));
			}
			else {
				// Sorting by factName gives a stable order within a group and fixes the
				// concatenation order of the merged query name.
				Collections.sort(currentList);
				// When a group has taken every remaining fact and nothing was grouped before it,
				// its members go straight into the top slots in name order and are never merged.
				if (facts.size() == 0 && groupedFacts.size() == 0){
					// no need to merge anything, this is a pure stitch case. 
					for (int j = 0; j < currentList.size(); j++){
						orderedFacts[topPositionAvailable++] = currentList.get(j).sqlRangeVar;
					}
				}
				else{
					// A group found while facts remain is held back, because whether it must be
					// merged depends on the later groups and single facts.
					groupedFacts.add(currentList);
				}

			}
		}
		
		// OK now see if we need to merge any of our fact groups.  If we have more than one group, obviously, we need to merge;
		// if we only have one group, we check whether any of our single streams has projections to the root query
		// which would force us to merge. 
		if (needToMergeFacts(groupedFacts, singleFacts, rqpFactManager)){
			for (List<FactInfo> factInfos : groupedFacts){
				// Each merged group takes one slot, so trailing slots of orderedFacts stay null;
				// rebuildFromClause skips those nulls.
				orderedFacts[topPositionAvailable++] = mergeFacts(factInfos, environment);
			}
		} else if(groupedFacts.size() > 0){
			// no need to merge, but we must take all of the facts in this one group and put them in the top positions. 
			for (int j = 0; j < groupedFacts.get(0).size(); j++){
				orderedFacts[topPositionAvailable++] = groupedFacts.get(0).get(j).sqlRangeVar;
			}						
		}


		return orderedFacts;
	}
	
	/**
	 * Determines if the grouped facts have to be merged. 
	 * @param groupedFacts
	 * @param singleFacts
	 * @param rqpFactManager
	 */
	private boolean needToMergeFacts(List<List<FactInfo>> groupedFacts, List<FactInfo> singleFacts, RQPFactManager rqpFactManager) {
		// With no groups there is nothing to merge; the single facts are already placed at the
		// bottom.
		if (groupedFacts.size() == 0){
			return false;
		}
		// More than one group, the groups have to be merged.
		if (groupedFacts.size() > 1) {
			return true;
		}
		// One group, no singles, we are fine.
		if (singleFacts.size() == 0){
			return false;
		}
		
		// A row number stitch on the root query forces a merge.
		if (BuildFullOuterJoin.getRowNumberStitch(rqpFactManager.getRootRQPQuery())){
			return true;
		}
		
		// see if anyone has projections up that also force an ordering. 
		for (FactInfo factInfo : singleFacts){
			// Each single fact's stream data is stored on its range var under PROP_STREAM_DATA,
			// but the loop returns at the first fact with projections, so later singles are left
			// without the property.
			BuildFullOuterJoin.FactInfo fInfo = BuildFullOuterJoin.getFactStreamData((SQLRangeVar)factInfo.sqlRangeVar, rqpFactManager);
		    // save value. 
			factInfo.sqlRangeVar.setPropertyValue(PROP_STREAM_DATA, fInfo);
			if (fInfo.allProjections.size() != 0){
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * merge the facts into a single fact query under a new range var, which is returned. 
	 * @param facts
	 * @param environment
	 */
	
	private IXQEQueryNode mergeFacts(List<FactInfo>facts, PlanningEnvironment environment){
		// get the from of one of the facts to add our rangeVar. 
		IXQEQueryNode fromClause = facts.get(0).sqlRangeVar.getParent();
		SQLRangeVar rangeVar = (SQLRangeVar)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLRANGEVAR);

		fromClause.addChild(rangeVar);
		RQPQuery outerQuery = (RQPQuery)environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPQUERY);

		rangeVar.addChild(outerQuery);
		outerQuery.setIsFactQuery();
		outerQuery.setIsMergedQuery();
		StringBuilder outerQueryName = new StringBuilder();
		for (FactInfo fact : facts){
			outerQueryName.append(fact.factName);
		}
		RQPProjectionList projList = outerQuery.getOrCreateProjectionList(environment);
		IXQEQueryNode sqlFromClause = 
			environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
		outerQuery.addChild(sqlFromClause);

		
		// The references are gathered once before any fact is moved, from the query that owns the
		// from clause, so every reference to a moved fact can be redirected.
		List<IXQEQueryNode>refsToFix =  fromClause.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY).getDescendantsOfTypeOrdered(RQPNodeTypeEnum.RQPDATAITEMREF, RQPNodeTypeEnum.RQPQUERY);
		
		// for each fact query, move its projections to the merged query
		for (FactInfo fact : facts){
			RQPQuery factQuery = (RQPQuery)fact.sqlRangeVar.getChild(0);

			// copy all of the projection information from the original query
			for (IXQEQueryNode proj : factQuery.getProjectionList().getChildren()){
				RQPDataItem di = (RQPDataItem)proj.getChild(0);
				// The new column name prefixes the fact name to the projection alias, keeping
				// names from different facts distinct within the merged query.
				String cn = fact.factName + ((SQLAlias)proj).getName();

				////////////////////////////////////////////
				// find all references to the previous query and replace them with new refs. 
				for (IXQEQueryNode r : refsToFix){
					RQPDataItemRef ref = (RQPDataItemRef)r;
					// Only references to this fact's query and this data item are rewritten; all
					// others keep pointing at their original query.
					if (!ref.getQueryName().equals(fact.factName)){
						continue;
					}
					if (!ref.getName().equals(di.getName())){
						continue;
					}
					// found it update.
					ref.setQueryName(outerQueryName.toString());
					// ref may be a datitem or a sqlcolumn
					ref.setName(cn);
					// A reference that wraps a single SQL column must have the column renamed too,
					// or it would still name the old table and column.
					if (ref.getNumberChildren() == 1 && ref.getChild(0).getNodeType() == SQLNodeTypeEnum.SQLCOLUMN){
						SQLColumn c = (SQLColumn)ref.getChild(0);
						c.setTableName(outerQueryName.toString());	
						c.setName(cn);
					}
				}
				///////////////////////////////////////////////////////////

				SQLAlias sqlAlias = (SQLAlias)environment.getNodeFactory().createNode(SQLNodeTypeEnum.SQLALIAS);
				projList.addChild(sqlAlias);
				sqlAlias.setName(cn);
				RQPDataItem newDI = RQPDataItem.create(environment, cn);
				RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, fact.factName, di.getName());
				newDI.addChild(rqpDataItemRef);
				sqlAlias.addChild(newDI);
			}
			///////////////////////////////////////////////////////////
			// move to new from		
			fact.sqlRangeVar.move(sqlFromClause);
		}	
		
		// The names are set only after the loop, since outerQueryName is not complete until every
		// fact has been appended.
		rangeVar.setName(outerQueryName.toString());
		outerQuery.setName(outerQueryName.toString());
		return rangeVar;
	}
	
	/**
	 * Rebuild the fromClause
	 * @param query
	 * @param orderedFacts
	 */
	
	private void rebuildFromClause(IXQEQueryNode query, IXQEQueryNode [] orderedFacts){
	    //detach the fromChildren first. 
		IXQEQueryNode fromClause = query.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
		IXQEQueryNode [] sqlRangeVars =  fromClause.getChildren();
		// All range vars are detached before the ordered ones are re-added, so range vars moved
		// into merged queries are not added again.
		for (IXQEQueryNode rv : sqlRangeVars){
			rv.detach();
		}
		for (IXQEQueryNode rv : orderedFacts){
			if (rv!=null){
				fromClause.addChild(rv);
			}
		}	
		
	}
}
