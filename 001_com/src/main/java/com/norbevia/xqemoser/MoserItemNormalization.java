package com.norbevia.xqemoser;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds the item-normalization groups of one query subject and derives from them the unique keys,
 * the keys needed to identify an item, and the generated wrapper subjects and joins that pull
 * items up to their unique level.
 */
public class MoserItemNormalization {
	public static final String JOIN_NAME_SEP = "_to_";
	private List<List<MoserQueryItem>> uniKeys = new ArrayList<List<MoserQueryItem>>();
	
	private	ArrayList<MoserItemNormalizationGroup>	itemGroups = new ArrayList<MoserItemNormalizationGroup>();
	protected	HashMap<IRelationship,IRelationship> 	relToDummyJoin = new HashMap<IRelationship,IRelationship>();
	
	protected	HashMap<Set<IMetadata>,MoserQuerySubjectWrapper> joinedQIsToDummyQS = new HashMap<Set<IMetadata>,MoserQuerySubjectWrapper>();
	protected 	List<Set<MoserItemNormalizationGroup>>	uniqueGroups = new ArrayList<Set<MoserItemNormalizationGroup>>();
	protected	HashMap<Set<String>,IRelationship> 	internalJoins = new HashMap<Set<String>,IRelationship>();
	protected	HashSet<IMetadata>					queryItemsNotInGroups = new HashSet<IMetadata>();
	protected 	Boolean		isGeneratedForPrimaryKey = null;
	
	/**
	 * Adds to uniqueGroups and uniKeys one entry per complete path from each unique-key group.
	 * allQIs is modified: the items found in any group are removed from it.
	 */
	public MoserItemNormalization(List<MoserItemNormalizationGroup> groups,List<IMetadata> allQIs){
		itemGroups.addAll(groups);//copy array
		//find all queryItems in the groups
		HashSet<IMetadata> queryItemsInGrps = new HashSet<IMetadata>();
		//find all unique keys
		for (MoserItemNormalizationGroup g : groups){
			boolean bPK = false;
			String	grpName = g.getName();
			if (grpName != null) bPK = grpName.startsWith("grp_4_PK_");
			// The flag stays true only while every group name so far has the PK prefix. One group
			// without it makes it false for good, and with no groups it stays null.
			if (isGeneratedForPrimaryKey == null){
				isGeneratedForPrimaryKey = bPK;//first group
			}else if (Boolean.TRUE.equals(isGeneratedForPrimaryKey) && !bPK)
				isGeneratedForPrimaryKey = false;
			
			queryItemsInGrps.addAll(g.itemRef);
			
			// Measure-scope groups (null key) and groups that are not unique leaves add no unique
			// key.
			if (! g.isUniqueKey() || g.keyRef == null)
				continue;
			//check all the path of this group
			//generate all path down to the leaf node
			ArrayList<List<MoserItemNormalizationGroup>> allPaths = new ArrayList<List<MoserItemNormalizationGroup>>();
			LinkedList<MoserItemNormalizationGroup> stack = new LinkedList<MoserItemNormalizationGroup>();
			generatePaths(g,stack,allPaths,true);// complete paths
			//each path is a unique group store the key
			//reverse in order to have the unique key first
			for (List<MoserItemNormalizationGroup> path : allPaths ){
				uniqueGroups.add(new HashSet<MoserItemNormalizationGroup>(path));
				List<MoserQueryItem> aPK = new ArrayList<MoserQueryItem>();
				for (MoserItemNormalizationGroup k : path)
					aPK.add(k.keyRef);
				// A path runs from the starting group up to its root parent, so after the reverse
				// the root's key comes first. For a path [g, p, root] the key is [root.key, p.key,
				// g.key].
				Collections.reverse(aPK);//ascending order. more strict pk first
				uniKeys.add(aPK);//save as unique key
			}
		}
		// The removal runs only when allQIs has more items than the groups do. With equal or fewer
		// items, queryItemsNotInGroups stays empty even if some items are outside every group.
		if (allQIs.size() > queryItemsInGrps.size()){
			allQIs.removeAll(queryItemsInGrps);
			queryItemsNotInGroups.addAll(allQIs);
		}
	}
		
	public boolean	isGeneratedFromPrimaryKey(){return Boolean.TRUE.equals(isGeneratedForPrimaryKey);}

	public	List<MoserItemNormalizationGroup> getMoserItemNormalizationGroups(){
		return new ArrayList<MoserItemNormalizationGroup>(itemGroups);
	}
	/**
	 * Returns FALSE when the item is a unique key on its own, and TRUE when it is only part of a
	 * longer unique key. Otherwise it returns the negation of the first containing group's unique
	 * flag, or null when no group holds the item.
	 */
	public	Boolean	hasDenormalizedValues(MoserQueryItem qi){
		//check if the query item is used in any known unique key
		boolean bIsPartial = false;
		for (List<MoserQueryItem> keys : uniKeys){
			if (keys.contains(qi)){
				if ( keys.size() == 1)//single key
					return Boolean.FALSE;
				else
					bIsPartial =true;// part of a unique key but not unique it self
			}
		}
		if (bIsPartial)// this quey item is part of a unique key but not the unique key it self => need AggregateOrderedSet
			return Boolean.TRUE;
		//this field is not part of any unique key
		//find out which group this query item belongs to
		MoserItemNormalizationGroup	grp = null;
		for (MoserItemNormalizationGroup group : itemGroups){
			if (group.containsQueryItem(qi)){
				grp = group;
				break;
			}
		}
		if (grp == null)//out of any known group. don't know
			return null;
		return !grp.isUniqueKey();
	}
	
	protected boolean	isUniqueGroupSet(Set<MoserItemNormalizationGroup> grps){
		for (Set<MoserItemNormalizationGroup> s :uniqueGroups)
			if (s.equals(grps))
				return true;
		return false;
	}

	public List<List<MoserQueryItem>> getUniqueKeys(){return uniKeys;}
	
	public	Set<IMetadata> getKeys(MoserQueryItem qi,Set<IMetadata> prefer){
		//find the group where the query item is
		for (MoserItemNormalizationGroup group : itemGroups){
			if (group.containsQueryItem(qi))
				return getKeysGroup(group,qi,prefer);
		}
		//default should not happen
		Set<IMetadata> rt = new TreeSet<IMetadata>();
		rt.add(qi);
		return rt;
	}
	
	/**
	 * The result is a sorted set, so the returned keys come out in the natural order of the items.
	 */
	protected	Set<IMetadata> getKeysGroup(MoserItemNormalizationGroup group,MoserQueryItem qi,Set<IMetadata> prefer){
		//the item is in that group
		//in case of measure scope
		//	if group -> parent1,parent2,...
		//	get a path to the key from each parent with prioritizing the preferred items
		//else if normal item
		//	get a path to the key from each parent with prioritizing the preferred items - unique keys not needed
		//else the key of the group itself identifies the item
		List<MoserItemNormalizationGroup> parents = group.getParentGroups();
		if (group.isMeasureScope()){
			TreeSet<IMetadata> keys = new TreeSet<IMetadata>();
			for (MoserItemNormalizationGroup grp : parents)
				fillKeys(grp, prefer, keys);//get each key from the parent
			return keys;
		}else if (group.useParent() && !parents.isEmpty()){
			TreeSet<IMetadata> keys = new TreeSet<IMetadata>();
			fillKeys(group, prefer, keys);//normal items need key from itself
			return keys;
		}
		Set<IMetadata> rt = new TreeSet<IMetadata>();
		rt.add(group.getKeyItem());
		return rt;
	}
	
	protected	void	fillKeys(MoserItemNormalizationGroup grp,Set<IMetadata> prefer,TreeSet<IMetadata> keys){
		List<MoserItemNormalizationGroup> minGroups = getMinParentGroups(grp,prefer);
		for( MoserItemNormalizationGroup pgrp : minGroups ){
			keys.add(pgrp.getKeyItem());//always take key when required
		}
	}
	/**
	 * Picks the path that needs the fewest joins. On a tie the first path found wins, and a single
	 * path is returned without scoring.
	 */
	protected 	List<MoserItemNormalizationGroup>	getMinParentGroups(MoserItemNormalizationGroup grp,Set<IMetadata> prefer){
		//get each path to each from grp
		//find the key of min col group in which key is not in preferred list			
		//generate all path down to the leaf node
		ArrayList<List<MoserItemNormalizationGroup>> allPaths = new ArrayList<List<MoserItemNormalizationGroup>>();
		LinkedList<MoserItemNormalizationGroup> stack = new LinkedList<MoserItemNormalizationGroup>();
		generatePaths(grp,stack,allPaths,true);// complete paths
		if (allPaths.size() == 1)
			return allPaths.get(0);
		int minPos = 0;
		int minDepth = getDepth(allPaths.get(0),prefer);
		for (int i = 1; i < allPaths.size(); i++){
			List<MoserItemNormalizationGroup> path = allPaths.get(i);
			int d = getDepth(path,prefer);
			if (d < minDepth){
				minDepth = d;
				minPos = i;
			}
		}
		return allPaths.get(minPos);
	}
	
	/**
	 * Depth-first walk up the parent links that appends one list per path, each ending with the
	 * group where the path stops. With b true, a group whose useParent is false also ends a path,
	 * so complete paths stop at the first group that carries its own key. With b false, only a
	 * group with no parents ends one. There is no cycle check, so the parent links must form no
	 * loop.
	 */
	protected static void generatePaths(
				MoserItemNormalizationGroup grp,
				LinkedList<MoserItemNormalizationGroup> stack,
				ArrayList<List<MoserItemNormalizationGroup>> allPaths,
				boolean	b){
		if ((b && !grp.useParent()) ||
			grp.getParentGroups().isEmpty()){// end of path reached
			ArrayList<MoserItemNormalizationGroup> p = new ArrayList<MoserItemNormalizationGroup>(stack);
			p.add(grp);
			allPaths.add(p);
		}else{
			stack.addLast(grp);
			for (MoserItemNormalizationGroup pgrp : grp.getParentGroups()){
				generatePaths(pgrp,stack,allPaths,b);
			}
			stack.removeLast();
		}
	}
	/**
	 * Path length minus the keys already in prefer. For example, a 3-group path with one preferred
	 * key scores 2.
	 */
	protected int getDepth(List<MoserItemNormalizationGroup> path,Set<IMetadata> prefer){
		int r = path.size();
		for (MoserItemNormalizationGroup g : path){
			if (prefer.contains(g.getKeyItem()))
				r--;// no join needed for this key
		}
		return r;
	}
	
	/**
	 * Returns null on the many side of the join, or when the groups reached from the join items
	 * already form a registered unique set. Otherwise it returns the wrapper join and the
	 * generated subject for this join, building them on first use.
	 */
	public	Pair getDummyJoinForItemNormalization(MoserQuerySubject qs,
										IRelationship jn,
										PlanningEnvironment environment){
		//check if side1
		IMetadata left = jn.getLeftRefObject();
		Enum<IRelationship.Cardinality> card = null;
		// If qs is not the left object, it is taken to be the right one.
		if (qs.equals(left))
			card = jn.getLeftCardinality();
		else
			card = jn.getRightCardinality();
		
		if (IRelationship.Cardinality.getMaxCard(card).equals("many"))
			return null;//n side generate nothing
		//get the query items in the join in the same query subject
		Set<IMetadata> usedInJoin = getQueryItemInOneJoin(environment,qs,jn);
		
		//get all the unique groups for each of the query items if it is unique
		Set<MoserItemNormalizationGroup>	grpsInJoin = getGroups(usedInJoin);//covers group to fix
		HashSet<MoserItemNormalizationGroup> uniqueGrpsInJoin = new HashSet<MoserItemNormalizationGroup>();//pull-up to top group
		HashSet<MoserItemNormalizationGroup> coveredGrpsInJoin = new HashSet<MoserItemNormalizationGroup>();//covered group to fix
		for (MoserItemNormalizationGroup g : grpsInJoin){
			//generate all path down to the leaf node
			ArrayList<List<MoserItemNormalizationGroup>> allPaths = new ArrayList<List<MoserItemNormalizationGroup>>();
			LinkedList<MoserItemNormalizationGroup> stack = new LinkedList<MoserItemNormalizationGroup>();
			generatePaths(g,stack,allPaths,true);// complete paths
			for (List<MoserItemNormalizationGroup> path : allPaths ){
				uniqueGrpsInJoin.addAll(path); //each group in the path
			}
			// Both lists must be emptied before the second walk, because generatePaths only
			// appends to allPaths.
			allPaths.clear();
			stack.clear();
			//collect all the grps that needs to be covered
			generatePaths(g,stack,allPaths,false);//non complete paths
			for (List<MoserItemNormalizationGroup> path : allPaths ){
				coveredGrpsInJoin.addAll(path); //each group in the path
			}
		}
		if (isUniqueGroupSet(uniqueGrpsInJoin))
			return null;//nothing to cover (already at the top)
		
		// The check, the creation and the reads happen under one lock, so two threads on the same
		// join end up with the same stored join.
		synchronized(this){
			IRelationship	dummyJoin = relToDummyJoin.get(jn);
			if (dummyJoin == null){
				addDummyJoinsForQSItemNormalization(qs,usedInJoin,
							uniqueGrpsInJoin,jn,coveredGrpsInJoin);
			}
			dummyJoin = relToDummyJoin.get(jn);
			// The generated subject is shared by every join that uses the same set of items,
			// because the map key is that item set.
			MoserQuerySubjectWrapper dummyQS = joinedQIsToDummyQS.get(usedInJoin);
			return new Pair(dummyJoin,dummyQS);
		}
	}
	
	protected void addDummyJoinsForQSItemNormalization(MoserQuerySubject qs,
														Set<IMetadata>	usedInJoin,
														Set<MoserItemNormalizationGroup> uniqueGrpsInJoin,
														IRelationship jn,
														Set<MoserItemNormalizationGroup> coveredGrpsInJoin){
		
		// Keeps qs on the same side of the wrapper join as it was in the source join, with the
		// generated subject in its place. The source cardinalities are copied unchanged.
		MoserQuerySubjectWrapper qsWrapper = joinedQIsToDummyQS.get(usedInJoin);
		if (qsWrapper == null){
			qsWrapper = createDummyQS(coveredGrpsInJoin,qs,usedInJoin,uniqueGrpsInJoin);
			joinedQIsToDummyQS.put(usedInJoin,qsWrapper);
		}
		IMetadata left = jn.getLeftRefObject();
		IMetadata right = jn.getRightRefObject();
		//place left/right qs in the right place
		IMetadata leftObj = null;
		IMetadata rightObj = null;
		if (qs.equals(left)){
			leftObj = qsWrapper;
			rightObj = right;
		}else{
			leftObj = left;
			rightObj = qsWrapper;
		}
		String dummyName = leftObj.getName() + JOIN_NAME_SEP + rightObj.getName();
		MoserRelationshipWrapper dummyJoin = new MoserRelationshipWrapper(qs.getParentModule().getMetadataConnection().getNextId(),dummyName);
		dummyJoin.uniqueId = qs.getParentModule().getUniqueName() + "." + dummyName;
		dummyJoin.srcRelationship = jn;
		dummyJoin.leftRefObj = new WeakReference(leftObj);
		dummyJoin.leftID = leftObj.getID();
		dummyJoin.leftCard = jn.getLeftCardinality();
		dummyJoin.rightRefObj = new WeakReference(rightObj);
		dummyJoin.rightID = rightObj.getID();
		dummyJoin.rightCard = jn.getRightCardinality();
		
		relToDummyJoin.put(jn, dummyJoin);
	}
	
	protected MoserQuerySubjectWrapper createDummyQS(Set<MoserItemNormalizationGroup> coveredGrpsInJoin,
														MoserQuerySubject qs,
														Set<IMetadata>	usedInJoin,
														Set<MoserItemNormalizationGroup> uniqueGrpsInJoin){
		
		// The names are sorted so the same items always yield the same subject name. For subject
		// "S" with items {b, a}, the name is "S_itemNormalGenerated_a_b".
		TreeSet<String>	names = new TreeSet<String>();
		for (IMetadata m : usedInJoin)
			names.add(m.getName());//sorted
		StringBuilder sb = new StringBuilder();
		sb.append(qs.getName());
		sb.append("_itemNormalGenerated");
		for (String s : names){
			sb.append("_");sb.append(s);
		}
		MoserQuerySubjectWrapper dummyQS = new MoserQuerySubjectWrapper(
												qs,
												qs.getParentModule().getMetadataConnection().getNextId(),
												sb.toString());
		HashSet<IMetadata> wrappedItems = new HashSet<IMetadata>();
		for (MoserItemNormalizationGroup g :coveredGrpsInJoin )
			wrappedItems.addAll(g.getQueryItems());
		dummyQS.setWrappedQueryItems(wrappedItems);
		dummyQS.uniqueGroups.addAll(uniqueGrpsInJoin);		
		dummyQS.coveredGroups.addAll(coveredGrpsInJoin);
		return dummyQS;
	}
	
	/**
	 * Reports whether target can be reached by climbing src's parent links, with the stack
	 * guarding against loops. A measure-scope group whose only parent is target counts as not
	 * reached.
	 */
	protected boolean isNGroup(MoserItemNormalizationGroup src,
		MoserItemNormalizationGroup target,
		LinkedList<MoserItemNormalizationGroup> stack){
		if(src.equals(target))
			return false;//is target inner side
		stack.addLast(src);
		List<MoserItemNormalizationGroup> parents = src.getParentGroups();
		if (src.isMeasureScope()){
			if (parents.size() == 1 && parents.get(0).equals(target) ){
				stack.removeLast();
				return false;//target is the CP of only 1 parent
			}
			//make sure target is a parent of src but not in  a diverging path
			for (MoserItemNormalizationGroup g : parents){
				//check all parents
				if (g.equals(target)){
					stack.removeLast();
					return true;//stop expanding path here for this parent
				}
				if (stack.contains(g))
					;//avoid loops already in path
				else if (isNGroup(g,target,stack)){
					stack.removeLast();
					return true;//one path reaching the target is enough
				}
			}
			stack.removeLast();
			return false;
		}else if (src.useParent() && !parents.isEmpty()){
			for (MoserItemNormalizationGroup p : parents ){
				if (p.equals(target)){
					stack.removeLast();
					return true;
				}
				if (stack.contains(p))
					;//avoid loops already in path
				else if (isNGroup(p,target,stack)){
					stack.removeLast();
					return true;
				}
			}
			stack.removeLast();
			return false;// not the key but no parent left
		}
		stack.removeLast();
		return false;//target not reachable
	}
	
	protected Set<IMetadata> getQueryItemInOneJoin(PlanningEnvironment environment,
												IMetadata qsItemNorm,
												IRelationship jn){
		HashSet<IMetadata> usedInJoin = new HashSet<IMetadata>();
		IXQEQueryNode expression = RQPUtilities.getV5BoundRelationshipExpression(jn, environment);
		//node type of V5BoundModelIdentifier
		List<IXQEQueryNode> v5Identifiers = expression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
		for (IXQEQueryNode v5Id : v5Identifiers) {
			IMetadata qi = ((V5BoundModelIdentifier)v5Id).getMetadata();
			IMetadata qs = ((V5BoundModelIdentifier)v5Id).getQuerySubject();
			if ( qsItemNorm.equals(qs)){//same query subject
				usedInJoin.add(qi);
			}			
		}
		return usedInJoin;
	}
	/**
	 * A group is included if it holds at least one of the items, not all of them.
	 */
	protected 	Set<MoserItemNormalizationGroup>	getGroups(Set<IMetadata> usedQIs){
		HashSet<MoserItemNormalizationGroup> grps = new HashSet<MoserItemNormalizationGroup>();
		for (MoserItemNormalizationGroup grp : itemGroups){
			if (grp.containsQueryItemSet(usedQIs))
				grps.add(grp);
		}
		return grps;
	}
	
	public boolean	checkSupport(Set<String> names,Set<IMetadata> queryItems) {
		synchronized(this){
			for (MoserQuerySubjectWrapper dummyQS : joinedQIsToDummyQS.values()){
				if (names.contains(dummyQS.getName()) && 
					CollectionUtils.intersection(dummyQS.getQueryItemsAndMeasures(),queryItems).size() == queryItems.size())
					return true;//dummy qs supports the query items
			}
		}
		return false;
	}
	public	String getSQLOperator(IMetadata queryItem){
		for (MoserItemNormalizationGroup grp : itemGroups){
			if (grp.keyRef == null)
				continue;
			if (grp.keyRef.equals(queryItem))
				return null;//key
			String sqlOp = grp.sqlOperator.get(queryItem);
			if (sqlOp != null)
				return sqlOp;
		}
		return null;
	}
	/**
	 * Chains the wrappers used in a query: each wrapper joins to the smallest remaining wrapper
	 * that covers all of its groups, and otherwise joins to qs. A join to qs is added only when
	 * the query uses groups that no wrapper covers. The result is empty for primary-key based
	 * normalization or when there are no wrappers.
	 */
	public Set<IRelationship> getInternalDummyJoins(MoserQuerySubject qs,
													Set<IMetadata> wrappers,//wrappers used in the query
													Set<IMetadata> usedQIs//query items used in the query 
													){
		Set<IRelationship> rt = new HashSet<IRelationship>();
		
		if (wrappers == null || 
			wrappers.isEmpty() ||
			isGeneratedFromPrimaryKey())//normalization based on primary key
			return rt;
		
		Set<MoserItemNormalizationGroup> grpsInQuery = getGroups(usedQIs);
		HashSet<MoserItemNormalizationGroup> grpsInWrappers = new HashSet<MoserItemNormalizationGroup>();
		for (IMetadata w : wrappers){
			MoserQuerySubjectWrapper	wrap = (MoserQuerySubjectWrapper)w;
			grpsInWrappers.addAll(wrap.coveredGroups);
		}
		HashSet<MoserItemNormalizationGroup> temp = new HashSet<MoserItemNormalizationGroup>(grpsInQuery);
		temp.removeAll(grpsInWrappers);
		boolean bTop = !temp.isEmpty();

		MoserModule	md = qs.getParentModule();
		
		synchronized(this){
			if (wrappers.size() == 1){
				if (bTop){
					IMetadata right = wrappers.iterator().next();
					rt.add(addInternalJoin(md,qs,right));
				}
			}else{
				HashSet<IMetadata> tmpWrappers = new HashSet<IMetadata>(wrappers);
				//create wrappers chain
				IMetadata right = null;
				IMetadata left = null;
				// Each pass removes one wrapper in getMinWrapper, so the loop ends after one pass
				// per wrapper.
				while (!tmpWrappers.isEmpty()){
					right = getMinWrapper(tmpWrappers);//remove from set
					left = getMinNSideWrapper(tmpWrappers,right);//does not remove from set
					if (left != null)
						rt.add(addInternalJoin(md,left,right));
					else if(bTop){
						rt.add(addInternalJoin(md,qs,right));//to the top
					}
				}
			}
		}
		return rt;
	}
	protected	IMetadata getMinWrapper(Set<IMetadata> wrappers){
		MoserQuerySubjectWrapper	minWrapper = null;
		for (IMetadata m :wrappers){
			MoserQuerySubjectWrapper	qsWrap = (MoserQuerySubjectWrapper)m;
			if (minWrapper == null || qsWrap.coveredGroups.size() < minWrapper.coveredGroups.size())
				minWrapper = qsWrap;
		}
		if (minWrapper != null)
			wrappers.remove(minWrapper);//return and remove
		return minWrapper;
	}
	protected	IMetadata getMinNSideWrapper(Set<IMetadata> wrappers,IMetadata right){
		MoserQuerySubjectWrapper	minWrapper = null;
		MoserQuerySubjectWrapper	rightWrapper = (MoserQuerySubjectWrapper)right;
		for (IMetadata m :wrappers){
			MoserQuerySubjectWrapper	qsWrap = (MoserQuerySubjectWrapper)m;
			HashSet<MoserItemNormalizationGroup> tmp = new HashSet<MoserItemNormalizationGroup>(qsWrap.coveredGroups);
			tmp.retainAll(rightWrapper.coveredGroups);
			if (tmp.size() == rightWrapper.coveredGroups.size()){
				//covers all groups of the right wrapper
				if (minWrapper == null || qsWrap.coveredGroups.size() < minWrapper.coveredGroups.size())
					minWrapper = qsWrap;
			}
		}
		return minWrapper;//return, but do not remove
	}
	/**
	 * Joins are cached by the unordered pair of names, so a later call with left and right swapped
	 * returns the first join with its original orientation.
	 */
	protected	IRelationship	addInternalJoin(MoserModule md,IMetadata left, IMetadata right){
		Set<String> key = new HashSet<String>();
		key.add(left.getName());key.add(right.getName());
		IRelationship j = internalJoins.get(key);
		if (j != null)
			return j;
		String name = left.getName() + JOIN_NAME_SEP + right.getName();
		MoserRelationshipWrapper internal = new MoserRelationshipWrapper(md.getMetadataConnection().getNextId(),name);
		internal.isDummy = true;
		internal.uniqueId = md.getUniqueName() + "." + name;
		internal.leftRefObj = new WeakReference(left);
		internal.leftID = left.getID();
		internal.leftCard = com.norbevia.xqe.metadata.IRelationship.Cardinality.ONE_MANY;
		internal.rightRefObj = new WeakReference(right);
		internal.rightID = right.getID();
		internal.rightCard = com.norbevia.xqe.metadata.IRelationship.Cardinality.ONE_ONE;
		internalJoins.put(key, internal);
		return internal;
	}
	/**
	 * True when none of the items lies in queryItemsNotInGroups.
	 */
	public	boolean	queryItemsInGroups(Set<IMetadata> usedQueryItems){
		HashSet<IMetadata> tmp = new HashSet<IMetadata>(usedQueryItems);
		tmp.retainAll(queryItemsNotInGroups);
		return tmp.isEmpty();
	}
	public	String		getGroupName(String qiName){
		for (MoserItemNormalizationGroup g : itemGroups){
			for (MoserQueryItem qi : g.itemRef){
				if (qi.getName().equals(qiName))
					return g.getName();
			}
		}
		return null;
	}
}
